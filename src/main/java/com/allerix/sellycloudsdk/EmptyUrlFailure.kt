/*
 * Reports a Failed WHIP state because the publish address is empty.
 */
package com.allerix.sellycloudsdk

internal class EmptyUrlFailure(private val client: WhipClient) {
    fun report() {
        client.dispatchState(LiveState.Failed, "WHIP 发布地址为空", mapOf("protocol" to "whip"))
    }
}
