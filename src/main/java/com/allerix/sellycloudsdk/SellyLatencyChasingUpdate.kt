/*
 * Bundles one immutable snapshot of playback speed, tier, latency, buffering state and cached
 * media amounts.
 */
package com.allerix.sellycloudsdk

data class SellyLatencyChasingUpdate(
    val speed: Float,
    val tier: Int,
    val latencyMs: Long,
    val buffering: Boolean,
    val firstFrameRendered: Boolean,
    val videoCachedMs: Long,
    val audioCachedMs: Long
)
