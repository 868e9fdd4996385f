/*
 * Maps PeerConnection connection-state changes onto WhipClient actions, while signaling,
 * ICE-candidate and renegotiation events are only logged and the rest are ignored. CONNECTED stops
 * any ICE restart loop, reports Publishing while isPublishing is set, and starts stats. FAILED
 * starts the restart loop unless the user stopped, and DISCONNECTED reports Reconnecting and stops
 * stats. isPublishing and userInitiatedStop are read from the client and never written here.
 */
package com.allerix.sellycloudsdk

import android.util.Log
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection

internal class PeerStateObserver(
    private val client: WhipClient
) : PeerConnection.Observer {

    override fun onSignalingChange(state: PeerConnection.SignalingState?) {
        Log.d("WhipClient", "Signaling: $state")
    }

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) = Unit

    override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit

    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) = Unit

    override fun onIceCandidate(candidate: IceCandidate?) {
        Log.d("WhipClient", "ICE candidate: $candidate")
    }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit

    override fun onAddStream(stream: MediaStream?) = Unit

    override fun onRemoveStream(stream: MediaStream?) = Unit

    override fun onDataChannel(dataChannel: DataChannel?) = Unit

    override fun onRenegotiationNeeded() {
        Log.d("WhipClient", "Renegotiation needed")
    }

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
        Log.d("WhipClient", "PC State: $newState")
        when (newState) {
            PeerConnection.PeerConnectionState.CONNECTED -> {
                // Cancelled first, so a connection recovered by an ICE restart stops further
                // restart attempts.
                client.cancelIceRestartLoop()
                if (client.isPublishing) {
                    client.dispatchState(LiveState.Publishing, extras = mapOf("protocol" to "whip"))
                }
                // Stats start on every CONNECTED, whether or not isPublishing is set.
                client.startStatsCollection()
            }
            PeerConnection.PeerConnectionState.FAILED -> {
                // A stop requested by the user, or a publish not in progress, never triggers a
                // restart, and stats are not stopped on this path.
                if (!client.userInitiatedStop && client.isPublishing) {
                    client.startIceRestartLoop()
                }
            }
            PeerConnection.PeerConnectionState.DISCONNECTED -> {
                if (client.isPublishing) {
                    client.dispatchState(
                        LiveState.Reconnecting,
                        detail = "ice disconnected",
                        extras = mapOf("protocol" to "whip")
                    )
                }
                client.stopStatsCollection()
            }
            else -> Unit
        }
    }
}
