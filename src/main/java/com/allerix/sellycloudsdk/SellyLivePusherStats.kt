/*
 * Snapshot of pusher metrics; every field defaults to null, so an unmeasured metric reads as null
 * rather than zero.
 */
package com.allerix.sellycloudsdk

data class SellyLivePusherStats(
    val fps: Int? = null,
    val videoBitrateKbps: Int? = null,
    val audioBitrateKbps: Int? = null,
    val rttMs: Int? = null,
    val width: Int? = null,
    val height: Int? = null,
    val netSpeedKbps: Int? = null,
    val cpuUsage: Double? = null
)
