/*
 * Groups the main, IO and default coroutine dispatchers in one value, with the standard ones as
 * defaults.
 */
package com.allerix.sellycloudsdk.live.api

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

data class LiveStreamingDispatchers(
    val main: CoroutineDispatcher = Dispatchers.Main.immediate,
    val io: CoroutineDispatcher = Dispatchers.IO,
    val default: CoroutineDispatcher = Dispatchers.Default,
)
