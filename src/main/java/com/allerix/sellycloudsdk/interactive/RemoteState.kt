/*
 * Lists the states a remote stream can report: connected, reconnecting or lost.
 */
package com.allerix.sellycloudsdk.interactive

/**
 * 远端流状态。
 */
enum class RemoteState {
    CONNECTED,
    RECONNECTING,
    LOST
}
