/*
 * Maps an IllegalStateException to a friendly message and dispatches Failed with protocol whip.
 */
package com.allerix.sellycloudsdk

internal fun WhipClient.notifyVideoCaptureFailed(e: IllegalStateException) {
    dispatchState(
        LiveState.Failed,
        mapErrorToFriendlyMessage(e),
        mapOf("protocol" to "whip")
    )
}
