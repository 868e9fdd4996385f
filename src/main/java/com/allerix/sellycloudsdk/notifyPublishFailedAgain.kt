package com.allerix.sellycloudsdk

/**
 * Same report as notifyPublishFailed; the text comes from mapErrorToFriendlyMessage(e).
 */
internal fun WhipClient.notifyPublishFailedAgain(e: Exception) {
    dispatchState(
        LiveState.Failed,
        mapErrorToFriendlyMessage(e),
        mapOf("protocol" to "whip")
    )
}
