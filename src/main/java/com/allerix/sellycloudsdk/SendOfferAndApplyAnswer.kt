/*
 * Posts the local offer to the WHEP endpoint and applies the returned answer to the peer
 * connection. Session validity is checked before the request, after it, and before failure
 * handling, so a superseded session exits silently. An empty answer during a reconnect schedules
 * another attempt; otherwise it, like any exception, sets Failed and cleans up the owner. Success
 * continues in SetRemoteDescriptionObserver.
 */
package com.allerix.sellycloudsdk

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * Note: 传递 sessionId 以检测会话过期
 */
internal suspend fun sendOfferAndApplyAnswer(owner: WhepClient, sessionId: Long, targetUrl: String, offer: SessionDescription, config: WhepConfig, pc: PeerConnection) {
    try {
        if (!isSessionValid(owner, sessionId)) {
            Log.w("WhepClient", "Session $sessionId expired before sending SDP")
            return
        }

        // 使用带重试的SDP发送
        val sdpAnswer = owner.sendSdpWithRetry(targetUrl, offer, config)
        // The request suspends, so the session may have been replaced while it ran.
        if (!isSessionValid(owner, sessionId)) {
            Log.w("WhepClient", "Session $sessionId expired after sending SDP")
            return
        }

        if (sdpAnswer.isNotEmpty()) {
            Log.d("WhepClient", "Received SDP answer, length=${sdpAnswer.length} [session=$sessionId]")
            // The full answer body is logged only when verbose SDP logging is on.
            if (config.verboseSdpLog) Log.d("WhepClient", "SDP answer: ${sdpAnswer}...")

            val answer = SessionDescription(SessionDescription.Type.ANSWER, sdpAnswer)
            // The result is reported asynchronously to the observer, which repeats the session
            // check.
            pc.setRemoteDescription(SetRemoteDescriptionObserver(sessionId, owner), answer)
        } else {
            if (!isSessionValid(owner, sessionId)) return
            Log.e("WhepClient", "Empty response from WHEP server after retries")
            // During a reconnect the next attempt is scheduled, still bounded by the deadline.
            if (owner.reconnectPending) {
                owner.scheduleReconnect("whep request failed")
                return
            }
            owner.dispatchState(SCPlayerState.SCPlayerStateFailed, "WHEP服务器响应为空或超时")
            owner.cleanup()
        }

    } catch (e: Exception) {
        // Exceptions from a stale session are dropped without logging or state change.
        if (!isSessionValid(owner, sessionId)) return
        Log.e("WhepClient", "Error sending SDP for WHEP", e)
        owner.dispatchState(SCPlayerState.SCPlayerStateFailed, "发送SDP失败: ${e.message}")
        owner.cleanup()
    }
}
