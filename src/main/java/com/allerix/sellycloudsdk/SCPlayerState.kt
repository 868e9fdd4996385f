/*
 * Lists the player states, each paired with a fixed integer code from 0 (idle) to 5 (failed) for
 * callers that need a number.
 */
package com.allerix.sellycloudsdk

/**
 * 播放器状态
 */
enum class SCPlayerState(val code: Int) {
    @Suppress("EnumEntryName")
    SCPlayerStateIdle(0),
    @Suppress("EnumEntryName")
    SCPlayerStateConnecting(1),
    @Suppress("EnumEntryName")
    SCPlayerStatePlaying(2),
    @Suppress("EnumEntryName")
    SCPlayerStatePaused(3),
    @Suppress("EnumEntryName")
    SCPlayerStateStoppedOrEnded(4),
    @Suppress("EnumEntryName")
    SCPlayerStateFailed(5)
}
