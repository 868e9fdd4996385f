/*
 * Mirrors the SDK's LiveState as a sealed hierarchy of singleton states. The companion's from()
 * maps each LiveState value to its same-named state.
 */
package com.allerix.sellycloudsdk.live.model

import com.allerix.sellycloudsdk.LiveState

sealed class LiveStreamingState {
    data object Idle : LiveStreamingState()
    data object Connecting : LiveStreamingState()
    data object Publishing : LiveStreamingState()
    data object Reconnecting : LiveStreamingState()
    data object Stopped : LiveStreamingState()
    data object Failed : LiveStreamingState()

    companion object {
        /**
         * There is no else branch, so a new LiveState value stops compilation until it gets a
         * mapping here.
         */
        fun from(state: LiveState): LiveStreamingState = when (state) {
            LiveState.Idle -> Idle
            LiveState.Connecting -> Connecting
            LiveState.Publishing -> Publishing
            LiveState.Reconnecting -> Reconnecting
            LiveState.Stopped -> Stopped
            LiveState.Failed -> Failed
        }
    }
}
