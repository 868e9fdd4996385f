/*
 * Turns any Exception into a Failed live state tagged protocol whip.
 */
package com.allerix.sellycloudsdk

internal fun WhipClient.notifyPublishFailed(e: Exception) {
    dispatchState(
        LiveState.Failed,
        mapErrorToFriendlyMessage(e),
        mapOf("protocol" to "whip")
    )
}
