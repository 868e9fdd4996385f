package com.allerix.sellycloudsdk

/**
 * All durations are in milliseconds; by default the target is below the threshold.
 */
data class LatencyChasingOptions(
    val chasingThresholdMs: Long = 3_000, // 3s
    val chasingTargetMs: Long = 2_000,    // 2s target
    val chasingDropFrames: Boolean = true,
    val chasingCheckIntervalMs: Long = 2_000, // check every 2s
    val chasingSoundtouch: Boolean = false
)
