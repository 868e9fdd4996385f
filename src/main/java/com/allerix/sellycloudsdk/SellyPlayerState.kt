/*
 * States a player moves through, reported to delegates through playbackStateChanged.
 */
package com.allerix.sellycloudsdk

/**
 * 播放器状态。
 */
enum class SellyPlayerState {
    Idle,
    Connecting,
    Reconnecting,
    Playing,
    Paused,
    StoppedOrEnded,
    Failed
}
