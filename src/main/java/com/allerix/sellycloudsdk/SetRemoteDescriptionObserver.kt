/*
 * Observes setRemoteDescription for one session. Success starts stats collection; both failure
 * callbacks dispatch Failed, but only a set failure also cleans up the owner. Every callback with
 * a body ignores sessions the owner no longer reports valid.
 */
package com.allerix.sellycloudsdk

import android.util.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * 设置远程描述的观察者
 * Note: 传递 sessionId 以防止会话过期后的回调
 */
internal class SetRemoteDescriptionObserver(
    private val sessionId: Long,
    private val owner: WhepClient
) : SdpObserver {
    /**
     * Left empty because only the set callbacks are used for a remote description.
     */
    override fun onCreateSuccess(sessionDescription: SessionDescription?) {}
    override fun onSetSuccess() {
        if (!isSessionValid(owner, sessionId)) {
            Log.w("WhepClient", "Session $sessionId expired, ignoring setRemoteDescription callback")
            return
        }
        Log.d("WhepClient", "WHEP session established successfully [session=$sessionId]")
        owner.startStatsCollection()
    }
    override fun onCreateFailure(error: String?) {
        if (!isSessionValid(owner, sessionId)) return
        Log.e("WhepClient", "Set remote description create failure: $error")
        // Unlike onSetFailure, this path does not call cleanup.
        owner.dispatchState(SCPlayerState.SCPlayerStateFailed, "SetRemoteDescription-Create: $error")
    }
    override fun onSetFailure(error: String?) {
        if (!isSessionValid(owner, sessionId)) return
        Log.e("WhepClient", "Set remote description failure: $error")
        owner.dispatchState(SCPlayerState.SCPlayerStateFailed, "SetRemoteDescription-Set: $error")
        owner.cleanup()
    }
}
