/*
 * Carries the Android context, app id, default call type and token, and signaling URL prefix and
 * suffix.
 */
package com.allerix.sellycloudsdk.interactive

import android.content.Context

data class InteractiveRtcEngineConfig(
    val context: Context,
    val appId: String,
    val defaultCallType: CallType = CallType.ONE_TO_ONE,
    val defaultToken: String? = null,
    val signalingUrlPrefix: String = DEFAULT_SIGNALING_URL_PREFIX,
    val signalingUrlSuffix: String = DEFAULT_SIGNALING_URL_SUFFIX,
) {
    companion object {
        const val DEFAULT_SIGNALING_URL_PREFIX = "ws://"
        const val DEFAULT_SIGNALING_URL_SUFFIX = "/ws/signaling"
    }
}
