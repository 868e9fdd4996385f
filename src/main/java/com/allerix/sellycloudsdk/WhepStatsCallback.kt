/*
 * Bridges WebRTC's stats callback to a suspending caller by resuming a continuation with the
 * delivered report.
 */
package com.allerix.sellycloudsdk

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

internal class WhepStatsCallback(
    private val cont: CancellableContinuation<RTCStatsReport>
) : RTCStatsCollectorCallback {
    override fun onStatsDelivered(report: RTCStatsReport) {
        // Skips resuming once the continuation is cancelled or already completed.
        if (cont.isActive) cont.resume(report)
    }
}
