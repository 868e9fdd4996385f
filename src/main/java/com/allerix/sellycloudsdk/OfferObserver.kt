/*
 * Drives one WHIP offer/answer exchange on a PeerConnection through nested SDP callbacks. The
 * created offer is rewritten and applied as the local description. It is then posted to targetUrl
 * from an IO coroutine on client.coroutineScope, and the response body becomes the remote answer.
 * Failures that reach listeners dispatch LiveState.Failed with protocol whip on Main and clear
 * client.isPublishing, the flag shared with WhipClient that lets publish start again. Success ends
 * with the client logging the negotiated codec.
 */
package com.allerix.sellycloudsdk

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Handles the created offer: munges it, sets it locally, posts it to the WHIP endpoint and applies
 * the returned answer.
 */
internal class OfferObserver(
    private val client: WhipClient,
    private val pc: PeerConnection,
    private val targetUrl: String
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {
        Log.d("WhipClient", "Create offer success")
        // A null offer only clears isPublishing, and no Failed state reaches listeners on this
        // path.
        if (sdp == null) {
            Log.e("WhipClient", "Create offer returned null SessionDescription")
            client.isPublishing = false
            return
        }
        Log.d("WhipClient", "SDP origin to send: ${sdp.description}")
        // Opus priority is applied first and the H.264 filter runs on its output. CRLF
        // normalization comes last, and the offer's original type is kept.
        val mungedSdp = client.preferH264BaselineOnly(client.preferOpusPriority(sdp.description))
        val finalSdp = SessionDescription(sdp.type, client.ensureCrlf(mungedSdp))
        if (client.config.verboseSdpLog) {
            Log.d("WhipClient", "SDP to send: ${finalSdp.description}")
        }
        // The POST waits for local description success, so the server receives exactly the SDP the
        // connection committed to.
        pc.setLocalDescription(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription?) = Unit

            override fun onSetSuccess() {
                Log.d("WhipClient", "Set local description success")
                // The network exchange runs on Dispatchers.IO, which keeps it off the WebRTC
                // callback thread.
                client.coroutineScope.launch(Dispatchers.IO) {
                    try {
                        val resp = client.sendSdp(targetUrl, finalSdp)
                        // An empty response body counts as no answer and takes the else branch.
                        if (resp.isNotEmpty()) {
                            val answer = SessionDescription(SessionDescription.Type.ANSWER, resp)
                            // An answer the connection rejects fails the publish like an empty one.
                            pc.setRemoteDescription(object : SdpObserver {
                                override fun onCreateSuccess(desc: SessionDescription?) = Unit

                                override fun onSetSuccess() {
                                    Log.d("WhipClient", "WHIP session established")
                                    client.logNegotiatedCodec()
                                }

                                override fun onCreateFailure(error: String?) {
                                    Log.e("WhipClient", "Set remote create fail: $error")
                                }

                                override fun onSetFailure(error: String?) {
                                    Log.e("WhipClient", "Set remote fail: $error")
                                    fail("WHIP服务返回的SDP无法应用: $error")
                                }
                            }, answer)
                        } else {
                            withContext(Dispatchers.Main) {
                                client.dispatchState(
                                    LiveState.Failed,
                                    "WHIP服务未返回有效SDP",
                                    extras = mapOf("protocol" to "whip")
                                )
                            }
                            // The reset runs after the Main dispatch returns, back on the IO
                            // thread.
                            client.isPublishing = false
                        }
                    } catch (e: Exception) {
                        // Any exception from sendSdp or from building the answer is turned into a
                        // user-facing message by mapErrorToFriendlyMessage.
                        Log.e("WhipClient", "Failed to send SDP", e)
                        withContext(Dispatchers.Main) {
                            client.dispatchState(
                                LiveState.Failed,
                                client.mapErrorToFriendlyMessage(e),
                                extras = mapOf("protocol" to "whip")
                            )
                        }
                        client.isPublishing = false
                    }
                }
            }

            // Local description failures are only logged. isPublishing stays set and no state is
            // dispatched.
            override fun onCreateFailure(error: String?) {
                Log.e("WhipClient", "Set local create fail: $error")
            }

            override fun onSetFailure(error: String?) {
                Log.e("WhipClient", "Set local fail: $error")
            }
        }, finalSdp)
    }

    override fun onSetSuccess() = Unit

    override fun onCreateFailure(error: String?) {
        Log.e("WhipClient", "Create offer failure: $error")
        fail("创建Offer失败: $error")
    }

    /** Reports Failed on Main, then clears isPublishing so publish can be called again. */
    private fun fail(detail: String) {
        // Dispatch and reset run in one Main coroutine, so listeners see Failed before the flag
        // clears.
        client.coroutineScope.launch(Dispatchers.Main) {
            client.dispatchState(LiveState.Failed, detail, extras = mapOf("protocol" to "whip"))
            client.isPublishing = false
        }
    }

    /**
     * Only logged. Failures to create the offer go through onCreateFailure instead.
     */
    override fun onSetFailure(error: String?) {
        Log.e("WhipClient", "Create offer set failure: $error")
    }
}
