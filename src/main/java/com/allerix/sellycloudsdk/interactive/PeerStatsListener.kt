/*
 * Forwards each stats snapshot from an RtcStatsCollector to the call client, tagged with the peer
 * this listener was created for.
 */
package com.allerix.sellycloudsdk.interactive

import com.allerix.sellycloudsdk.stats.RtcStatsCollector

internal class PeerStatsListener(
    private val client: InteractiveCallClient,
    private val peerHolder: InteractiveCallClient.PeerHolder,
) : RtcStatsCollector.Listener {
    override fun onStats(report: RtcStatsCollector.RtcStatsSnapshot) {
        // The peer id is read from the holder at each callback.
        client.handlePeerStats(peerHolder.peerId, report)
    }
}
