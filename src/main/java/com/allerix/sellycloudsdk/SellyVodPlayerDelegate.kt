/*
 * Callbacks for on-demand playback events; every method has an empty default body, so an
 * implementer overrides only the events it needs.
 */
package com.allerix.sellycloudsdk

/**
 * VOD 播放回调。
 */
interface SellyVodPlayerDelegate {
    fun playbackStateChanged(state: SellyPlayerState) {}
    fun onPrepared(durationMs: Long) {}
    fun onFirstVideoFrameRendered() {}
    fun onFirstAudioFrameRendered() {}
    fun onSeekComplete() {}
    fun onCompletion() {}
    fun onBufferingUpdate(percent: Int) {}
    fun onError(error: SellyLiveError) {}
    fun onVideoSizeChanged(width: Int, height: Int) {}
}
