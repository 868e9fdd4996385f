/*
 * Carries the Android context, a bind timeout and the dispatcher set that the engine's client is
 * built from.
 */
package com.allerix.sellycloudsdk.live.api

import android.content.Context

data class LiveStreamingEngineConfig(
    val context: Context,
    val bindTimeoutMs: Long = DEFAULT_BIND_TIMEOUT_MS,
    val dispatchers: LiveStreamingDispatchers = LiveStreamingDispatchers(),
) {
    companion object {
        /**
         * Used when bindTimeoutMs is left out; as milliseconds, 5_000L is five seconds.
         */
        const val DEFAULT_BIND_TIMEOUT_MS = 5_000L
    }
}
