/*
 * Handles a freshly created SDP answer by reordering its codecs for the client's current video
 * codec, applying the result as the local description, and only then sending it to the peer over
 * signaling. A null SDP is reported as an error and stops the flow.
 */
package com.allerix.sellycloudsdk.interactive

import org.webrtc.SessionDescription

internal class CreateAnswerObserver(
    private val client: InteractiveCallClient,
    private val holder: InteractiveCallClient.PeerHolder,
) : InteractiveCallClient.SdpAdapter("createAnswer") {
    override fun onCreateSuccess(sdp: SessionDescription?) {
        if (sdp == null) {
            client.notifyError("createAnswer: SDP 为 null")
            return
        }
        // The reordered SDP, not the original, is both applied locally and sent, so both sides see
        // the same codec order.
        val localSdp = client.prioritizeVideoCodec(sdp, client.currentVideoCodec)
        holder.peerConnection.setLocalDescription(
            object : InteractiveCallClient.SdpAdapter("setLocalAnswer") {
                override fun onSetSuccess() {
                    super.onSetSuccess()
                    // Sending waits for local-description success; a missing description goes out
                    // as an empty string.
                    client.signalingClient?.sendAnswer(
                        holder.peerId,
                        localSdp.description ?: "",
                        localSdp.type?.canonicalForm() ?: "answer"
                    )
                }
            },
            localSdp
        )
    }
}
