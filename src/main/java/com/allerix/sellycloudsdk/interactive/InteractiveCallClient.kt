/*
 * Runs a multi-party WebRTC call over InteractiveSignalingClient. start builds the EGL context,
 * factory, camera capture and local tracks, then connects signaling. Signaling and peer callbacks
 * go through post onto the main looper, where they change the peers map, the call state and
 * pending acks; once leave sets closed, queued tasks are dropped. Each remote user gets a
 * PeerHolder, created on join-ok (then offered to), on a join notice, or on an incoming offer.
 * Remote ICE candidates wait in the holder until its remote description is set.
 */
package com.allerix.sellycloudsdk.interactive

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.allerix.sellycloudsdk.InterceptingCapturerObserver
import com.allerix.sellycloudsdk.ProxyVideoSink
import com.allerix.sellycloudsdk.VideoFrameInterceptor
import com.allerix.sellycloudsdk.WebRtcInitializer
import com.allerix.sellycloudsdk.stats.RtcStatsCollector
import com.pedro.encoder.input.video.CameraHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Private to this file, so only code here logs under this tag.
 */
private const val TAG = "InteractiveCallClient"

/**
 * One call: local camera and microphone, one PeerConnection per remote user, and the signaling
 * socket. The user who joins offers to everyone already in the call; the others answer. Signaling,
 * peer and stats events are handled on the main looper, where the listener is called.
 */
