/*
 * Receives WebRTC peer-connection callbacks for one session of a WhepClient and forwards them to
 * that owner. Every callback with a body, except the signaling change, first checks the session id
 * against the owner, so events from a replaced connection are dropped. ICE state drives
 * reconnection: a disconnect or failure sets reconnectPending and schedules a reconnect, and a
 * later CONNECTED clears the flag and resets reconnect state. Remote tracks can arrive through
 * either onAddStream or onTrack and are stored on the owner; video is attached to the renderer
 * only when remote video is enabled.
 */
package com.allerix.sellycloudsdk

import android.util.Log
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.VideoTrack

/**
 * Delegates to the owner so observers in this package share one validity check.
 */
internal fun isSessionValid(owner: WhepClient, id: Long): Boolean = owner.isSessionValid(id)

internal class PeerObserver(
    private val owner: WhepClient,
    private val sessionId: Long,
    private val config: WhepConfig
) : PeerConnection.Observer {
    // Not gated by session validity, so a stale connection still logs here.
    override fun onSignalingChange(state: PeerConnection.SignalingState?) {
        Log.d("WhepClient", "Signaling state changed: $state")
    }

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
        if (!isSessionValid(owner, sessionId)) return
        Log.d("WhepClient", "ICE connection state changed: $state")
        when (state) {
            PeerConnection.IceConnectionState.CONNECTED -> {
                Log.d("WhepClient", "WHEP connection established successfully")
                // Connect only reports Connecting; Playing comes later through the first-frame
                // path.
                owner.dispatchState(SCPlayerState.SCPlayerStateConnecting, "ice connected")
                // Only after a disconnect or failure: the first-frame listener and first-audio
                // monitor are re-armed for the recovered connection, since on an initial connect
                // the track callbacks arm them instead.
                if (owner.reconnectPending) {
                    owner.reconnectPending = false
                    owner.addOneShotFirstFrameListener()
                    owner.startFirstAudioFrameMonitor()
                }
                // Runs on every CONNECTED, including the first one.
                owner.resetReconnectState()
            }
            PeerConnection.IceConnectionState.DISCONNECTED -> {
                Log.w("WhepClient", "WHEP connection disconnected")
                owner.reconnectPending = true
                // Disconnected waits owner.iceRetryIntervalMs before reconnecting, whereas FAILED
                // below uses a zero delay.
                owner.scheduleReconnect("ice disconnected", owner.iceRetryIntervalMs)
            }
            PeerConnection.IceConnectionState.FAILED -> {
                Log.e("WhepClient", "WHEP connection failed")
                owner.reconnectPending = true
                owner.scheduleReconnect("ice failed", 0)
            }
            else -> {}
        }
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        if (!isSessionValid(owner, sessionId)) return
        Log.d("WhepClient", "ICE connection receiving changed: $receiving")
    }

    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
        if (!isSessionValid(owner, sessionId)) return
        Log.d("WhepClient", "ICE gathering state changed: $state")
    }

    override fun onIceCandidate(candidate: IceCandidate?) {
        if (!isSessionValid(owner, sessionId)) return
        Log.d("WhepClient", "ICE candidate: $candidate")
    }

    // No-op and not session-gated.
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}

    override fun onAddStream(stream: MediaStream?) {
        if (!isSessionValid(owner, sessionId)) return
        Log.d("WhepClient", "Remote stream added: $stream")
        stream?.let {
            // Takes only the first video track, and only if none is attached yet, so onAddStream
            // and onTrack firing for the same stream do not attach twice.
            if (it.videoTracks.isNotEmpty() && !owner.isVideoTrackAttached) {
                owner.remoteVideoTrack = it.videoTracks[0]
                Log.d("WhepClient", "Adding remote video track to renderer (onAddStream)")
                if (owner.remoteVideoEnabled) {
                    owner.attachVideoTrackToRenderer(owner.remoteVideoTrack, config)
                    owner.addOneShotFirstFrameListener()
                } else {
                    // With remote video off, the track is still stored but disabled, gets no sink
                    // and no first-frame listener.
                    owner.remoteVideoTrack?.setEnabled(false)
                }
            } else {
                Log.d("WhepClient", "Video track already attached or no video tracks found")
            }
            // Audio is not guarded like video: each call replaces remoteAudioTrack and restarts
            // the audio monitor, and its enabled flag follows remoteAudioEnabled.
            if (it.audioTracks.isNotEmpty()) {
                owner.remoteAudioTrack = it.audioTracks[0]
                owner.remoteAudioTrack?.setEnabled(owner.remoteAudioEnabled)
                owner.startFirstAudioFrameMonitor()
            }
        }
    }

    override fun onRemoveStream(stream: MediaStream?) {
        if (!isSessionValid(owner, sessionId)) return
        Log.d("WhepClient", "Remote stream removed: $stream")
        // Removal detaches video from the renderer and drops the audio reference, but leaves
        // reconnect state alone.
        owner.detachVideoTrackFromRenderer()
        owner.remoteAudioTrack = null
    }

    override fun onDataChannel(dataChannel: DataChannel?) {}

    override fun onRenegotiationNeeded() {
        if (!isSessionValid(owner, sessionId)) return
        Log.d("WhepClient", "Renegotiation needed")
    }

    override fun onTrack(transceiver: RtpTransceiver?) {
        if (!isSessionValid(owner, sessionId)) return
        Log.d("WhepClient", "onTrack called: $transceiver")
        // Null transceiver, receiver or track falls through to the non-AV branch.
        val track = transceiver?.receiver?.track()
        when (track) {
            is VideoTrack -> {
                if (!owner.isVideoTrackAttached) {
                    owner.remoteVideoTrack = track
                    Log.d("WhepClient", "Adding remote video track to renderer (onTrack)")
                    if (owner.remoteVideoEnabled) {
                        owner.attachVideoTrackToRenderer(track, config)
                        owner.addOneShotFirstFrameListener()
                    } else {
                        track.setEnabled(false)
                    }
                    // Receiving a track also counts as progress and resets reconnect state, not
                    // just ICE CONNECTED.
                    owner.resetReconnectState()
                } else {
                    Log.d("WhepClient", "Video track already attached or not a video track")
                }
            }
            is AudioTrack -> {
                // Unlike video, any later audio track overwrites the stored one.
                owner.remoteAudioTrack = track
                track.setEnabled(owner.remoteAudioEnabled)
                owner.startFirstAudioFrameMonitor()
                owner.resetReconnectState()
            }
            else -> {
                Log.d("WhepClient", "onTrack received non AV track")
            }
        }
    }
}
