/*
 * Handles the result of creating a local SDP offer. On success it sets the offer as the local
 * description. Once that succeeds, it passes the same offer to sendOfferAndApplyAnswer on the
 * client's coroutine scope. Each callback that acts first checks client.isSessionValid(sessionId),
 * so results from a session that has since ended are dropped without side effects. Failures to
 * create the offer or set it locally dispatch SCPlayerStateFailed with a step-tagged message and
 * then call client.cleanup(). A set failure on the outer observer is only logged.
 */
package com.allerix.sellycloudsdk

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

private const val TAG = "WhepClient"

class WhepCreateOfferObserver(
    private val sessionId: Long,
    private val config: WhepConfig,
    private val pc: PeerConnection,
    private val client: WhepClient,
    private val targetUrl: String
) : SdpObserver {

    override fun onCreateSuccess(sdp: SessionDescription?) {
        // Check if session is still valid
        if (!client.isSessionValid(sessionId)) {
            Log.w(TAG, "Session $sessionId expired, ignoring createOffer callback")
            return
        }

        Log.d(TAG, "Create offer success for WHEP [session=$sessionId]")
        if (config.verboseSdpLog) Log.d(TAG, "SDP offer: ${sdp?.description}")

        // The inner observer reports through onSetSuccess or onSetFailure; its onCreateSuccess is
        // empty because setting a description creates nothing.
        pc.setLocalDescription(object : SdpObserver {
            override fun onCreateSuccess(sd: SessionDescription?) {}

            override fun onSetSuccess() {
                // Check session validity again
                if (!client.isSessionValid(sessionId)) {
                    Log.w(TAG, "Session $sessionId expired, ignoring setLocalDescription callback")
                    return
                }

                Log.d(TAG, "Set local description success [session=$sessionId]")
                // The HTTP offer/answer exchange runs on Dispatchers.IO instead of the WebRTC
                // callback thread.
                client.coroutineScope.launch(Dispatchers.IO) {
                    // The captured offer from createOffer is reused here; if it was null, the
                    // coroutine returns without sending and no failed state is dispatched.
                    sendOfferAndApplyAnswer(client, sessionId, targetUrl, sdp ?: return@launch, config, pc)
                }
            }

            override fun onCreateFailure(error: String?) {
                // Check session validity - if expired, silently ignore
                if (!client.isSessionValid(sessionId)) return

                Log.e(TAG, "Set local description create failure: $error")
                // The message prefixes "SetLocalDescription-Create", "SetLocalDescription-Set" and
                // "CreateOffer" tell listeners which step failed.
                client.dispatchState(
                    SCPlayerState.SCPlayerStateFailed,
                    "SetLocalDescription-Create: $error"
                )
                client.cleanup()
            }

            override fun onSetFailure(error: String?) {
                // Check session validity - if expired, silently ignore
                if (!client.isSessionValid(sessionId)) return

                Log.e(TAG, "Set local description failure: $error")
                client.dispatchState(
                    SCPlayerState.SCPlayerStateFailed,
                    "SetLocalDescription-Set: $error"
                )
                client.cleanup()
            }
        }, sdp)
    }

    override fun onSetSuccess() {
        // Ignore - this should not be called for createOffer
    }

    override fun onCreateFailure(error: String?) {
        // Check session validity - if expired, silently ignore
        if (!client.isSessionValid(sessionId)) return

        Log.e(TAG, "Create offer failure for WHEP: $error")
        client.dispatchState(
            SCPlayerState.SCPlayerStateFailed,
            "CreateOffer: $error"
        )
        client.cleanup()
    }

    override fun onSetFailure(error: String?) {
        // Check session validity - if expired, silently ignore
        if (!client.isSessionValid(sessionId)) return

        // Unlike the other failure paths, this one neither dispatches a failed state nor calls
        // cleanup.
        Log.e(TAG, "Create offer set failure: $error")
    }
}