internal class InteractiveCallClient(
    private val appContext: Context,
    private val config: InteractiveCallConfig,
    private val listener: Listener,
) {
    /**
     * Callbacks routed through post arrive on the main looper. The onStateChanged calls made
     * directly by start and leave arrive on whatever thread calls those methods.
     */
    interface Listener {
        fun onLocalMediaReady()
        fun onRemoteParticipantJoined(peerId: String)
        fun onRemoteParticipantLeft(peerId: String, code: Int)
        fun onStateChanged(state: CallState)
        fun onError(message: String)
        fun onLocalStats(stats: RtcStatsCollector.RtcStatsSnapshot)
        fun onRemoteStats(peerId: String, stats: RtcStatsCollector.RtcStatsSnapshot)
        fun onRemoteVideoEnabled(peerId: String, enabled: Boolean)
        fun onRemoteAudioEnabled(peerId: String, enabled: Boolean)
        fun onStreamStateChanged(peerId: String, state: RemoteState, code: Int, message: String?)
        fun onMessage(from: String, message: String)
        fun onTokenWillExpire(secondsRemaining: Long, tokenExpiresAt: Long)
        fun onTokenExpired(tokenExpiresAt: Long)
    }

    /**
     * Transitions shown here: start moves to Connecting, and join-ok moves to Connected. A lost
     * socket while Connected gives Disconnecting, a reconnect timeout gives Failed, and leave
     * returns to Idle.
     */
    sealed class CallState {
        object Idle : CallState()
        object Connecting : CallState()
        data class Connected(val info: InteractiveSignalingClient.AuthOkPayload) : CallState()
        object Disconnecting : CallState()
        data class Failed(val reason: String) : CallState()
    }

    /**
     * Per-remote-user state, stored in peers under the user id and closed by closePeer.
     */
    internal class PeerHolder(
        val peerId: String,
        val peerConnection: PeerConnection,
        val collector: RtcStatsCollector,
    ) {
        /**
         * Remote video frames always go into this proxy, so renderers can be attached and detached
         * without touching the track's sink.
         */
        val proxy = ProxyVideoSink()
        var renderer: SurfaceViewRenderer? = null
        var videoSender: RtpSender? = null
        var remoteVideo: VideoTrack? = null
        var remoteAudio: AudioTrack? = null
        /**
         * Per-peer switches; applyRemote ANDs them with the all-peers switches.
         */
        var videoEnabled = true
        var audioEnabled = true
        /**
         * Set by drainIce. Until then, incoming candidates are queued in pendingIce instead of
         * added.
         */
        var remoteSet = false
        val pendingIce = mutableListOf<IceCandidate>()
    }

    /** Logs failures under its label; subclasses add the next step on success. */
    internal open class SdpAdapter(private val label: String) : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription?) = Unit
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(error: String?) { Log.w(TAG, "$label failed: $error") }
        override fun onSetFailure(error: String?) { Log.w(TAG, "$label failed: $error") }
    }

    /**
     * Holds the camera facing, seeded from the config and handed to the camera switch handler.
     */
    internal class GroupSessionController(var currentCameraFacing: CameraHelper.Facing)

    /**
     * Null before start and after leave. Calls that use it through ?. do nothing then.
     */
    internal var signalingClient: InteractiveSignalingClient? = null
    /**
     * Updated by applyVideoEncoderConfig from the config's codec type.
     */
    internal var currentVideoCodec = InteractiveVideoEncoderConfig.VideoCodecType.H264

    private val main = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failing child, such as a stats collector, from cancelling the
     * others; leave cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val peers = mutableMapOf<String, PeerHolder>()
    /**
     * Message callbacks keyed by the signaling sequence number. onMessageAck completes one with
     * null, and leave fails all that remain.
     */
    private val pendingAcks = mutableMapOf<Long, (Throwable?) -> Unit>()
    private val controller = GroupSessionController(config.cameraFacing)
    private var state: CallState = CallState.Idle
    private var mediaReady = false
    /**
     * Set once by leave. Volatile because post checks it when each queued task runs.
     */
    @Volatile private var closed = false
    private var currentToken = config.authToken
    private var iceServers = emptyList<PeerConnection.IceServer>()

    private var eglBase: EglBase? = null
    private var factory: PeerConnectionFactory? = null
    private var localView: SurfaceViewRenderer? = null
    private var textureHelper: SurfaceTextureHelper? = null
    private var screenHelper: SurfaceTextureHelper? = null
    private var capturerObserver: CapturerObserver? = null
    private var cameraCapturer: VideoCapturer? = null
    private var screenCapturer: VideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null
    private var videoTrack: VideoTrack? = null
    private var audioTrack: AudioTrack? = null
    /**
     * Width, height and fps used to start the camera, as screen-share defaults, and to restart the
     * camera after sharing.
     */
    private var captureFormat = Triple(config.videoWidth, config.videoHeight, config.videoFps)
    private var encoderConfig: InteractiveVideoEncoderConfig? = null

    private var localVideoOn = true
    private var localAudioOn = true
    /**
     * The local audio track is enabled only while both localAudioOn and publishAudio are true.
     */
    private var publishAudio = true
    private var allVideoOn = true
    private var allAudioOn = true
    /**
     * Volatile because they are read per frame on capture and render threads while setters run
     * elsewhere.
     */
    @Volatile private var captureInterceptor: VideoFrameInterceptor? = null
    @Volatile private var renderInterceptor: ((VideoFrame, String?) -> Boolean)? = null

    fun start(localView: SurfaceViewRenderer) {
        WebRtcInitializer.ensureInitialized(appContext)
        val egl = EglBase.create().also { eglBase = it }
        this.localView = localView
        // An exception from init is ignored and start continues.
        try { localView.init(egl.eglBaseContext, null) } catch (_: Exception) {}
        val f = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, false, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory().also { factory = it }
        val source = f.createVideoSource(false).also { videoSource = it }
        val helper = SurfaceTextureHelper.create("CaptureThread", egl.eglBaseContext).also { textureHelper = it }
        // The lambda reads captureInterceptor on every frame, so an interceptor set later takes
        // effect without rebuilding capture.
        val observer = InterceptingCapturerObserver(source.capturerObserver) { captureInterceptor }
        capturerObserver = observer
        // With no camera, the error is reported and capturer stays null. The video track is still
        // created but gets no camera frames.
        cameraCapturer = createCameraCapturer()?.apply {
            initialize(helper, appContext, observer)
            startCapture(captureFormat.first, captureFormat.second, captureFormat.third)
        } ?: run { listener.onError("no camera available"); null }
        videoTrack = f.createVideoTrack("ARDAMSv0", source).apply { addSink(localView) }
        audioSource = f.createAudioSource(MediaConstraints())
        audioTrack = f.createAudioTrack("ARDAMSa0", audioSource)
        // Connecting is reported before connect so listeners see it before any signaling callback.
        setState(CallState.Connecting)
        signalingClient = InteractiveSignalingClient(config, signalingListener).also { it.connect() }
    }

    /**
     * closed is set first so second calls return at once and already-queued posts are skipped.
     * Teardown order: the leave message goes out before disconnect, and acks fail before peers
     * close. Capturers stop before their sources are disposed, and the factory is disposed before
     * the EGL context is released.
     */
    fun leave(reason: String) {
        if (closed) return
        closed = true
        signalingClient?.run { sendLeave(reason); disconnect() }
        signalingClient = null
        pendingAcks.values.forEach { it(IllegalStateException("call left")) }
        pendingAcks.clear()
        peers.values.forEach { closePeer(it) }
        peers.clear()
        scope.cancel()
        listOfNotNull(screenCapturer, cameraCapturer).forEach { it.stopCapture(); it.dispose() }
        screenCapturer = null
        cameraCapturer = null
        localView?.let { videoTrack?.removeSink(it); it.release() }
        videoTrack?.dispose()
        audioTrack?.dispose()
        audioSource?.dispose()
        videoSource?.dispose()
        screenHelper?.dispose()
        textureHelper?.dispose()
        factory?.dispose()
        eglBase?.release()
        factory = null
        eglBase = null
        setState(CallState.Idle)
    }

    fun destroy() = leave("destroy")

    /**
     * The control message goes out only while Connected. A change made earlier affects the local
     * track only and is not resent later.
     */
    fun setLocalVideoEnabled(enabled: Boolean) {
        localVideoOn = enabled
        videoTrack?.setEnabled(enabled)
        sendControl("video", enabled)
    }

    /**
     * For example, enabling while publishAudio is false sends audio=true but keeps the track
     * muted.
     */
    fun setLocalAudioEnabled(enabled: Boolean) {
        localAudioOn = enabled
        audioTrack?.setEnabled(localAudioOn && publishAudio)
        sendControl("audio", enabled)
    }

    /**
     * Changes only the local track. No control message is sent.
     */
    fun setPublishLocalAudio(enabled: Boolean) {
        publishAudio = enabled
        audioTrack?.setEnabled(localAudioOn && publishAudio)
    }

    /**
     * Unknown peer ids are ignored. The per-peer flag still needs the all-peers flag to be true.
     */
    fun setRemoteVideoEnabled(peerId: String, enabled: Boolean) {
        peers[peerId]?.let { it.videoEnabled = enabled; applyRemote(it) }
    }

    fun setRemoteAudioEnabled(peerId: String, enabled: Boolean) {
        peers[peerId]?.let { it.audioEnabled = enabled; applyRemote(it) }
    }

    /**
     * For example, after turning all video off, enabling one peer's video keeps that peer's track
     * disabled.
     */
    fun setAllRemoteVideoEnabled(enabled: Boolean) {
        allVideoOn = enabled
        peers.values.forEach { applyRemote(it) }
    }

    fun setAllRemoteAudioEnabled(enabled: Boolean) {
        allAudioOn = enabled
        peers.values.forEach { applyRemote(it) }
    }

    /**
     * Wraps the public interceptor in the capture observer's interface; null removes interception.
     */
    fun setCaptureVideoFrameInterceptor(interceptor: CaptureVideoFrameInterceptor?) {
        captureInterceptor = interceptor?.let { i ->
            object : VideoFrameInterceptor {
                override fun process(frame: VideoFrame): VideoFrame? = i.onCaptureVideoFrame(frame)
            }
        }
    }

    /** The interceptor returns true when it consumed the frame; null renders every frame. */
    fun setRenderVideoFrameInterceptor(interceptor: ((VideoFrame, String?) -> Boolean)?) {
        renderInterceptor = interceptor
    }

    /**
     * Unknown peers are ignored. The renderer is initialized on the call's EGL context, and an
     * init exception is ignored.
     */
    fun attachRemoteRenderer(peerId: String, renderer: SurfaceViewRenderer) {
        val h = peers[peerId] ?: return
        try { renderer.init(eglBase!!.eglBaseContext, null) } catch (_: Exception) {}
        h.renderer = renderer
        h.proxy.setTarget(renderer)
    }

    fun detachRemoteRenderer(peerId: String, renderer: SurfaceViewRenderer) {
        val h = peers[peerId] ?: return
        // Only the currently attached renderer is detached, so a stale detach cannot clear a newer
        // one.
        if (h.renderer !== renderer) return
        h.proxy.setTarget(null)
        h.renderer = null
        renderer.release()
    }

    /**
     * Returns true when already sharing and false before start, when there is no video source. The
     * camera stops and the screen capturer feeds the same observer, so peers keep the same track.
     * Missing width, height or fps fall back to captureFormat.
     */
    fun startScreenShare(resultCode: Int, data: Intent, width: Int?, height: Int?, fps: Int?): Boolean {
        if (screenCapturer != null) return true
        val source = videoSource ?: return false
        val sc = ScreenCapturerAndroid(data, object : MediaProjection.Callback() {
            // When the projection ends, sharing is stopped on the main looper and the local user
            // is reported as LOST.
            override fun onStop() = post {
                if (screenCapturer != null && stopScreenShare()) {
                    listener.onStreamStateChanged(config.selfUserId, RemoteState.LOST, 0, "screen_share_stopped")
                }
            }
        })
        val helper = SurfaceTextureHelper.create("ScreenCaptureThread", eglBase!!.eglBaseContext)
        cameraCapturer?.stopCapture()
        sc.initialize(helper, appContext, capturerObserver)
        sc.startCapture(width ?: captureFormat.first, height ?: captureFormat.second, fps ?: captureFormat.third)
        source.setIsScreencast(true)
        screenHelper = helper
        screenCapturer = sc
        return true
    }

    /**
     * Always returns true, and also when nothing is being shared. The camera restarts with the
     * current captureFormat.
     */
    fun stopScreenShare(): Boolean {
        val sc = screenCapturer ?: return true
        sc.stopCapture()
        sc.dispose()
        screenHelper?.dispose()
        screenCapturer = null
        screenHelper = null
        videoSource?.setIsScreencast(false)
        cameraCapturer?.startCapture(captureFormat.first, captureFormat.second, captureFormat.third)
        return true
    }

    /**
     * Requires Connected. A null sequence means the send failed; otherwise the callback waits in
     * pendingAcks for the ack or for leave.
     */
    fun sendMessage(message: String, toUserId: String?, callback: ((Throwable?) -> Unit)?) {
        val sig = signalingClient
        if (sig == null || state !is CallState.Connected) {
            callback?.invoke(IllegalStateException("signaling not connected"))
            return
        }
        val seq = sig.sendMessage(message, toUserId)
        if (seq == null) callback?.invoke(IllegalStateException("message not sent"))
        else if (callback != null) pendingAcks[seq] = callback
    }

    /**
     * Stores the token for peekCurrentToken, updates the signaling client's token and expiry, then
     * sends an auth message with it.
     */
    fun renewToken(newToken: String, expiresAtSec: Long?) {
        currentToken = newToken
        signalingClient?.updateAuthToken(newToken, expiresAtSec)
        signalingClient?.sendAuth(newToken)
    }

    fun peekCurrentToken(): String? = currentToken

    /**
     * The camera format changes only when the width, height and fps triple differs and no screen
     * share is active. During sharing it is only stored for the camera restart.
     */
    fun applyVideoEncoderConfig(config: InteractiveVideoEncoderConfig) {
        encoderConfig = config
        currentVideoCodec = config.codecType
        val format = Triple(config.width, config.height, config.fps)
        if (format != captureFormat) {
            captureFormat = format
            if (screenCapturer == null) cameraCapturer?.changeCaptureFormat(config.width, config.height, config.fps)
        }
        // Applies the bitrate and fps limits to every existing peer; createPeer applies them to
        // new peers.
        peers.values.forEach { applyEncodings(it.videoSender) }
    }

    fun setDefaultAudioRouteToSpeaker(enabled: Boolean) {
        (appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn = enabled
    }

    /**
     * Does nothing when no camera capturer exists or it is not a CameraVideoCapturer.
     */
    fun switchCamera() {
        (cameraCapturer as? CameraVideoCapturer)?.switchCamera(GroupSwitchCameraHandler(controller))
    }

    internal fun notifyError(message: String) = post { listener.onError(message) }

    /** Moves the payload types of [codec] to the front of the m=video line. */
    internal fun prioritizeVideoCodec(
        sdp: SessionDescription,
        codec: InteractiveVideoEncoderConfig.VideoCodecType,
    ): SessionDescription {
        val lines = sdp.description.split("\r\n").toMutableList()
        val m = lines.indexOfFirst { it.startsWith("m=video") }
        if (m < 0) return sdp
        val parts = lines[m].split(" ")
        val pts = parts.drop(3)
        // Payload types whose rtpmap names the codec, matched case-insensitively. For "m=video 9
        // UDP/TLS/RTP/SAVPF 96 97 98" with "a=rtpmap:98 H264/90000", preferred is [98].
        val preferred = pts.filter { pt -> lines.any { it.startsWith("a=rtpmap:$pt ${codec.name}/", ignoreCase = true) } }
        // Keeps the first three fields, giving "m=video 9 UDP/TLS/RTP/SAVPF 98 96 97". Only the
        // first m=video line changes.
        lines[m] = (parts.take(3) + preferred + (pts - preferred.toSet())).joinToString(" ")
        return SessionDescription(sdp.type, lines.joinToString("\r\n"))
    }

    /**
     * drainIce marks the remote description as set and adds queued candidates before the answer is
     * created.
     */
    internal fun createAnswer(peerId: String) {
        val h = peers[peerId] ?: return
        drainIce(h)
        h.peerConnection.createAnswer(CreateAnswerObserver(this, h), MediaConstraints())
    }

    /**
     * The same snapshot goes to both the remote and local stats callbacks. It is dropped once the
     * peer is gone.
     */
    internal fun handlePeerStats(peerId: String, report: RtcStatsCollector.RtcStatsSnapshot) = post {
        if (peers.containsKey(peerId)) {
            listener.onRemoteStats(peerId, report)
            listener.onLocalStats(report)
        }
    }

    /**
     * closed is checked when the task runs, not when it is queued.
     */
    private fun post(block: () -> Unit) {
        main.post { if (!closed) block() }
    }

    private fun setState(s: CallState) {
        state = s
        listener.onStateChanged(s)
    }

    /**
     * Sends a one-key object such as {"video":false}.
     */
    private fun sendControl(key: String, enabled: Boolean) {
        if (state is CallState.Connected) signalingClient?.sendControl(JSONObject().put(key, enabled))
    }

    private fun createCameraCapturer(): VideoCapturer? {
        val e = if (Camera2Enumerator.isSupported(appContext)) Camera2Enumerator(appContext) else Camera1Enumerator(true)
        val front = config.cameraFacing == CameraHelper.Facing.FRONT
        // Prefers the first device whose facing matches the config and otherwise takes the first
        // device. With no devices the result is null.
        val name = e.deviceNames.firstOrNull { e.isFrontFacing(it) == front } ?: e.deviceNames.firstOrNull()
        return name?.let { e.createCapturer(it, null) }
    }

    /**
     * Uses the ICE servers known right now, so only later peers get TURN servers received
     * afterwards. The holder is stored before stats start, and the listener is told last.
     */
    private fun createPeer(peerId: String): PeerHolder {
        val rtc = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        val pc = factory!!.createPeerConnection(rtc, peerObserver(peerId))!!
        val h = PeerHolder(peerId, pc, RtcStatsCollector(scope))
        h.videoSender = pc.addTrack(videoTrack)
        pc.addTrack(audioTrack)
        applyEncodings(h.videoSender)
        peers[peerId] = h
        h.collector.start({ h.peerConnection }, PeerStatsListener(this, h))
        listener.onRemoteParticipantJoined(peerId)
        return h
    }

    /**
     * Does not remove the holder from peers; callers do that.
     */
    private fun closePeer(h: PeerHolder) {
        h.collector.stop()
        h.proxy.setTarget(null)
        h.renderer?.release()
        h.peerConnection.dispose()
    }

    private fun applyRemote(h: PeerHolder) {
        h.remoteVideo?.setEnabled(h.videoEnabled && allVideoOn)
        h.remoteAudio?.setEnabled(h.audioEnabled && allAudioOn)
    }

    /**
     * Does nothing until an encoder config exists. Kbps is converted to bps, so 1200 becomes
     * 1,200,000.
     */
    private fun applyEncodings(sender: RtpSender?) {
        val cfg = encoderConfig ?: return
        val s = sender ?: return
        val params = s.parameters
        params.encodings.forEach {
            it.minBitrateBps = cfg.minBitrateKbps * 1000
            it.maxBitrateBps = cfg.maxBitrateKbps * 1000
            it.maxFramerate = cfg.fps
        }
        // MAINTAIN_QUALITY has no WebRTC counterpart, so it keeps the sender's preference.
        params.degradationPreference = RtpParameters.DegradationPreference.values()
            .firstOrNull { it.name == cfg.degradationPreference.name } ?: params.degradationPreference
        s.setParameters(params)
    }

    private fun drainIce(h: PeerHolder) {
        h.remoteSet = true
        h.pendingIce.forEach { h.peerConnection.addIceCandidate(it) }
        h.pendingIce.clear()
    }

    private fun peerObserver(peerId: String) = object : PeerConnection.Observer {
        // Runs on a WebRTC thread, so the drain is posted to the main looper.
        override fun onSignalingChange(s: PeerConnection.SignalingState?) {
            // The offerer reaches STABLE again once the remote answer is applied.
            if (s == PeerConnection.SignalingState.STABLE) post { peers[peerId]?.let { drainIce(it) } }
        }

        // Only CONNECTED, DISCONNECTED and FAILED are reported. Other states end the task without
        // a callback.
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState?) = post {
            val (remote, code) = when (s) {
                PeerConnection.IceConnectionState.CONNECTED -> RemoteState.CONNECTED to 0
                PeerConnection.IceConnectionState.DISCONNECTED ->
                    RemoteState.RECONNECTING to InteractiveRtcEngine.ConnectionReason.ICE_RETRYING
                PeerConnection.IceConnectionState.FAILED ->
                    RemoteState.LOST to InteractiveRtcEngine.ConnectionReason.ICE_FAILED
                else -> return@post
            }
            if (peers.containsKey(peerId)) listener.onStreamStateChanged(peerId, remote, code, s?.name)
        }

        // The candidate is serialized on the observer thread and sent on the main looper.
        override fun onIceCandidate(c: IceCandidate?) {
            if (c == null) return
            val json = JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex)
            post { signalingClient?.sendIceCandidate(peerId, json) }
        }

        // Arriving tracks get the current enable flags through applyRemote. Video frames reach the
        // proxy unless the render interceptor returns true.
        override fun onTrack(transceiver: RtpTransceiver?) {
            val track = transceiver?.receiver?.track()
            post {
                val h = peers[peerId] ?: return@post
                when (track) {
                    is VideoTrack -> {
                        h.remoteVideo = track
                        track.addSink { frame -> if (renderInterceptor?.invoke(frame, peerId) != true) h.proxy.onFrame(frame) }
                    }
                    is AudioTrack -> h.remoteAudio = track
                }
                applyRemote(h)
            }
        }

        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit
        override fun onAddStream(stream: MediaStream?) = Unit
        override fun onRemoveStream(stream: MediaStream?) = Unit
        override fun onDataChannel(channel: DataChannel?) = Unit
        override fun onRenegotiationNeeded() = Unit
    }

    private val signalingListener = object : InteractiveSignalingClient.Listener {
        override fun onSocketOpen() = Unit
        override fun onAuthOk(info: InteractiveSignalingClient.AuthOkPayload) = Unit

        // onLocalMediaReady fires only on the first join-ok, because mediaReady is never reset.
        // Offers go to every listed participant except self and existing peers.
        override fun onJoinOk(info: InteractiveSignalingClient.AuthOkPayload) = post {
            setState(CallState.Connected(info))
            if (!mediaReady) {
                mediaReady = true
                listener.onLocalMediaReady()
            }
            info.participants.map { it.userId }
                .filter { it != config.selfUserId && !peers.containsKey(it) }
                .forEach { id ->
                    val h = createPeer(id)
                    h.peerConnection.createOffer(CreateOfferObserver(this@InteractiveCallClient, h), MediaConstraints())
                }
        }

        // Missing TURN username or credential become empty strings. Empty URI lists leave the
        // servers unchanged.
        override fun onReady(role: String?, peerId: String?, turn: InteractiveSignalingClient.TurnCredentials?) = post {
            if (turn != null && turn.uris.isNotEmpty()) {
                iceServers = listOf(
                    PeerConnection.IceServer.builder(turn.uris)
                        .setUsername(turn.username ?: "")
                        .setPassword(turn.credential ?: "")
                        .createIceServer()
                )
            }
        }

        // Only creates the peer. The joining user sends the offer.
        override fun onJoin(from: String, payload: JSONObject) = post {
            if (from.isNotEmpty() && from != config.selfUserId && !peers.containsKey(from)) createPeer(from)
        }

        // An offer from an unknown user creates its peer. sdpType defaults to "offer".
        override fun onOffer(from: String, payload: JSONObject) = post {
            val h = peers[from] ?: createPeer(from)
            val type = SessionDescription.Type.fromCanonicalForm(payload.optString("sdpType", "offer"))
            h.peerConnection.setRemoteDescription(
                SetRemoteOfferObserver(this@InteractiveCallClient, from),
                SessionDescription(type, payload.optString("sdp"))
            )
        }

        // Answers from unknown users are ignored.
        override fun onAnswer(from: String, payload: JSONObject) = post {
            val type = SessionDescription.Type.fromCanonicalForm(payload.optString("sdpType", "answer"))
            peers[from]?.peerConnection?.setRemoteDescription(
                SetRemoteAnswerObserver(this@InteractiveCallClient),
                SessionDescription(type, payload.optString("sdp"))
            )
        }

        // Candidates from unknown users are dropped. Known peers queue them until the remote
        // description is set.
        override fun onIceCandidate(from: String, payload: JSONObject) = post {
            val h = peers[from] ?: return@post
            val c = IceCandidate(payload.optString("sdpMid"), payload.optInt("sdpMLineIndex"), payload.optString("candidate"))
            if (h.remoteSet) h.peerConnection.addIceCandidate(c) else h.pendingIce += c
        }

        // The listener hears about the departure, with code 0, while the holder is still in peers;
        // then the holder is removed and closed.
        override fun onLeave(from: String, payload: JSONObject) = post {
            val h = peers[from] ?: return@post
            h.collector.stop()
            listener.onRemoteParticipantLeft(from, 0)
            peers.remove(from)
            closePeer(h)
        }

        override fun onMessage(from: String, message: String) = post { listener.onMessage(from, message) }

        // Acks for unknown or already completed sequences are ignored.
        override fun onMessageAck(seq: Long, payload: JSONObject) = post { pendingAcks.remove(seq)?.invoke(null) }

        override fun onControl(from: String, payload: JSONObject) = post {
            if (payload.has("video")) listener.onRemoteVideoEnabled(from, payload.optBoolean("video"))
            if (payload.has("audio")) listener.onRemoteAudioEnabled(from, payload.optBoolean("audio"))
        }

        override fun onTokenWillExpire(secondsRemaining: Long, tokenExpiresAt: Long) =
            post { listener.onTokenWillExpire(secondsRemaining, tokenExpiresAt) }

        override fun onTokenExpired(tokenExpiresAt: Long) = post { listener.onTokenExpired(tokenExpiresAt) }

        override fun onSignalError(code: String, message: String) = post { listener.onError("$code: $message") }

        override fun onSocketClosed(code: Int, reason: String?) = post { lost() }

        // Matched on message prefixes: a reconnect timeout fails the call, a socket failure counts
        // as lost, and anything else is reported as an error.
        override fun onSocketError(message: String, throwable: Throwable?) = post {
            when {
                message.startsWith("Reconnect timeout") -> setState(CallState.Failed(message))
                message.startsWith("WebSocket failure") -> lost()
                else -> listener.onError(message)
            }
        }

        // Only a Connected call moves to Disconnecting; other states stay unchanged.
        private fun lost() {
            if (state is CallState.Connected) setState(CallState.Disconnecting)
        }
    }
}
