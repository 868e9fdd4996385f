/*
 * Handles a freshly created SDP offer by reordering its codecs for the client's current video
 * codec, setting it as the local description, and only after that succeeds sending it to the peer
 * over signaling. A null SDP is reported as an error and ends the flow.
 */
package com.allerix.sellycloudsdk.interactive

import org.webrtc.SessionDescription

internal class CreateOfferObserver(
    private val client: InteractiveCallClient,
    private val holder: InteractiveCallClient.PeerHolder,
) : InteractiveCallClient.SdpAdapter("createOffer") {
    override fun onCreateSuccess(sdp: SessionDescription?) {
        if (sdp == null) {
            client.notifyError("createOffer: SDP 为 null")
            return
        }
        // The same reordered SDP is applied and sent, keeping local and remote codec order in
        // step.
        val localSdp = client.prioritizeVideoCodec(sdp, client.currentVideoCodec)
        holder.peerConnection.setLocalDescription(
            object : InteractiveCallClient.SdpAdapter("setLocalOffer") {
                override fun onSetSuccess() {
                    super.onSetSuccess()
                    // Runs only after the local offer is set; a null type falls back to "offer".
                    client.signalingClient?.sendOffer(
                        holder.peerId,
                        localSdp.description ?: "",
                        localSdp.type?.canonicalForm() ?: "offer"
                    )
                }
            },
            localSdp
        )
    }
}
