/*
 * Receives engine callbacks for channel membership, connection and stream state, errors,
 * statistics, messages, token expiry and call duration. Every method has an empty body, so an
 * implementer overrides only the events it cares about.
 */
package com.allerix.sellycloudsdk.interactive

interface InteractiveRtcEngineEventHandler {
    fun onJoinChannelSuccess(channel: String, userId: String, code: Int) {}
    fun onLeaveChannel(durationSeconds: Int) {}
    fun onUserJoined(userId: String, code: Int) {}
    fun onUserLeave(userId: String, code: Int) {}
    fun onConnectionStateChanged(state: InteractiveConnectionState, reason: Int, userId: String?) {}
    fun onStreamStateChanged(userId: String, state: RemoteState, code: Int, message: String?) {}
    /**
     * Unlike the other callbacks, the error code here is a String, not an Int.
     */
    fun onError(code: String, message: String) {}
    fun onLocalVideoStats(stats: InteractiveStreamStats) {}
    fun onRemoteVideoStats(stats: InteractiveStreamStats) {}
    fun onRemoteVideoEnabled(enabled: Boolean, userId: String?) {}
    fun onRemoteAudioEnabled(enabled: Boolean, userId: String?) {}
    fun onMessageReceived(message: String, userId: String?) {}
    fun onTokenWillExpire(token: String?, expiresAt: Long) {}
    fun onTokenExpired(token: String?, expiresAt: Long) {}
    fun onDuration(durationSeconds: Long) {}
}
