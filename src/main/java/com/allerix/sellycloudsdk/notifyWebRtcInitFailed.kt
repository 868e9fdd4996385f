package com.allerix.sellycloudsdk

/**
 * Reports a failed WebRTC initialization the same way as notifyPublishFailed; the text comes
 * from mapErrorToFriendlyMessage(e).
 */
internal fun WhipClient.notifyWebRtcInitFailed(e: Exception) {
    dispatchState(
        LiveState.Failed,
        mapErrorToFriendlyMessage(e),
        mapOf("protocol" to "whip")
    )
}
