/*
 * Dispatches a Failed live state with the mapped error message, tagged protocol whip.
 */
package com.allerix.sellycloudsdk

internal fun WhipClient.notifyPeerConnectionFailed(e: IllegalStateException) {
    dispatchState(
        LiveState.Failed,
        mapErrorToFriendlyMessage(e),
        mapOf("protocol" to "whip")
    )
}
