/*
 * Callback interface for player events; every method has an empty default body, so an implementer
 * overrides only the events it handles.
 */
package com.allerix.sellycloudsdk

interface SellyLiveVideoPlayerDelegate {
    fun playbackStateChanged(state: SellyPlayerState) {}
    fun onError(error: SellyLiveError) {}
    fun onFirstVideoFrameRendered() {}
    fun onFirstAudioFrameRendered() {}
    fun onLatencyChasingUpdate(update: SellyLatencyChasingUpdate) {}
    fun onLatencyChasingReloadRequired(latencyMs: Long) {}
    fun onReconnectStateChanged(isReconnecting: Boolean, detail: String?) {}
}
