/*
 * Snapshot of one user's stream statistics; nullable fields may be unknown, while both bitrates
 * are always given in kbps.
 */
package com.allerix.sellycloudsdk.interactive

data class InteractiveStreamStats(
    val userId: String,
    val width: Int?,
    val height: Int?,
    val fps: Double?,
    val videoCodec: String? = null,
    val audioCodec: String? = null,
    val videoBitrateKbps: Int,
    val audioBitrateKbps: Int,
    val rttMs: Double?,
    val packetLossRate: Double? = null,
    val framesDecoded: Long? = null,
)
