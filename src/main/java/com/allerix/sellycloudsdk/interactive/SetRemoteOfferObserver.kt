/*
 * Chains setting a remote offer into answer creation for the sending peer.
 */
package com.allerix.sellycloudsdk.interactive

internal class SetRemoteOfferObserver(
    private val client: InteractiveCallClient,
    private val from: String,
) : InteractiveCallClient.SdpAdapter("setRemoteOffer") {
    override fun onSetSuccess() {
        super.onSetSuccess()
        // An answer can only be created once the remote offer is applied.
        client.createAnswer(from)
    }
}
