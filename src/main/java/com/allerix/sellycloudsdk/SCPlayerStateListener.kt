/*
 * A single-method callback that receives a player state plus an optional detail string.
 */
package com.allerix.sellycloudsdk

/**
 * 播放器状态回调接口
 */
fun interface SCPlayerStateListener {
    fun onPlayerState(state: SCPlayerState, detail: String?)
}
