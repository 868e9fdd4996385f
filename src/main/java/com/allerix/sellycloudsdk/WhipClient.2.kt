package com.allerix.sellycloudsdk

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.CapturerObserver
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.Logging
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * WHIP (WebRTC-HTTP ingestion protocol) client for publishing a camera/microphone stream.
 */
@Suppress("DEPRECATION")
class WhipClient(
    context: Context,
    sharedEglContext: EglBase.Context? = null,
    localPreviewRenderer: SurfaceViewRenderer? = null
) {
    /**
     * Only the application context is kept, so an Activity passed in is not held by this client.
     */
    private val context: Context = context.applicationContext
    /**
     * A SupervisorJob keeps one failed publish coroutine from cancelling the scope, so later
     * launches still run.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val sharedEglContext: EglBase.Context? = sharedEglContext
    private val localPreviewRenderer: SurfaceViewRenderer? = localPreviewRenderer
    private var enableSimulcastForTest: Boolean = false

    /**
     * When set and non-blank, this URL replaces the one from buildFinalWhipUrl for the next
     * publish.
     */
    @Volatile private var overridePublishUrl: String? = null

    private var eglBase: EglBase? = null
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var videoCapturer: VideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var activeCapturerObserver: CapturerObserver? = null
    private var videoSender: RtpSender? = null
    private var audioSender: RtpSender? = null

    @Volatile private var audioEnabled: Boolean = true

    @Volatile private var captureVideoEnabled: Boolean = true

    @Volatile private var isCaptureRunning: Boolean = false

    @Volatile private var isPublishing: Boolean = false

    @Volatile private var userInitiatedStop: Boolean = false

    @Volatile private var lastWhipUrl: String = ""

    private val publishLock = Any()
    private val extraPreviewSinks: MutableSet<SurfaceViewRenderer> = mutableSetOf()
    /**
     * These stay 0 until a capture decision is applied; startCapture reads these fields, not the
     * requested config.
     */
    private var captureWidth: Int = 0
    private var captureHeight: Int = 0
    private var captureFps: Int = 0

    @Volatile private var isPreviewing: Boolean = false

    companion object {
        /**
         * This is process-wide, so PeerConnectionFactory.initialize runs at most once per process
         * once it has succeeded.
         */
        private var isWebRtcInitialized = false
    }

    fun publish() {
        // The check and the set happen under one lock, so two racing calls cannot both start a
        // session. The loser reports Failed and leaves the running session alone.
        synchronized(publishLock) {
            if (isPublishing) {
                Log.w("WhipClient", "Already publishing")
                dispatchState(LiveState.Failed, "已在推流中", mapOf("protocol" to "whip"))
                return
            }
            isPublishing = true
            // Clear this only after isPublishing is claimed, so a stop from an earlier session
            // does not carry over.
            userInitiatedStop = false
        }
        // Each failure path below ends the same way: report Failed on Main, call cleanup, then
        // clear isPublishing so publish can be called again.
        coroutineScope.launch(Dispatchers.IO) {
            try {
                dispatchState(LiveState.Idle, extras = mapOf("protocol" to "whip"))
                val targetUrl = overridePublishUrl?.takeIf { it.isNotBlank() } ?: buildFinalWhipUrl()
                if (targetUrl.isEmpty()) {
                    Log.e("WhipClient", "WHIP target url is empty")
                    withContext(Dispatchers.Main) {
                        dispatchState(LiveState.Failed, "WHIP target url is empty", mapOf("protocol" to "whip"))
                    }
                    cleanup()
                    isPublishing = false
                    return@launch
                }
                dispatchState(LiveState.Connecting, "创建WebRTC会话", mapOf("protocol" to "whip", "url" to targetUrl))
                lastWhipUrl = targetUrl
                Log.d("WhipClient", "WHIP target url: $targetUrl")

                try {
                    // Listing formats is for logging only. An error here is logged and publishing
                    // goes on.
                    val formats = listCameraFormats()
                    formats.forEach { (cam, list) ->
                        Log.d("WhipClient", "Camera=$cam supported formats (${list.size}):")
                        list.forEach { f ->
                            val fpsMax = f.framerate.max / 1000
                            val fpsMin = f.framerate.min / 1000
                            Log.d("WhipClient", "  ${f.width}x${f.height} @$fpsMin-${fpsMax}fps")
                        }
                    }
                } catch (e: Exception) {
                    Log.w("WhipClient", "Failed to list camera formats: ${e.message}")
                }

                dispatchState(LiveState.Connecting, "创建WebRTC会话", mapOf("protocol" to "whip", "url" to targetUrl))
                Log.d("WhipClient", "Starting WHIP publish to: $targetUrl, cfg=$config")

                if (!isWebRtcInitialized) {
                    Logging.enableLogToDebugOutput(Logging.Severity.LS_ERROR)
                    try {
                        PeerConnectionFactory.initialize(
                            PeerConnectionFactory.InitializationOptions.builder(context)
                                .setEnableInternalTracer(false)
                                .setFieldTrials("WebRTC-H264HighProfile/Enabled/")
                                .createInitializationOptions()
                        )
                        // The flag is set only after initialize succeeds, so a failed attempt is
                        // retried on the next publish.
                        isWebRtcInitialized = true
                        Log.d("WhipClient", "WebRTC initialized successfully")
                    } catch (e: Exception) {
                        Log.e("WhipClient", "Failed to initialize WebRTC", e)
                        withContext(Dispatchers.Main) {
                            dispatchState(LiveState.Failed, e.message, mapOf("protocol" to "whip"))
                        }
                        cleanup()
                        isPublishing = false
                        return@launch
                    }
                }
                // The EGL base and factory are created lazily and reused by later publishes. A
                // shared EGL context lets frames be used by the caller's GL context.
                if (eglBase == null) {
                    eglBase = if (sharedEglContext != null) EglBase.create(sharedEglContext) else EglBase.create()
                }
                if (peerConnectionFactory == null) {
                    val eglCtx = eglBase!!.eglBaseContext
                    peerConnectionFactory = PeerConnectionFactory.builder()
                        .setOptions(PeerConnectionFactory.Options())
                        .setVideoEncoderFactory(createVideoEncoderFactory(eglCtx))
                        .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglCtx))
                        .createPeerConnectionFactory()
                }

                // 预览中已有 Capturer 时直接复用，否则新建
                val capturer = if (videoCapturer != null && isPreviewing) {
                    Log.d("WhipClient", "Reusing existing videoCapturer from preview")
                    videoCapturer
                } else {
                    createVideoCapturer(cameraEventsHandler()).also { created -> videoCapturer = created }
                }
                // A null capturer ends the publish here, before any source or track is built.
                val vc = capturer ?: run {
                    val ex = IllegalStateException("Failed to create video capturer")
                    Log.e("WhipClient", ex.message ?: "Failed to create video capturer")
                    withContext(Dispatchers.Main) {
                        dispatchState(LiveState.Failed, ex.message, mapOf("protocol" to "whip"))
                    }
                    cleanup()
                    isPublishing = false
                    return@launch
                }

                // While previewing, the video source, texture helper and track already exist, so
                // only audio and the peer connection are built below.
                if (!isPreviewing) {
                    videoSource = peerConnectionFactory!!.createVideoSource(vc.isScreencast)
                    surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase!!.eglBaseContext)
                    videoSource?.let { source ->
                        surfaceTextureHelper?.let { sth ->
                            val wrappedObserver = createCapturerObserver(source.capturerObserver)
                            activeCapturerObserver = wrappedObserver
                            vc.initialize(sth, context, wrappedObserver)

                            val decision = resolveCaptureDecision(config.width, config.height, config.fps)
                            Log.d(
                                "WhipClient",
                                "Capture decision(publish/${decision.reason}): req=${config.width}x${config.height}@${config.fps} -> ${decision.width}x${decision.height}@${decision.fps}"
                            )

                            // The format must be updated before startCapture, which uses the
                            // stored captureWidth, captureHeight and captureFps.
                            updateCaptureFormatIfNeeded(decision.width, decision.height, decision.fps, "publish/${decision.reason}")
                            updateOutputFormat("publish/${decision.reason}")
                            // With video capture off, the capturer is initialized but not started,
                            // and isCaptureRunning stays false.
                            if (captureVideoEnabled) {
                                vc.startCapture(captureWidth, captureHeight, captureFps)
                                isCaptureRunning = true
                                scheduleFirstFrameWatchdog("publish")
                                restoreBeautyIfPossible()
                            } else {
                                isCaptureRunning = false
                            }
                        }
                    }

                    // 创建 Track 并挂到本地渲染与额外渲染视图
                    videoTrack = peerConnectionFactory!!.createVideoTrack("ARDAMSv0", videoSource)
                    // A renderer that fails to attach is skipped, so a preview problem never
                    // aborts the publish.
                    try { localPreviewRenderer?.let { videoTrack?.addSink(it) } } catch (_: Exception) {}
                    try {
                        if (extraPreviewSinks.isNotEmpty()) {
                            extraPreviewSinks.forEach { sink ->
                                try { videoTrack?.addSink(sink) } catch (_: Exception) {}
                            }
                        }
                    } catch (_: Exception) {}
                }

                // Each audio processing key is added only when its flag is on. Otherwise the
                // source keeps its default.
                audioSource = peerConnectionFactory!!.createAudioSource(MediaConstraints().apply {
                    if (config.enableAudioEchoCancellation) {
                        mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
                    }
                    if (config.enableAudioAutoGainControl) {
                        mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
                    }
                    if (config.enableAudioHighPassFilter) {
                        mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
                    }
                    if (config.enableAudioNoiseSuppression) {
                        mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
                    }
                })
                audioTrack = peerConnectionFactory!!.createAudioTrack("ARDAMSa0", audioSource)
                // Applies a mute set before publish began.
                audioTrack?.setEnabled(audioEnabled)

                // The ICE server list is empty, so no STUN or TURN servers are configured. Unified
                // Plan is needed for addTransceiver with per-layer encodings.
                val rtcConfig = PeerConnection.RTCConfiguration(emptyList()).apply {
                    sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                    enableCpuOveruseDetection = false
                    continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
                    tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
                    bundlePolicy = PeerConnection.BundlePolicy.BALANCED
                }
                peerConnection = peerConnectionFactory!!.createPeerConnection(rtcConfig, object : PeerConnection.Observer {
                    override fun onSignalingChange(state: PeerConnection.SignalingState?) {}

                    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                        Log.d("WhipClient", "ICE connection state: $state")
                    }

                    override fun onIceConnectionReceivingChange(receiving: Boolean) {}

                    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}

                    override fun onIceCandidate(candidate: IceCandidate?) {}

                    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}

                    override fun onAddStream(stream: MediaStream?) {}

                    override fun onRemoveStream(stream: MediaStream?) {}

                    override fun onDataChannel(channel: DataChannel?) {}

                    override fun onRenegotiationNeeded() {}
                })
                // createPeerConnection can return null; that is treated like the other setup
                // failures.
                val pc = peerConnection ?: run {
                    val ex = IllegalStateException("Failed to create peer connection")
                    Log.e("WhipClient", ex.message ?: "Failed to create peer connection")
                    withContext(Dispatchers.Main) {
                        dispatchState(LiveState.Failed, ex.message, mapOf("protocol" to "whip"))
                    }
                    cleanup()
                    isPublishing = false
                    return@launch
                }

                Log.d("WhipClient", "Adding tracks to PeerConnection - videoTrack: $videoTrack, audioTrack: $audioTrack")
                // Simulcast is used only when the test flag is on and at least one encoding is
                // built. Otherwise the video track goes through plain addTrack.
                val simulcastEncodings = if (enableSimulcastForTest) buildSimulcastEncodings(config) else emptyList()
                val usingSimulcast = simulcastEncodings.isNotEmpty()
                // The simulcast path adds a send-only transceiver under stream id "ARDAMSv0" and
                // uses its sender.
                val videoSender = if (videoTrack != null && usingSimulcast) {
                    Log.d("WhipClient", "Adding video track with simulcast encodings: ${simulcastEncodings.size}")
                    val transceiver = pc.addTransceiver(
                        videoTrack,
                        RtpTransceiver.RtpTransceiverInit(
                            RtpTransceiver.RtpTransceiverDirection.SEND_ONLY,
                            listOf("ARDAMSv0"),
                            simulcastEncodings
                        )
                    )
                    transceiver?.sender
                } else {
                    pc.addTrack(videoTrack)
                }
                val audioSender = pc.addTrack(audioTrack)
                // The senders are stored before the apply calls below, which read these fields.
                this@WhipClient.videoSender = videoSender
                this@WhipClient.audioSender = audioSender
                Log.d("WhipClient", "Tracks added - videoSender: $videoSender, audioSender: $audioSender")
                videoTrack?.let { track ->
                    Log.d("WhipClient", "Video track state - id: ${track.id()}, enabled: ${track.enabled()}, kind: ${track.kind()}")
                }
                applyVideoSenderState()
                applyAudioSenderState()
                applyPreviewTransform()
                // Encoding parameters are set on the sender before createOffer runs.
                if (usingSimulcast) {
                    applySimulcastSenderParameters(videoSender, simulcastEncodings)
                } else {
                    try {
                        if (videoSender != null) {
                            configureSingleEncoding(videoSender, config)
                        } else {
                            Log.e("WhipClient", "videoSender is null, cannot configure encoding parameters!")
                        }
                    } catch (e: Exception) {
                        Log.w("WhipClient", "Set encoding params failed", e)
                    }
                }
                // On success the same observer is passed to setLocalDescription, so its
                // onSetSuccess and onSetFailure also cover that step. A null description is
                // ignored with no state change.
                pc.createOffer(object : SdpObserver {
                    override fun onCreateSuccess(desc: SessionDescription?) {
                        if (desc == null) return
                        pc.setLocalDescription(this, desc)
                    }

                    override fun onSetSuccess() {
                        Log.d("WhipClient", "Local description set for $targetUrl")
                    }

                    // These callbacks report Failed but do not call cleanup or clear isPublishing.
                    override fun onCreateFailure(error: String?) {
                        dispatchState(LiveState.Failed, error, mapOf("protocol" to "whip", "url" to targetUrl))
                    }

                    override fun onSetFailure(error: String?) {
                        dispatchState(LiveState.Failed, error, mapOf("protocol" to "whip", "url" to targetUrl))
                    }
                }, MediaConstraints())
            } catch (e: Exception) {
                Log.e("WhipClient", "Error in publish", e)
                withContext(Dispatchers.Main) {
                    dispatchState(LiveState.Failed, e.message, mapOf("protocol" to "whip"))
                }
                cleanup()
                isPublishing = false
            }
        }
    }

}
