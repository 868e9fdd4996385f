package com.allerix.sellycloudsdk

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.projection.MediaProjection
import android.os.SystemClock
import android.util.Log
import com.allerix.sellycloudsdk.stats.RtcStatsCollector
import com.pedro.encoder.input.video.CameraHelper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerationAndroid
import org.webrtc.CameraEnumerationAndroid.CaptureFormat
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.HardwareVideoEncoderFactory
import org.webrtc.Logging
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RendererCommon
import org.webrtc.RtpParameters
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SessionDescription
import org.webrtc.SimulcastVideoEncoderFactory
import org.webrtc.SoftwareVideoEncoderFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoEncoderFactory
import org.webrtc.VideoFrame
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * WebRTC 推流核心客户端。
 *
 * 基于 WebRTC 实现，通过 WHIP（WebRTC-HTTP Ingestion Protocol）
 * 协议将音视频流推送到服务器。
 */
@Suppress("DEPRECATION")
class WhipClient(
    private val context: Context,
    internal val coroutineScope: CoroutineScope,
    private val localPreviewRenderer: SurfaceViewRenderer? = null,
    private val sharedEglContext: EglBase.Context? = null,
    private val streamConfig: StreamConfig
) {

    /**
     * isWebRtcInitialized lives in the companion, so it is shared by every instance in the process
     * and PeerConnectionFactory.initialize runs at most once, from whichever of publish or
     * startPreview gets there first. The track ids are fixed strings, and the video id is also
     * used as the stream id of the simulcast transceiver. Each audio constraint key is added to
     * the source's mandatory list with the value "true" only when the matching config flag is set.
     */
    companion object {
        private const val TAG = "WhipClient"
        private var isWebRtcInitialized = false
        private const val AUDIO_TRACK_ID = "ARDAMSa0"
        private const val VIDEO_TRACK_ID = "ARDAMSv0"
        private const val AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation"
        private const val AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl"
        private const val AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter"
        private const val AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression"
    }

    /**
     * 用于测试：手动启用 Simulcast。
     */
    private var enableSimulcastForTest: Boolean = false

    // 直播地址覆盖
    @Volatile
    private var overridePublishUrl: String? = null

    // ========== 内部状态（WHIP 推流直接由 WhipClient 管理） ==========

    // 统计与监听
    private var statsCollector: RtcStatsCollector? = null
    /**
     * Receives every state that dispatchState emits; while it is null, states are only logged.
     */
    private var liveStateListener: LiveStateListener? = null

    // WebRTC 核心对象
    internal var eglBase: EglBase? = null
    /**
     * Built lazily by publish or startPreview with the encoder factory from
     * createVideoEncoderFactory, and released only in cleanup, so stopPublishingKeepPreview leaves
     * it in place for the next publish.
     */
    private var peerConnectionFactory: PeerConnectionFactory? = null
    /**
     * Created anew by each publish with a PeerStateObserver; the stats collector reads it through
     * a lambda on every poll, and both stop paths close, dispose and null it.
     */
    internal var peerConnection: PeerConnection? = null
    /**
     * Holds whichever capturer currently feeds videoSource: a camera, the screen or a bitmap.
     * switchVideoCapturer, setBitmapAsVideoSource, restoreCameraVideoSource and
     * restartCameraCapture replace it.
     */
    private var videoCapturer: VideoCapturer? = null
    /**
     * A single source is kept across capturer swaps, and each new capturer is initialised with
     * this source's observer, so the video track and its sender stay the same when the input
     * changes.
     */
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    /**
     * The audio source and track are made only by publish, never by preview, and both stop paths
     * dispose them.
     */
    internal var audioSource: AudioSource? = null
    internal var audioTrack: AudioTrack? = null
    /**
     * One helper is shared by every capturer that gets initialised; startScreenCapture disposes it
     * and creates a new one.
     */
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    /**
     * The wrapping observer handed to the most recently initialised capturer. restartCameraCapture
     * passes it to a recreated camera so that frame interception carries on without rebuilding the
     * chain.
     */
    private var activeCapturerObserver: CapturerObserver? = null
    /**
     * Set after publish adds the tracks and null both before publishing and after cleanup.
     * applyVideoSenderState and applyAudioSenderState flip the active flag of their encodings.
     */
    private var videoSender: RtpSender? = null
    private var audioSender: RtpSender? = null

    // 发送与采集控制标志
    @Volatile
    private var audioEnabled: Boolean = true
    /**
     * Video is live only when captureVideoEnabled and sendVideoEnabled are both true; cleanup
     * resets both to true, together with sendAudioEnabled.
     */
    @Volatile
    private var captureVideoEnabled: Boolean = true  // 是否采集视频帧
    @Volatile
    private var sendVideoEnabled: Boolean = true     // 是否发送视频到服务器
    @Volatile
    private var sendAudioEnabled: Boolean = true     // 是否发送音频到服务器
    /**
     * True between a startCapture and a matching stopCapture on the current capturer. It keeps
     * setVideoCaptureEnabled from starting or stopping twice, gates changeCaptureFormat, and lets
     * the watchdog give up once capture has stopped.
     */
    @Volatile
    private var isCaptureRunning: Boolean = false
    /**
     * Set under publishLock by publish. It is cleared by each failure branch there, by sendSdp on
     * a response other than 200/201 or on an exception, and by both stop paths; the ICE restart
     * loop runs only while it is true.
     */
    @Volatile
    internal var isPublishing: Boolean = false
    /**
     * Set by both stop paths and cleared by publish. startIceRestartLoop refuses to start and a
     * running loop exits while it is true, which tells a deliberate stop apart from a dropped
     * connection.
     */
    @Volatile
    internal var userInitiatedStop: Boolean = false

    /**
     * Holds the url of the current session once a non-empty target has been chosen; both stop
     * paths reset it to an empty string.
     */
    @Volatile
    private var lastWhipUrl: String = ""

    /**
     * Guards only the check-and-set of isPublishing in publish; the other writes to isPublishing
     * happen outside this lock.
     */
    private val publishLock = Any()

    // 预览与镜像
    @Volatile
    private var videoFrameInterceptor: VideoFrameInterceptor? = null
    /**
     * Renderers registered with addPreviewSink. They are attached to each video track that publish
     * or startPreview creates and detached before the track is disposed. cleanup empties the set,
     * so after a full stop the sinks have to be added again.
     */
    private val extraPreviewSinks = mutableSetOf<SurfaceViewRenderer>()
    /**
     * The horizontal flags feed the mirror decision in applyPreviewTransform, and the vertical
     * ones only produce a warning log; none of the four changes the frames that are sent.
     */
    private var isPreviewHFlip = false
    private var isPreviewVFlip = false
    private var isStreamHFlip = false
    private var isStreamVFlip = false
    /**
     * Starts from the configured orientation; setStreamOrientation keeps this field and
     * streamConfig.orientation in step.
     */
    private var streamOrientation: StreamOrientation = streamConfig.orientation
    /**
     * Degrees added to each frame's rotation in resolveFrameRotation.
     * updateStreamRotationForOrientation always sets it to 0.
     */
    private var streamRotation: Int = 0

    // 帧旋转估算
    @Volatile
    private var baseFrameRotation: Int? = null
    /**
     * The format the current capturer was last started or changed with. Every startCapture call
     * here reads these three fields, so they must be set before a switch or restart. They stay 0
     * until the first capture decision, and startScreenCapture without overrides copies them
     * unchanged.
     */
    private var captureWidth: Int = 0
    private var captureHeight: Int = 0
    private var captureFps: Int = 0

    // 输出分辨率与帧率
    private var outputWidth: Int = 0
    /**
     * outputWidth, outputHeight and outputFps mirror the last call to
     * videoSource.adaptOutputFormat; evenSize keeps both sides even and at least 2.
     */
    private var outputHeight: Int = 0
    private var outputFps: Int = 0

    // Bitmap 捕获器状态（用 BitmapVideoCapturer 替换相机采集）
    private var bitmapCapturer: BitmapVideoCapturer? = null
    /**
     * Kept so that stopScreenCapture can stop and dispose the screen capturer once the camera is
     * feeding the source again.
     */
    private var screenCapturer: VideoCapturer? = null

    /**
     * Capture width, height and fps from before the first bitmap switch. It is written only while
     * null, so repeated bitmap calls keep the camera's values, and restoreCameraVideoSource puts
     * them back and clears it.
     */
    private var savedCaptureStateWhileBitmap: CaptureState? = null
    /**
     * A camera capturer that is stopped but not disposed while a screen or bitmap source is
     * active. A restore reuses it instead of creating a new capturer, and it is cleared after a
     * successful restore.
     */
    private var previousCameraCapturer: VideoCapturer? = null

    /**
     * One saved slot exists for each substitute source, so leaving a screen capture and leaving a
     * bitmap source each restore their own interceptor.
     */
    private var savedInterceptorWhileBitmap: VideoFrameInterceptor? = null
    private var savedInterceptorWhileScreen: VideoFrameInterceptor? = null
    /**
     * Set only after switchVideoCapturer succeeds for a screen capturer. It makes
     * startScreenCapture and stopScreenCapture return early and turns mirroring off in
     * applyPreviewTransform.
     */
    private var isScreenCapturerActive = false

    // 美颜相机模式：缓存拦截器用于切换时恢复
    private var cachedBeautyInterceptor: VideoFrameInterceptor? = null
    private var cachedBeautyEnabled = false

    /**
     * Device name of the camera last opened by createVideoCapturer or switchCamera.
     * applyPreviewTransform uses it to tell a front camera, and switchCamera does nothing while it
     * is null; enableCamera1Fallback and cleanup clear it.
     */
    private var currentCameraName: String? = null
    /**
     * Cached enumerator; ensureCameraEnumerator replaces it whenever its type no longer matches
     * the Camera1/Camera2 choice.
     */
    private var cameraEnumerator: CameraEnumerator? = null
    /**
     * Once set by enableCamera1Fallback, nothing in this class clears it, so Camera1 stays in use
     * for the rest of this object's life.
     */
    private var forceCamera1Fallback = false
    /**
     * SystemClock.elapsedRealtime() of the latest Camera2 error, or 0 if none has been recorded
     * yet.
     */
    private var lastCamera2ErrorAtMs: Long = 0L
    @Volatile private var firstFrameReceived = false
    /**
     * A generation counter. Each schedule or cancel increments it, so a watchdog that is still
     * sleeping finds a different value when it wakes and exits.
     */
    @Volatile private var firstFrameWatchdogId = 0
    private val firstFrameTimeoutMs = 3000L
    /**
     * A disconnect that comes within this many milliseconds after a recorded Camera2 error
     * triggers the Camera1 fallback.
     */
    private val camera2FallbackWindowMs = 3000L

    // 预览状态
    @Volatile
    private var isPreviewing = false
    /**
     * Claimed with compareAndSet in startPreview, so concurrent calls launch a single setup
     * coroutine; that coroutine releases it in its finally block.
     */
    private val previewStarting = AtomicBoolean(false)

    // ICE 重连
    private var iceRestartJob: Job? = null
    /**
     * Zero, or any negative value, lets the ICE restart loop run with no deadline. cleanup resets
     * it to 0, so after stop() or a failed publish it has to be set again.
     */
    private var idleTimeoutMs: Long = 0L
    private val iceRetryIntervalMs = 3000L

    /**
     * Sets streamRotation once so it holds a value before the first frame is resolved.
     */
    init {
        updateStreamRotationForOrientation()
    }

    /**
     * 根据流配置生成 WHIP 配置
     */
    internal val config: WhipConfig
        get() = WhipConfig(streamConfig)

    /**
     * 设置流状态监听
     *
     * @param listener 状态监听器实例
     */
    fun setLiveStateListener(listener: LiveStateListener?) {
        liveStateListener = listener
    }

    /**
     * 启用或禁用音频发送
     */
    fun setAudioEnabled(enable: Boolean) {
        // Goes through setAudioSendingEnabled, which writes both audioEnabled and
        // sendAudioEnabled.
        setAudioSendingEnabled(enable)
    }

    /**
     * 设置空闲超时（毫秒），null 表示 0
     */
    fun setIdleTimeoutMs(timeoutMs: Long?) {
        // Example: null becomes 0 and so does not arm a deadline; 20000 makes the next ICE restart
        // loop give up after about 20 seconds.
        idleTimeoutMs = timeoutMs ?: 0L
    }

    /**
     * Builds a new handler on each call. Errors and freezes record a possible Camera2 failure
     * before a restart is scheduled on IO, a disconnect first checks the fallback window, and the
     * first frame sets the flag that the watchdog reads.
     */
    private fun cameraEventsHandler(): CameraVideoCapturer.CameraEventsHandler =
        object : CameraVideoCapturer.CameraEventsHandler {
            override fun onCameraError(errorDescription: String?) {
                Log.e(TAG, "Camera error: $errorDescription")
                markCamera2Error(errorDescription)
                // The error is recorded before the restart is scheduled, so a fallback that was
                // just enabled makes restartCameraCapture recreate the capturer through Camera1
                // rather than restart the old one.
                scheduleCameraRestart("error:${errorDescription ?: "unknown"}")
            }

            override fun onCameraDisconnected() {
                Log.w(TAG, "Camera disconnected")
                // The window check runs before the restart for the same reason: a fallback
                // switched on here decides how the camera is recreated.
                maybeFallbackToCamera1AfterDisconnect()
                scheduleCameraRestart("disconnected")
            }

            override fun onCameraFreezed(errorDescription: String?) {
                Log.w(TAG, "Camera freezed: $errorDescription")
                markCamera2Error(errorDescription)
                scheduleCameraRestart("freezed")
            }

            override fun onCameraOpening(cameraName: String?) {
                // no-op
            }

            override fun onFirstFrameAvailable() {
                firstFrameReceived = true
            }

            override fun onCameraClosed() {
                // no-op
            }
        }

    /**
     * Any exception the listener throws is caught and logged, so a faulty listener cannot abort
     * the publish, ICE restart or stats coroutines that call this.
     */
    internal fun dispatchState(state: LiveState, detail: String? = null, extras: Map<String, Any?>? = null) {
        try {
            Log.d(TAG, "WHIP State: $state, detail: $detail, extras=$extras")
            liveStateListener?.onLiveStateChanged(state, detail, extras)
        } catch (e: Exception) {
            Log.w(TAG, "LiveStateListener dispatch error: ${e.message}")
        }
    }

    /**
     * Returns at once; the restart, with its stop, start or recreate steps, runs later on an IO
     * coroutine.
     */
    private fun scheduleCameraRestart(reason: String) {
        coroutineScope.launch(Dispatchers.IO) {
            restartCameraCapture(reason)
        }
    }

    /**
     * Exactly the negation of isCamera2Active: forcing the fallback, preferring Camera1 in config,
     * or a device without Camera2 support each picks Camera1.
     */
    private fun shouldUseCamera1(): Boolean {
        return forceCamera1Fallback || config.preferCamera1 || !Camera2Enumerator.isSupported(context)
    }

    private fun isCamera2Active(): Boolean {
        return !forceCamera1Fallback && !config.preferCamera1 && Camera2Enumerator.isSupported(context)
    }

    /**
     * Matches substrings of the lowercased message, so a null or empty message never triggers the
     * fallback. Example: "Camera access denied" becomes "camera access denied", which contains
     * "camera access" and so returns true.
     */
    private fun shouldFallbackToCamera1(errorDescription: String?): Boolean {
        val msg = errorDescription?.lowercase(Locale.ROOT).orEmpty()
        if (msg.isEmpty()) return false
        return msg.contains("function not implemented") ||
            msg.contains("camera_error") ||
            msg.contains("camera access") ||
            msg.contains("error clearing streaming request") ||
            msg.contains("cancelrequest") ||
            msg.contains("cancel request") ||
            msg.contains("createdefaultrequest")
    }

    /**
     * The timestamp is recorded for any Camera2 error, even one whose message does not match, so a
     * disconnect that follows soon after can still trigger the fallback through the time window.
     */
    private fun markCamera2Error(errorDescription: String?) {
        if (!isCamera2Active() || forceCamera1Fallback) return
        lastCamera2ErrorAtMs = SystemClock.elapsedRealtime()
        if (shouldFallbackToCamera1(errorDescription)) {
            enableCamera1Fallback("camera2_error:${errorDescription ?: "unknown"}")
        }
    }

    /**
     * Example: an error recorded at 10000 ms and a disconnect at 12500 ms gives 2500, inside
     * 0..3000, so Camera1 is forced; a disconnect at 13500 ms gives 3500 and changes nothing. With
     * no error ever recorded, elapsed equals the device uptime.
     */
    private fun maybeFallbackToCamera1AfterDisconnect() {
        if (!isCamera2Active() || forceCamera1Fallback) return
        val now = SystemClock.elapsedRealtime()
        val elapsed = now - lastCamera2ErrorAtMs
        if (elapsed in 0..camera2FallbackWindowMs) {
            enableCamera1Fallback("disconnect_after_error")
        }
    }

    /**
     * Does nothing after the first call. Clearing the enumerator and the camera name makes the
     * next ensureCameraEnumerator build a Camera1Enumerator and makes createVideoCapturer pick a
     * device again.
     */
    private fun enableCamera1Fallback(reason: String) {
        if (forceCamera1Fallback) return
        forceCamera1Fallback = true
        cameraEnumerator = null
        currentCameraName = null
        Log.w(TAG, "Camera2 fallback to Camera1: $reason")
    }

    /**
     * Armed only for a Camera2 camera capturer. Example: a schedule takes id 5, and a restart
     * before the timeout takes id 6; when the first coroutine wakes it sees 6, not 5, and exits,
     * so only the newest watchdog can force the fallback.
     */
    private fun scheduleFirstFrameWatchdog(reason: String) {
        if (!isCamera2Active() || forceCamera1Fallback) return
        if (videoCapturer !is CameraVideoCapturer) return
        firstFrameReceived = false
        val watchdogId = ++firstFrameWatchdogId
        coroutineScope.launch(Dispatchers.IO) {
            delay(firstFrameTimeoutMs)
            if (watchdogId != firstFrameWatchdogId) return@launch
            if (firstFrameReceived) return@launch
            // Checked again after the delay, because during the wait capture may have stopped or
            // Camera1 may already have been forced by an error callback.
            if (!isCamera2Active() || forceCamera1Fallback || !isCaptureRunning) return@launch
            Log.w(TAG, "No first frame within ${firstFrameTimeoutMs}ms, fallback to Camera1")
            enableCamera1Fallback("no_first_frame:$reason")
            scheduleCameraRestart("no_first_frame")
        }
    }

    /**
     * Marking the frame as received and bumping the id both make any pending watchdog exit without
     * acting.
     */
    private fun cancelFirstFrameWatchdog() {
        firstFrameReceived = true
        firstFrameWatchdogId++
    }


    fun publish() {
        // The check and the set happen under one lock, so two racing calls cannot both start a
        // session. The loser only logs and leaves the running session alone.
        synchronized(publishLock) {
            if (isPublishing) {
                Log.w(TAG, "Already publishing")
                return
            }
            isPublishing = true
            userInitiatedStop = false
        }
        // The setup runs on an IO coroutine and publish returns at once; the outcome reaches the
        // caller only through the listener and the notify helpers, which run on the main
        // dispatcher.
        coroutineScope.launch(Dispatchers.IO) {
            try {
                dispatchState(LiveState.Idle, extras = mapOf("protocol" to "whip"))
                // A non-blank url from publishWithUrl is used once and then cleared; a blank one
                // falls through to buildFinalWhipUrl.
                val targetUrl = overridePublishUrl?.takeIf { it.isNotBlank() } ?: buildFinalWhipUrl()
                overridePublishUrl = null
                // The target is empty only when no proxy address resolves and config.host is
                // blank.
                if (targetUrl.isEmpty()) {
                    Log.e(TAG, "WHIP target url is empty")
                    withContext(Dispatchers.Main) {
                        EmptyUrlFailure(this@WhipClient).report()
                    }
                    // Every failure branch in this coroutine calls cleanup and then clears
                    // isPublishing, which also tears down any preview that was running.
                    cleanup()
                    isPublishing = false
                    return@launch
                }
                dispatchState(LiveState.Connecting, "创建WebRTC会话", mapOf("protocol" to "whip", "url" to targetUrl))
                lastWhipUrl = targetUrl
                Log.d(TAG, "WHIP target url: $targetUrl")

                try {
                    // The format listing is only logged, and its errors are caught, so a failure
                    // to enumerate never blocks publishing.
                    val formats = listCameraFormats()
                    formats.forEach { (cam, list) ->
                        Log.d(TAG, "Camera=$cam supported formats (${list.size}):")
                        list.forEach { f ->
                            val fpsMax = f.framerate.max / 1000
                            val fpsMin = f.framerate.min / 1000
                            Log.d(TAG, "  ${f.width}x${f.height} @$fpsMin-${fpsMax}fps")
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to list camera formats: ${e.message}")
                }

                dispatchState(LiveState.Connecting, "创建WebRTC会话", mapOf("protocol" to "whip", "url" to targetUrl))
                Log.d(TAG, "Starting WHIP publish to: $targetUrl, cfg=$config")

                // Initialisation happens at most once per process; a failure is reported on the
                // main thread and ends this publish.
                if (!isWebRtcInitialized) {
                    Logging.enableLogToDebugOutput(Logging.Severity.LS_ERROR)
                    try {
                        PeerConnectionFactory.initialize(
                            PeerConnectionFactory.InitializationOptions.builder(context)
                                .setEnableInternalTracer(false)
                                .setFieldTrials("WebRTC-H264HighProfile/Enabled/")
                                .createInitializationOptions()
                        )
                        isWebRtcInitialized = true
                        Log.d(TAG, "WebRTC initialized successfully")
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to initialize WebRTC", e)
                        withContext(Dispatchers.Main) {
                            notifyWebRtcInitFailed(e)
                        }
                        cleanup()
                        isPublishing = false
                        return@launch
                    }
                }
                // One EGL context is shared by the encoder and decoder factories, the capture
                // helper and the renderers; a shared context passed to the constructor becomes its
                // parent.
                if (eglBase == null) {
                    eglBase = if (sharedEglContext != null) EglBase.create(sharedEglContext) else EglBase.create()
                }
                // Reuses a factory built by startPreview or by an earlier publish that was stopped
                // with stopPublishingKeepPreview.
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
                    Log.d(TAG, "Reusing existing videoCapturer from preview")
                    videoCapturer
                } else {
                    createVideoCapturer(cameraEventsHandler()).also { created -> videoCapturer = created }
                }
                // The capturer is null only when createVideoCapturer found no device with the
                // configured facing that could be opened, or threw.
                val vc = capturer ?: run {
                    val ex = IllegalStateException("Failed to create video capturer")
                    Log.e(TAG, ex.message ?: "Failed to create video capturer")
                    withContext(Dispatchers.Main) {
                        notifyVideoCaptureFailed(ex)
                    }
                    cleanup()
                    isPublishing = false
                    return@launch
                }

                // While previewing, the source, helper, track and renderer bindings from
                // startPreview are kept as they are; this publish adds only audio and the peer
                // connection.
                if (!isPreviewing) {
                    videoSource = peerConnectionFactory!!.createVideoSource(vc.isScreencast)
                    surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase!!.eglBaseContext)
                    videoSource?.let { source ->
                        surfaceTextureHelper?.let { sth ->
                            val wrappedObserver = createCapturerObserver(source.capturerObserver)
                            activeCapturerObserver = wrappedObserver
                            vc.initialize(sth, context, wrappedObserver)

                            // The decision is made before startCapture so that the camera opens at
                            // the chosen format; updateCaptureFormatIfNeeded stores the values
                            // that startCapture then reads.
                            val decision = resolveCaptureDecision(config.width, config.height, config.fps)
                            Log.d(
                                TAG,
                                "Capture decision(publish/${decision.reason}): req=${config.width}x${config.height}@${config.fps} -> ${decision.width}x${decision.height}@${decision.fps}"
                            )

                            updateCaptureFormatIfNeeded(decision.width, decision.height, decision.fps, "publish/${decision.reason}")
                            // The output format is set after the capture decision so that
                            // outputFps can take the chosen captureFps.
                            updateOutputFormat("publish/${decision.reason}")
                            // This is false only if setVideoCaptureEnabled(false) ran earlier. The
                            // capturer is then initialised but not started, and a later
                            // setVideoCaptureEnabled(true) starts it with the stored format.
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
                    videoTrack = peerConnectionFactory!!.createVideoTrack(VIDEO_TRACK_ID, videoSource)
                    // Renderer attach failures are swallowed, so a broken preview view cannot stop
                    // publishing.
                    try { localPreviewRenderer?.let { videoTrack?.addSink(it) } } catch (_: Exception) {}
                    try {
                        if (extraPreviewSinks.isNotEmpty()) {
                            extraPreviewSinks.forEach { sink ->
                                try { videoTrack?.addSink(sink) } catch (_: Exception) {}
                            }
                        }
                    } catch (_: Exception) {}
                }

                // Example: with echo cancellation and noise suppression enabled and the other two
                // flags off, the source gets exactly two mandatory constraints.
                audioSource = peerConnectionFactory!!.createAudioSource(MediaConstraints().apply {
                    if (config.enableAudioEchoCancellation) {
                        mandatory.add(MediaConstraints.KeyValuePair(AUDIO_ECHO_CANCELLATION_CONSTRAINT, "true"))
                    }
                    if (config.enableAudioAutoGainControl) {
                        mandatory.add(MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, "true"))
                    }
                    if (config.enableAudioHighPassFilter) {
                        mandatory.add(MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, "true"))
                    }
                    if (config.enableAudioNoiseSuppression) {
                        mandatory.add(MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "true"))
                    }
                })
                audioTrack = peerConnectionFactory!!.createAudioTrack(AUDIO_TRACK_ID, audioSource)
                // audioEnabled carries the last setAudioSendingEnabled choice, including one made
                // before publishing.
                audioTrack?.setEnabled(audioEnabled)

                // No ICE servers are configured, so candidates come only from the device's own
                // interfaces. Continual gathering keeps collecting candidates after network
                // changes, which the ICE restarts rely on.
                val rtcConfig = PeerConnection.RTCConfiguration(emptyList()).apply {
                    sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                    enableCpuOveruseDetection = false
                    continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
                    tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
                    bundlePolicy = PeerConnection.BundlePolicy.BALANCED
                }
                peerConnection = peerConnectionFactory!!.createPeerConnection(rtcConfig, PeerStateObserver(this@WhipClient))
                val pc = peerConnection ?: run {
                    val ex = IllegalStateException("Failed to create peer connection")
                    Log.e(TAG, ex.message ?: "Failed to create peer connection")
                    withContext(Dispatchers.Main) {
                        notifyPeerConnectionFailed(ex)
                    }
                    cleanup()
                    isPublishing = false
                    return@launch
                }

                Log.d(TAG, "Adding tracks to PeerConnection - videoTrack: $videoTrack, audioTrack: $audioTrack")
                // Simulcast is used only when the test flag is on and the config is not
                // audio-only; otherwise the list is empty and the plain addTrack path runs.
                val simulcastEncodings = if (enableSimulcastForTest) buildSimulcastEncodings(config) else emptyList()
                val usingSimulcast = simulcastEncodings.isNotEmpty()
                // The simulcast path adds a send-only transceiver that carries the layer
                // encodings; the other path lets addTrack create the transceiver with a single
                // encoding.
                val videoSender = if (videoTrack != null && usingSimulcast) {
                    Log.d(TAG, "Adding video track with simulcast encodings: ${simulcastEncodings.size}")
                    val transceiver = pc.addTransceiver(
                        videoTrack,
                        RtpTransceiver.RtpTransceiverInit(
                            RtpTransceiver.RtpTransceiverDirection.SEND_ONLY,
                            listOf(VIDEO_TRACK_ID),
                            simulcastEncodings
                        )
                    )
                    transceiver?.sender
                } else {
                    pc.addTrack(videoTrack)
                }
                val audioSender = pc.addTrack(audioTrack)
                this@WhipClient.videoSender = videoSender
                this@WhipClient.audioSender = audioSender
                Log.d(TAG, "Tracks added - videoSender: $videoSender, audioSender: $audioSender")
                videoTrack?.let { track ->
                    Log.d(TAG, "Video track state - id: ${track.id()}, enabled: ${track.enabled()}, kind: ${track.kind()}")
                }
                // The enable flags are applied to the new senders before the offer, so a camera
                // that was turned off earlier stays off in the new session.
                applyVideoSenderState()
                applyAudioSenderState()
                applyPreviewTransform()
                // Errors while setting parameters on a single encoding are caught and logged, so
                // the offer is still created with default limits.
                if (usingSimulcast) {
                    applySimulcastSenderParameters(videoSender, simulcastEncodings)
                } else {
                    try {
                        if (videoSender != null) {
                            configureSingleEncoding(videoSender, config)
                        } else {
                            Log.e(TAG, "videoSender is null, cannot configure encoding parameters!")
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Set encoding params failed", e)
                    }
                }
                // The offer is created with empty constraints. The observer receives this client,
                // the peer connection and the url, and negotiation carries on from its callbacks.
                pc.createOffer(OfferObserver(this@WhipClient, pc, targetUrl), MediaConstraints())
            } catch (e: Exception) {
                Log.e(TAG, "Error in publish", e)
                withContext(Dispatchers.Main) {
                    notifyPublishFailed(e)
                }
                cleanup()
                isPublishing = false
            }
        }
    }

    /**
     * If a session is already running, publish returns at once and the url stays stored until the
     * next publish uses it.
     */
    @Suppress("unused")
    fun publishWithUrl(url: String) {
        overridePublishUrl = url
        publish()
    }

    /**
     * With the test flag off this always returns the default factory with Intel VP8 off and H264
     * high profile on.
     */
    private fun createVideoEncoderFactory(eglCtx: EglBase.Context): VideoEncoderFactory {
        // 默认行为；测试开关开启后尝试 Simulcast 编码器工厂
        if (!enableSimulcastForTest) {
            return DefaultVideoEncoderFactory(eglCtx, /* enableIntelVp8Encoder = */ false, /* enableH264HighProfile = */ true)
        }
        // Throwable is caught so that a failure to build the hardware or simulcast factory falls
        // back to the default factory instead of ending publish.
        return try {
            val primary = HardwareVideoEncoderFactory(eglCtx, false, true)
            val fallback = SoftwareVideoEncoderFactory()
            SimulcastVideoEncoderFactory(primary, fallback)
        } catch (t: Throwable) {
            Log.w(TAG, "Simulcast encoder factory init failed, fallback to default: ${t.message}")
            DefaultVideoEncoderFactory(eglCtx, false, true)
        }
    }

    /**
     * Example: minBitrateKbps 500, maxBitrateKbps 2000 and fps 30 set every encoding to
     * minBitrateBps 500000, maxBitrateBps 2000000 and maxFramerate 30. A zero or negative value
     * leaves its field as it was, and an empty encoding list skips the update entirely.
     */
    private fun configureSingleEncoding(sender: RtpSender, cfg: WhipConfig) {
        val params = sender.parameters
        val encs = params.encodings
        Log.d(TAG, "Video sender encodings count: ${encs?.size ?: 0}")
        if (encs.isNullOrEmpty()) {
            Log.w(TAG, "No encodings available; skip bitrate/fps config")
            return
        }
    val minBps = cfg.minBitrateKbps.takeIf { it > 0 }?.let { it * 1000 }
    val maxBps = cfg.maxBitrateKbps.takeIf { it > 0 }?.let { it * 1000 }
    val maxFps = cfg.fps.takeIf { it > 0 }
        encs.forEach { enc ->
            Log.d(TAG, "Before config - encoding: maxFramerate=${enc.maxFramerate}, maxBitrate=${enc.maxBitrateBps}, minBitrate=${enc.minBitrateBps}")
            maxFps?.let { enc.maxFramerate = it }
            minBps?.let { enc.minBitrateBps = it }
            maxBps?.let { enc.maxBitrateBps = it }
            Log.d(TAG, "After config - encoding: maxFramerate=${enc.maxFramerate}, maxBitrate=${enc.maxBitrateBps}, minBitrate=${enc.minBitrateBps}")
        }
        // Changes take effect only through setParameters with the same parameters object read
        // above; the returned result is only logged.
        val result = sender.setParameters(params)
        Log.d(TAG, "Video sender setParameters result: $result")
    }

    /**
     * Templates are matched to the sender's encodings by index. An encoding without a template
     * keeps its scale if it has one, and otherwise gets 1, 2 or 4 for index 0, 1 or later.
     */
    private fun applySimulcastSenderParameters(
        sender: RtpSender?,
        targetEncodings: List<RtpParameters.Encoding>
    ) {
        val s = sender ?: return
        try {
            val params = s.parameters
            val existing = params.encodings ?: return
            Log.d(TAG, "applySimulcastSenderParameters existing enc size=${existing.size}")
            existing.forEachIndexed { index, enc ->
                val tpl = targetEncodings.getOrNull(index)
                if (tpl != null) {
                    enc.scaleResolutionDownBy = tpl.scaleResolutionDownBy
                    enc.maxBitrateBps = tpl.maxBitrateBps
                    enc.minBitrateBps = tpl.minBitrateBps
                    enc.maxFramerate = tpl.maxFramerate
                } else if (enc.scaleResolutionDownBy == null) {
                    enc.scaleResolutionDownBy = when (index) {
                        0 -> 1.0
                        1 -> 2.0
                        else -> 4.0
                    }
                }
                // Every encoding gets a scalability mode: the template's when it is non-null,
                // otherwise "L1T1".
                enc.scalabilityMode = tpl?.scalabilityMode ?: "L1T1"
            }
            val ok = s.setParameters(params)
            Log.d(TAG, "applySimulcastSenderParameters result: $ok")
        } catch (e: Exception) {
            Log.w(TAG, "applySimulcastSenderParameters failed", e)
        }
    }

    // 构造两层 Simulcast：h(1/3 分辨率, 约 1/3 码率), f(全分辨率, 全码率)
    private fun buildSimulcastEncodings(cfg: WhipConfig): List<RtpParameters.Encoding> {
        if (cfg.isAudioOnly) return emptyList()
        val baseMaxBps = cfg.maxBitrateKbps.takeIf { it > 0 }?.let { it * 1000 }
        val baseMinBps = cfg.minBitrateKbps.takeIf { it > 0 }?.let { it * 1000 }
    val fps = cfg.fps.takeIf { it > 0 }

        // Each layer is created active with its rid and downscale factor; fps and bitrates are set
        // only when the config values are positive.
        fun layer(rid: String, scale: Double, bitrateScale: Double): RtpParameters.Encoding {
            return RtpParameters.Encoding(rid, true, scale).apply {
                fps?.let { maxFramerate = it }
                baseMaxBps?.let { maxBitrateBps = (it * bitrateScale).toInt() }
                baseMinBps?.let { minBitrateBps = (it * bitrateScale).toInt() }
            }
        }
        return listOf(
            layer("h", 3.0, 0.33), // ~ W/3
            layer("f", 1.0, 1.0)
        )
    }

    /**
     * Returns early after a stop, when not publishing, or when a loop already exists. The deadline
     * is fixed when the loop starts. Example: with idleTimeoutMs 20000, restarts happen at about
     * 0, 3, 6 ... 18 seconds, and the check at 21 seconds passes the deadline, dispatches Failed
     * and stops.
     */
    internal fun startIceRestartLoop() {
        if (userInitiatedStop || !isPublishing) {
            return
        }
        if (iceRestartJob != null) {
            return
        }
        val deadline = if (idleTimeoutMs > 0) System.currentTimeMillis() + idleTimeoutMs else 0L
        iceRestartJob = coroutineScope.launch(Dispatchers.IO) {
            var reconnectingNotified = false
            // The condition is checked again on each pass, so stop() or a cancel ends the loop
            // within one retry interval.
            while (isActive && isPublishing && !userInitiatedStop) {
                val now = System.currentTimeMillis()
                if (deadline > 0 && now > deadline) {
                    dispatchState(LiveState.Failed, "ice restart timeout", mapOf("protocol" to "whip"))
                    // stop() cancels this job through cancelIceRestartLoop, and the return ends
                    // the coroutine right away.
                    stop()
                    return@launch
                }
                try {
                    peerConnection?.restartIce()
                } catch (e: Exception) {
                    Log.w(TAG, "restartIce failed: ${e.message}")
                }
                // Reconnecting is dispatched once for each run of the loop, not on every retry.
                if (!reconnectingNotified) {
                    dispatchState(LiveState.Reconnecting, "ice restarting", mapOf("protocol" to "whip"))
                    reconnectingNotified = true
                }
                delay(iceRetryIntervalMs)
            }
        }.also { job ->
            job.invokeOnCompletion { throwable ->
                if (throwable != null) {
                    Log.w(TAG, "ICE restart job completed with error: ${throwable.message}")
                }
                // Clearing the field on completion lets a later call start a new loop.
                // Cancellation also arrives with a non-null throwable, so a normal cancel is
                // logged here as well.
                iceRestartJob = null
            }
        }
    }

    /**
     * Cancelling and nulling here, together with the completion handler, leaves the field null
     * whether the job finished or was cancelled.
     */
    internal fun cancelIceRestartLoop() {
        iceRestartJob?.cancel()
        iceRestartJob = null
    }

    @Suppress("SameParameterValue")
    private fun buildFinalWhipUrl(): String {
        val (finalApp, appendQuery) = splitAppNameAndExtraQuery(config.appName)
        val token = config.streamKey.takeIf { it.isNotBlank() }
        val vhostParam = config.host.takeIf { it.isNotBlank() }

        // 先尝试解析代理地址
        val proxyAddr = LiveRuntimeConfig.proxyAddress
        if (proxyAddr.isNotBlank()) {
            try {
                val resolvedIp = ProxyAddressResolver.resolveRealIp(proxyAddr, ProxyAddressResolver.StreamMode.RTC)
                if (!resolvedIp.isNullOrEmpty()) {
                    // The resolved IP takes the place of the host in the url, while the vhost
                    // parameter still carries the configured host.
                    return buildWhipUrlWithHost(resolvedIp, finalApp, appendQuery, token, vhostParam)
                }
            } catch (e: Exception) {
                Log.w(TAG, "代理解析失败: ${e.message}")
            }
        }

        // 使用原始地址
        val hostOnly = config.host.takeIf { it.isNotBlank() } ?: return ""
        // The configured host is used as it is, with any port it contains.
        return buildWhipUrlWithHost(hostOnly, finalApp, appendQuery, token, vhostParam)
    }

    /**
     * Builds the /index/api/whip path with app and stream query parameters and appends the extra
     * query, if any. token and vhost are added through UrlParamAppender only when a token is
     * present, so without a token no vhost is sent either.
     */
    private fun buildWhipUrlWithHost(
        host: String,
        appName: String,
        appendQuery: String,
        token: String?,
        vhostParam: String?
    ): String {
        val base = "http://" + host + "/index/api/whip" +
                "?app=" + appName +
                "&stream=" + config.streamName
        val withAppendQuery = if (appendQuery.isNotBlank()) "$base&$appendQuery" else base
        if (token.isNullOrBlank()) return withAppendQuery
        val params = buildMap {
            put("token", token)
            vhostParam?.let { put("vhost", it) }
        }
        return UrlParamAppender.appendParams(withAppendQuery, params)
    }

    /**
     * Example: "live&token=x" gives ("live", "token=x"), "live&foo=1" comes back unchanged with an
     * empty extra, and "&token=x" has '&' at index 0 and is returned unchanged.
     */
    private fun splitAppNameAndExtraQuery(appName: String): Pair<String, String> {
        val idx = appName.indexOf('&')
        if (idx <= 0) return appName to ""
        val app = appName.substring(0, idx)
        val extra = appName.substring(idx + 1)
        val isAuthExtra = extra.contains("token=") || extra.contains("vhost=")
        return if (isAuthExtra) app to extra else appName to ""
    }

    /**
     * Only the pass matching the configured facing can select a device; within it, a device whose
     * capturer cannot be created is skipped for the next one of the same facing. If none opens,
     * the result is null.
     */
    private fun createVideoCapturer(eventsHandler: CameraVideoCapturer.CameraEventsHandler): VideoCapturer? {
        return try {
            val facing = config.facing
            val enumerator = ensureCameraEnumerator() ?: return null
            val deviceNames = enumerator.deviceNames

            // 根据配置选择摄像头，创建失败时尝试下一个同朝向的设备
            for (deviceName in deviceNames) {
                if (enumerator.isBackFacing(deviceName) && facing == CameraHelper.Facing.BACK) {
                    val capturer = enumerator.createCapturer(deviceName, eventsHandler)
                    if (capturer != null) {
                        currentCameraName = deviceName
                        updateStreamRotationForOrientation()
                        Log.d(TAG, "Selected back-facing camera: ${enumerator.getSupportedFormats(currentCameraName)}")
                        return capturer
                    }
                }
            }

            for (deviceName in deviceNames) {
                if (enumerator.isFrontFacing(deviceName) && facing == CameraHelper.Facing.FRONT) {
                    val capturer = enumerator.createCapturer(deviceName, eventsHandler)
                    if (capturer != null) {
                        currentCameraName = deviceName
                        updateStreamRotationForOrientation()
                        Log.d(TAG, "Selected front-facing camera: ${enumerator.getSupportedFormats(currentCameraName)}")
                        return capturer
                    }
                }
            }

            Log.e(TAG, "No camera capturer could be created")
            null

        } catch (e: Exception) {
            Log.e(TAG, "Error creating video capturer", e)
            null
        }
    }

    /**
     * Without the fallback it first stops and starts the same capturer. If that start throws, or
     * Camera1 is forced, the old capturer is disposed and a new one is created through the current
     * enumerator, which is Camera1 once the fallback is set.
     */
    private suspend fun restartCameraCapture(reason: String) {
        val capturer = videoCapturer as? CameraVideoCapturer ?: return
        if (!forceCamera1Fallback) {
            try {
                capturer.stopCapture()
            } catch (_: Exception) {
                // ignore stop failure
            }
            try {
                capturer.startCapture(captureWidth, captureHeight, captureFps)
                Log.i(TAG, "Camera restarted after $reason")
                scheduleFirstFrameWatchdog("restart:$reason")
                return
            } catch (e: Exception) {
                Log.w(TAG, "Restart capture failed, will recreate: ${e.message}")
            }
        } else {
            Log.w(TAG, "Camera1 fallback active, recreate capturer for $reason")
        }
        // Without a source or helper nothing can be initialised again, so it returns before the
        // old capturer is disposed.
        val source = videoSource ?: return
        val observer = activeCapturerObserver ?: source.capturerObserver
        val helper = surfaceTextureHelper ?: return
        try {
            capturer.dispose()
        } catch (_: Exception) {
        }
        val newCapturer = createVideoCapturer(cameraEventsHandler()) ?: return
        // The field is updated before initialize, so a failed initialisation still leaves the new
        // capturer as the current one.
        videoCapturer = newCapturer
        try {
            newCapturer.initialize(helper, context, observer)
            newCapturer.startCapture(captureWidth, captureHeight, captureFps)
            Log.i(TAG, "Camera reinitialized after $reason")
            scheduleFirstFrameWatchdog("reinit:$reason")
        } catch (ex: Exception) {
            Log.e(TAG, "Failed to reinitialize camera after $reason: ${ex.message}")
        }
    }

    /**
     * Checks the cached enumerator's type against the current choice on each call, so a fallback
     * that happened after caching takes effect on the next enumeration.
     */
    private fun ensureCameraEnumerator(): CameraEnumerator {
        // Repick enumerator with current fallback state
        val useCamera1 = shouldUseCamera1()
        // reset if mismatch type to be safe
        cameraEnumerator?.let { cur ->
            if (useCamera1 && cur !is Camera1Enumerator) cameraEnumerator = null
            else if (!useCamera1 && cur !is Camera2Enumerator) cameraEnumerator = null
        }
        if (cameraEnumerator == null) {
            cameraEnumerator = if (useCamera1) {
                Log.w(TAG, "Camera enumerator: Camera1 (fallback=$forceCamera1Fallback)")
                Camera1Enumerator(true)
            } else {
                Log.d(TAG, "Camera enumerator: Camera2")
                Camera2Enumerator(context)
            }
        }
        return cameraEnumerator!!
    }

    /**
     * 切换视频源（支持摄像头和屏幕捕获之间的切换）
     */
    private fun switchVideoCapturer(newCapturer: VideoCapturer): Boolean {
        // Stops the current capturer and disposes it unless a camera is being parked for screen
        // capture, then initialises the new one with a fresh wrapping observer around the same
        // source and starts it with the stored capture format. Returns false on any exception.
        Log.d(TAG, "switchVideoCapturer called, newCapturer type: ${newCapturer::class.simpleName}")
        val source = videoSource ?: run {
            Log.e(TAG, "switchVideoCapturer failed: videoSource is null")
            return false
        }
        try {
            // 如果新 capturer 是屏幕捕获且当前是摄像头，保存摄像头并避免 dispose
            val isSwitchingToScreen = newCapturer is ScreenCapturerAndroid
            val isCurrentCamera = videoCapturer != null && videoCapturer !is ScreenCapturerAndroid
            // Example: going from a camera to a ScreenCapturerAndroid keeps the camera undisposed
            // for stopScreenCapture, while going from screen back to camera disposes the screen
            // capturer.
            val keepOldCamera = isSwitchingToScreen && isCurrentCamera
            // A camera already parked by a bitmap switch is not overwritten.
            if (keepOldCamera && previousCameraCapturer == null) {
                previousCameraCapturer = videoCapturer
            }
            
            // 停止旧的 capturer
            try {
                videoCapturer?.stopCapture()
                Log.d(TAG, "Old capturer stopped")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to stop old capturer: ${e.message}")
            }
            
            if (!keepOldCamera) {
                try {
                    videoCapturer?.dispose()
                    Log.d(TAG, "Old capturer disposed")
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to dispose old capturer: ${e.message}")
                }
            }
            
            // 设置新 capturer
            videoCapturer = newCapturer
            Log.d(TAG, "New capturer assigned: ${newCapturer::class.simpleName}")
            
            // 初始化新 capturer
            surfaceTextureHelper?.let { helper ->
                Log.d(TAG, "Initializing new capturer with SurfaceTextureHelper")
                val observer = source.capturerObserver
                val interceptingObserver = createCapturerObserver(observer)
                activeCapturerObserver = interceptingObserver
                newCapturer.initialize(helper, context, interceptingObserver)
                Log.d(TAG, "New capturer initialized successfully")
            } ?: run {
                Log.w(TAG, "surfaceTextureHelper is null, cannot initialize capturer")
            }
            
            // 启动新 capturer（使用当前保存的分辨率和帧率）
            Log.d(TAG, "Starting capture with: width=$captureWidth, height=$captureHeight, fps=$captureFps")
            newCapturer.startCapture(captureWidth, captureHeight, captureFps)
            isCaptureRunning = true
            Log.d(TAG, "New capturer started successfully")
            // The watchdog arms itself only for Camera2 camera capturers, so screen or bitmap
            // switches return without setting it.
            scheduleFirstFrameWatchdog("switch_capturer")
            restoreBeautyIfPossible()
            
            return true
        } catch (e: Exception) {
            Log.e(TAG, "switchVideoCapturer failed with exception: ${e.message}", e)
            e.printStackTrace()
            return false
        }
    }

    /**
     * Keeps only H264 payloads in the first video m-line. Example: "m=video 9 UDP/TLS/RTP/SAVPF 96
     * 102", where 96 maps to VP8 and 102 to H264, becomes "m=video 9 UDP/TLS/RTP/SAVPF 102"; the
     * rtpmap, fmtp and rtcp-fb lines of 96 are removed and the fmtp of 102 is rewritten. Without a
     * video line, with no payloads or with no H264 payload, the SDP only gets a trailing CRLF.
     */
    internal fun preferH264BaselineOnly(sdp: String): String {
        val lines = sdp.split("\r\n").toMutableList()
        val videoMIdx = lines.indexOfFirst { it.startsWith("m=video") }
        if (videoMIdx == -1) return ensureCrlf(sdp)
        val mediaParts = lines[videoMIdx].split(" ")
        if (mediaParts.size <= 3) return ensureCrlf(sdp)
        // Payload types are the fields after the first three (media, port, protocol).
        val pts = mediaParts.drop(3)
        val h264Pts = pts.filter { pt ->
            val rtpmap = lines.firstOrNull { it.startsWith("a=rtpmap:$pt") }
            rtpmap?.contains("H264", ignoreCase = true) == true
        }
        if (h264Pts.isEmpty()) return ensureCrlf(sdp)

        // rewrite m=video to keep H264 payloads only
        val newMediaLine = (mediaParts.take(3) + h264Pts).joinToString(" ")
        lines[videoMIdx] = newMediaLine

        // enforce baseline fmtp for H264 payloads
        val profileLevelId = "42e01f"
        // Each H264 payload gets a merged fmtp line: an existing one is replaced in place, and a
        // missing one is inserted right after its rtpmap line, or appended at the end when there
        // is no rtpmap.
        h264Pts.forEach { pt ->
            val fmtpIdx = lines.indexOfFirst { it.startsWith("a=fmtp:$pt") }
            val params = upsertH264Fmtp(
                existing = lines.getOrNull(fmtpIdx)?.substringAfter("a=fmtp:$pt ")?.trim(),
                profileLevelId = profileLevelId,
            )
            val value = "a=fmtp:$pt $params"
            if (fmtpIdx != -1) {
                lines[fmtpIdx] = value
            } else {
                val rtpmapIdx = lines.indexOfFirst { it.startsWith("a=rtpmap:$pt") }
                if (rtpmapIdx != -1) {
                    lines.add(rtpmapIdx + 1, value)
                } else {
                    lines.add(value)
                }
            }
        }

        // strip rtpmap/fmtp/rtcp-fb entries of video payloads that are not in the H264 set
        val videoPayloadSet = pts.toSet()
        // A line is removed only when its payload type belongs to the original video list and is
        // not one of the H264 types kept.
        fun shouldRemove(line: String): Boolean {
            return when {
                line.startsWith("a=rtpmap:") -> {
                    val pt = line.substringAfter("a=rtpmap:").substringBefore(" ")
                    videoPayloadSet.contains(pt) && pt !in h264Pts
                }
                line.startsWith("a=fmtp:") -> {
                    val pt = line.substringAfter("a=fmtp:").substringBefore(" ")
                    videoPayloadSet.contains(pt) && pt !in h264Pts
                }
                line.startsWith("a=rtcp-fb:") -> {
                    val pt = line.substringAfter("a=rtcp-fb:").substringBefore(" ")
                    videoPayloadSet.contains(pt) && pt !in h264Pts
                }
                else -> false
            }
        }
        // Removal walks the indices backwards so that removing a line does not shift the ones
        // still to be checked.
        lines.indices.reversed().forEach { idx ->
            if (shouldRemove(lines[idx])) lines.removeAt(idx)
        }

        return ensureCrlf(lines.joinToString("\r\n"))
    }

    /**
     * Opus 优先：
     * 将 audio m-line 的 payload 顺序重排，把 Opus 的编解码 ID 移至最前。
     */
    internal fun preferOpusPriority(sdp: String): String {
        // Example: "m=audio 9 UDP/TLS/RTP/SAVPF 103 111 9" with 111 mapped to opus becomes
        // "m=audio 9 UDP/TLS/RTP/SAVPF 111 103 9". No payload is dropped, only the order changes.
        // The codec map is built from every rtpmap line in the SDP.
        val lines = sdp.split("\r\n").toMutableList()
        val mAudioIndex = lines.indexOfFirst { it.startsWith("m=audio") }
        if (mAudioIndex == -1) return ensureCrlf(sdp)

        // 找到 rtpmap 中的 opus 编解码 ID
        val payloadToCodec = mutableMapOf<String, String>()
        for (line in lines) {
            if (line.startsWith("a=rtpmap:")) {
                val parts = line.substringAfter("a=rtpmap:").split(" ")
                if (parts.size >= 2) {
                    val pt = parts[0].trim()
                    val codec = parts[1].substringBefore("/").trim()
                    payloadToCodec[pt] = codec
                }
            }
        }
        val opusPayloads = payloadToCodec.filterValues { it.equals("opus", ignoreCase = true) }.keys.toMutableSet()
        if (opusPayloads.isEmpty()) return ensureCrlf(sdp)

        // 解析当前 m-line 行：m=audio <port> RTP/SAVPF <pt list>
        val mParts = lines[mAudioIndex].split(" ")
        // 可能没有足够字段时直接返回
        if (mParts.size <= 3) return ensureCrlf(sdp)

        val header = mParts.take(3)
        val payloads = mParts.drop(3)

        // 重排，把 opus payloads 放前面
        val reordered = mutableListOf<String>()
        for (pt in payloads) {
            // contains checks keep a payload that is listed twice from being added twice.
            if (opusPayloads.contains(pt) && !reordered.contains(pt)) reordered.add(pt)
        }
        for (pt in payloads) {
            if (!reordered.contains(pt)) reordered.add(pt)
        }
        lines[mAudioIndex] = (header + reordered).joinToString(" ")
        return ensureCrlf(lines.joinToString("\r\n"))
    }

    /**
     * 合并现有 H264 fmtp 参数，并强制写入 profile-level-id、packetization-mode 与 level-asymmetry-allowed。
     */
    private fun upsertH264Fmtp(existing: String?, profileLevelId: String): String {
        // 现有 params 解析
        val map = mutableMapOf<String, String>()
        // Example: an existing "packetization-mode=0;foo" gives
        // "packetization-mode=1;foo=;profile-level-id=<fixed>;level-asymmetry-allowed=1". The map
        // keeps insertion order, so existing keys keep their place, forced keys are overwritten or
        // appended, and flag-only tokens come back as "key=".
        if (existing != null) {
            for (token in existing.split(";")) {
                val kv = token.trim()
                if (kv.isEmpty()) continue
                val idx = kv.indexOf("=")
                if (idx > 0) {
                    val k = kv.substring(0, idx).trim()
                    val v = kv.substring(idx + 1).trim()
                    map[k] = v
                } else {
                    map[kv] = ""
                }
            }
        }
        map["profile-level-id"] = profileLevelId
        map["packetization-mode"] = "1"
        map["level-asymmetry-allowed"] = "1"
        return map.entries.joinToString(";") { "${it.key}=${it.value}" }
    }

    /**
     * Keeps the SDP ending in CRLF, adding it when it is missing.
     */
    internal fun ensureCrlf(sdp: String): String = if (sdp.endsWith("\r\n")) sdp else sdp + "\r\n"

    /**
     * Logs only the first payload of each side's video m-line, which is the codec listed first,
     * and swallows any error.
     */
    internal fun logNegotiatedCodec() {
        try {
            val localDesc = peerConnection?.localDescription
            val remoteDesc = peerConnection?.remoteDescription
            
            localDesc?.let { desc ->
                val localVideoCodec = extractVideoCodecFromSdp(desc.description)
                Log.d(TAG, "Local video codec: $localVideoCodec")
            }
            
            remoteDesc?.let { desc ->
                val remoteVideoCodec = extractVideoCodecFromSdp(desc.description)
                Log.d(TAG, "Remote video codec: $remoteVideoCodec")
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error logging negotiated codec", e)
        }
    }
    
    /**
     * Example: "m=video 9 UDP/TLS/RTP/SAVPF 102 96" with "a=rtpmap:102 H264/90000" returns "H264";
     * without a video line, payloads or rtpmap it returns "Unknown".
     */
    private fun extractVideoCodecFromSdp(sdp: String): String {
        val lines = sdp.split("\r\n")
        val videoLine = lines.find { it.startsWith("m=video") }
        
        if (videoLine != null) {
            val parts = videoLine.split(" ")
            if (parts.size > 3) {
                val mediaFormats = parts.drop(3)
                val firstPayloadType = mediaFormats[0]
                
                // Find the rtpmap for this payload type
                val rtpmapLine = lines.find { it.startsWith("a=rtpmap:$firstPayloadType") }
                return rtpmapLine?.substringAfter(" ")?.substringBefore("/") ?: "Unknown"
            }
        }
        return "Unknown"
    }
    
    /**
     * A blocking HTTP POST with a content type of application/sdp and 10-second connect and read
     * timeouts, so it must run off the main thread. Only 200 or 201 have their body read and
     * returned; other codes and exceptions clear isPublishing and return an empty string. A null
     * description returns an empty string without touching isPublishing.
     */
    internal fun sendSdp(whipUrl: String, sdp: SessionDescription?): String {
        if (sdp == null) return ""
        var response = ""
        try {
            Log.d(TAG, "Sending SDP to: $whipUrl")
            val url = URL(whipUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/sdp")
            connection.doOutput = true
            connection.connectTimeout = 10000 // 10秒连接超时
            connection.readTimeout = 10000    // 10秒读取超时
            
            val outputStream = connection.outputStream
            // Kotlin's toByteArray encodes the SDP as UTF-8.
            outputStream.write(sdp.description.toByteArray())
            outputStream.flush()
            
            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                response = reader.readText()
                reader.close()
                Log.d(TAG, "SDP response length: ${response.length}")
            } else {
                Log.e(TAG, "HTTP error: $responseCode ${connection.responseMessage}")
                isPublishing = false
            }
        } catch (e: Exception) {
            isPublishing = false
            Log.e(TAG, "Error sending SDP", e)
        }
        return response
    }
    
    
    /**
     * 停止推流但保持预览
     */
    fun stopPublishingKeepPreview() {
        // Releases only the audio objects and the peer connection. The capturer, video source,
        // track, helper, factory, EGL context and renderer bindings stay, so the preview keeps
        // running and a later publish reuses them while isPreviewing is true.
        Log.d(TAG, "Stopping publishing but keeping preview")
        userInitiatedStop = true
        isPublishing = false
        lastWhipUrl = ""
        cancelIceRestartLoop()
        stopStatsCollection()
        
        try {
            // 释放音频相关资源
            audioTrack?.dispose()
            audioTrack = null
            audioSource?.dispose()
            audioSource = null

            // The connection is closed before it is disposed, and the field is nulled so that the
            // stats lambda and the ICE loop no longer see it.
            peerConnection?.close()
            peerConnection?.dispose()
            peerConnection = null
            
            // 注意：保持视频轨道和预览状态
            Log.d(TAG, "Publishing stopped, preview maintained")
            dispatchState(LiveState.Stopped, "推流已停止", mapOf("protocol" to "whip"))
        } catch (e: Exception) {
            Log.e(TAG, "Error during stopPublishingKeepPreview", e)
        }
    }

    /**
     * 完整停止推流和预览
     */
    fun stop() {
        Log.d(TAG, "Stopping WHIP client")
        userInitiatedStop = true
        isPublishing = false
        lastWhipUrl = ""
        cancelIceRestartLoop()
        // cleanup cancels the ICE loop and stats again; the second calls find nothing left to
        // stop.
        stopStatsCollection()
        cleanup()
    }
    
    /**
     * Full teardown of capture, tracks, sources, helper, peer connection, factory and EGL,
     * followed by a reset of preview, capture, sender and idle-timeout state. The Camera1 fallback
     * flag, orientation, flip flags, interceptors and the bitmap and screen fields are left as
     * they are.
     */
    private fun cleanup() {
        cancelIceRestartLoop()
        stopStatsCollection()
        try {
            // 停止捕获和相关资源
            try { videoCapturer?.stopCapture() } catch (_: Exception) {}
            videoCapturer?.dispose()
            videoCapturer = null

            // 解除视频轨道与本地预览渲染器的关联
            if (videoTrack != null) {
                try {
                    localPreviewRenderer?.let { videoTrack?.removeSink(it) }
                } catch (_: Exception) {}
            }
            // 彻底清理所有资源
            try {
                videoTrack?.let { track ->
                    extraPreviewSinks.forEach { sink ->
                        try { track.removeSink(sink) } catch (_: Exception) {}
                    }
                }
            } catch (_: Exception) {}
            // The track is disposed only after every sink has been detached.
            videoTrack?.dispose()
            videoTrack = null

            videoSource?.dispose()
            videoSource = null

            // 处理音频资源
            audioTrack?.dispose()
            audioTrack = null

            audioSource?.dispose()
            audioSource = null

            // 处理其他资源
            surfaceTextureHelper?.dispose()
            surfaceTextureHelper = null

            peerConnection?.close()
            peerConnection?.dispose()
            peerConnection = null

            // The factory is disposed after the peer connection it created, and EGL is released
            // after every user of its context.
            peerConnectionFactory?.dispose()
            peerConnectionFactory = null

            eglBase?.release()
            eglBase = null

            extraPreviewSinks.clear()
            // 重置所有状态
            currentCameraName = null
            cameraEnumerator = null
            isPreviewing = false
            previewStarting.set(false)
            isCaptureRunning = false
            videoSender = null
            audioSender = null
            captureVideoEnabled = true
            sendVideoEnabled = true
            sendAudioEnabled = true
            idleTimeoutMs = 0L

            Log.d(TAG, "WhipClient cleanup completed")
        } catch (e: Exception) {
            Log.e(TAG, "Error during cleanup", e)
        }
    }

    /**
 * —— 视频状态管理 ——
 * 根据发送与采集开关更新视频轨道与编码参数
 */
    private fun applyVideoSenderState() {
        // 仅当“发送视频”与“采集”同时开启时才真正激活采集轨道
        val active = sendVideoEnabled && captureVideoEnabled
        // 1) 轨道使能（在无外部 sender 时依然可生效）
        videoTrack?.setEnabled(active)
        // 2) RTP 编码参数：仅在有外部 sender 时生效
        val sender = videoSender ?: return
        // Example: sendVideoEnabled true with captureVideoEnabled false gives active false, so the
        // track is disabled and each encoding is marked inactive. Parameters are written back only
        // when at least one encoding exists.
        try {
            val params = sender.parameters
            val encodings = params.encodings
            if (!encodings.isNullOrEmpty()) {
                encodings.forEach { it.active = active }
                sender.parameters = params
            }
        } catch (e: Exception) {
            Log.w(TAG, "applyVideoSenderState failed: ${e.message}")
        }
    }

    /**
     * —— 音频状态管理 ——
     */
    private fun applyAudioSenderState() {
        // Sending audio depends only on sendAudioEnabled; capture is never stopped here.
        val active = sendAudioEnabled
        // 1) 轨道使能（在无外部 sender 时依然可生效）
        // 总是保留音频轨道，只更新开关
        audioTrack?.setEnabled(active)
        val sender = audioSender ?: return
        try {
            val params = sender.parameters
            val encodings = params.encodings
            if (!encodings.isNullOrEmpty()) {
                encodings.forEach { it.active = active }
                sender.parameters = params
            }
        } catch (e: Exception) {
            Log.w(TAG, "applyAudioSenderState failed: ${e.message}")
        }
    }

    /**
     * 设置是否进行视频采集（与是否发送解耦；关闭采集会停止 Capturer，释放相机）
     */
    fun setVideoCaptureEnabled(enable: Boolean) {
        // Example: disabling while capture runs stops the capturer and clears isCaptureRunning;
        // enabling afterwards starts it again with the stored format and arms the watchdog. With
        // no capturer only the flag changes, and a later start picks it up.
        captureVideoEnabled = enable
        val capturer = videoCapturer
        if (capturer != null) {
            try {
                if (enable && !isCaptureRunning) {
                    capturer.startCapture(captureWidth, captureHeight, captureFps)
                    isCaptureRunning = true
                    scheduleFirstFrameWatchdog("enable_capture")
                } else if (!enable && isCaptureRunning) {
                    capturer.stopCapture()
                    isCaptureRunning = false
                }
            } catch (e: Exception) {
                Log.w(TAG, "setVideoCaptureEnabled failed: ${e.message}")
            }
        }
        // 采集状态变化时，需要更新 sender 的编码状态
        applyVideoSenderState()
    }

    /**
     * 设置是否向对端发送视频（仅控制轨道/编码参数，不影响采集）
     */
    fun setVideoSendingEnabled(enable: Boolean) {
        sendVideoEnabled = enable
        applyVideoSenderState()
    }

    /**
     * 便捷开关：启用=开始采集+开始发送；禁用=停止采集+不发送
     */
    fun setCameraEnabled(enabled: Boolean) {
        // When disabling, sending is turned off before capture stops; when enabling, capture
        // starts before sending. An active bitmap source is swapped back to the camera first in
        // both cases.
        if (!enabled) {
            // Disabling camera: if bitmapCapturer active, restore camera first
            if (bitmapCapturer != null) {
                restoreCameraVideoSource()
            }
            setVideoSendingEnabled(false)
            setVideoCaptureEnabled(false)
        } else {
            // Enabling camera: if bitmapCapturer active, restore camera first
            if (bitmapCapturer != null) {
                restoreCameraVideoSource()
            }
            setVideoCaptureEnabled(true)
            setVideoSendingEnabled(true)
        }
    }

    /**
     * 设置是否向对端发送音频（不停止采集）
     */
    fun setAudioSendingEnabled(enable: Boolean) {
        // Keeps audioEnabled equal to the send flag so that the next publish enables its new audio
        // track the same way.
        sendAudioEnabled = enable
        // audioEnabled 与发送态同步
        audioEnabled = enable
        applyAudioSenderState()
    }

    /**
     * 设置视频帧拦截器（美颜处理）。
     * Cache the interceptor so it can be restored later.
     */
    fun setVideoFrameInterceptor(interceptor: VideoFrameInterceptor?) {
        // While a bitmap source is active the interceptor is only stored for
        // restoreCameraVideoSource to apply. Otherwise, including during screen capture, it takes
        // effect on the next frame. Passing null clears it.
        if (bitmapCapturer != null) {
            // While a bitmap source is active, save as pending and keep camera interceptor null
            savedInterceptorWhileBitmap = interceptor
            videoFrameInterceptor = null
        } else {
            videoFrameInterceptor = interceptor
        }
        // The cache is updated in both cases so that restoreBeautyIfPossible can bring it back
        // after a capturer switch.
        cachedBeautyInterceptor = interceptor
    }
    /**
     * 启动本地预览（不发布）——采集到本地渲染，不创建/不发送 SDP
     */
    fun startPreview() {
        // Ignored while publishing or previewing, and while another start is still in progress.
        if (isPublishing) {
            Log.w(TAG, "startPreview ignored: already publishing")
            return
        }
        if (isPreviewing) {
            Log.d(TAG, "startPreview: already previewing")
            return
        }
        if (!previewStarting.compareAndSet(false, true)) {
            Log.d(TAG, "startPreview ignored: already starting")
            return
        }
        coroutineScope.launch(Dispatchers.IO) {
            try {
                // Uses the same initialisation options as publish, but a failure here is only
                // logged and ends the preview start.
                if (!isWebRtcInitialized) {
                    try {
                        PeerConnectionFactory.initialize(
                            PeerConnectionFactory.InitializationOptions.builder(context)
                                .setEnableInternalTracer(false)
                                .setFieldTrials("WebRTC-H264HighProfile/Enabled/")
                                .createInitializationOptions()
                        )
                        isWebRtcInitialized = true
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to initialize WebRTC for preview", e)
                        return@launch
                    }
                }

                if (eglBase == null) {
                    eglBase = if (sharedEglContext != null) EglBase.create(sharedEglContext) else EglBase.create()
                }

                // Renderer
                localPreviewRenderer?.let { r ->
                    try {
                        // An init that throws, for example on a renderer already initialised, is
                        // logged and the renderer is still configured and bound.
                        r.init(eglBase!!.eglBaseContext, null)
                    } catch (e: Exception) {
                        Log.w(TAG, "Init local preview renderer failed", e)
                    }
                    configurePreviewRenderer(r)
                }

                // Factory
                if (peerConnectionFactory == null) {
                    val eglCtx = eglBase!!.eglBaseContext
                    peerConnectionFactory = PeerConnectionFactory.builder()
                        .setOptions(PeerConnectionFactory.Options())
                        .setVideoEncoderFactory(
                            createVideoEncoderFactory(eglCtx)
                        )
                        .setVideoDecoderFactory(
                            DefaultVideoDecoderFactory(eglCtx)
                        )
                        .createPeerConnectionFactory()
                }

                // Capturer
                if (videoCapturer == null) {
                    // An existing capturer is kept, so a preview restarted without cleanup reuses
                    // the same camera.
                    videoCapturer = createVideoCapturer(cameraEventsHandler())
                }
                val capturer = videoCapturer ?: run {
                    Log.e(TAG, "startPreview: failed to create video capturer")
                    return@launch
                }

                // Decide capture/target format
                val decision = resolveCaptureDecision(config.width, config.height, config.fps)
                Log.d(TAG, "Capture decision(preview/${decision.reason}): req=${config.width}x${config.height}@${config.fps} -> ${decision.width}x${decision.height}@${decision.fps}")
                // Stores the chosen format before startCapture below reads it.
                updateCaptureFormatIfNeeded(decision.width, decision.height, decision.fps, reason = "preview/${decision.reason}")

                // Source
                if (videoSource == null) {
                    // The source is created as non-screencast because preview always starts from a
                    // camera.
                    videoSource = peerConnectionFactory!!.createVideoSource(/* isScreencast */ false)
                }

                updateOutputFormat("preview/${decision.reason}")

                // Surface helper
                if (surfaceTextureHelper == null) {
                    surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase!!.eglBaseContext)
                }

                // Start capture
                // Wrap the source's capturer observer before handing it to the capturer
                videoSource?.let { source ->
                    surfaceTextureHelper?.let { sth ->
                        val wrappedObserver = createCapturerObserver(source.capturerObserver)
                        activeCapturerObserver = wrappedObserver
                        capturer.initialize(sth, context, wrappedObserver)
                        capturer.startCapture(captureWidth, captureHeight, captureFps)
                        isCaptureRunning = true
                        restoreBeautyIfPossible()
                        // The watchdog is armed after startCapture so that its check on
                        // isCaptureRunning sees the running capture.
                        scheduleFirstFrameWatchdog("preview")
                    }
                }

                // Apply preview transform
                applyPreviewTransform()

                // Video track
                if (videoTrack == null) {
                    videoTrack = peerConnectionFactory!!.createVideoTrack(VIDEO_TRACK_ID, videoSource)
                }
                // 绑定到主预览
                try {
                    localPreviewRenderer?.let { r ->
                        configurePreviewRenderer(r)
                        videoTrack?.addSink(r)
                    }
                } catch (_: Exception) {}
                // 绑定到附加预览渲染器
                try {
                    extraPreviewSinks.forEach { r ->
                        try {
                            configurePreviewRenderer(r)
                            videoTrack?.addSink(r)
                        } catch (_: Exception) {}
                    }
                } catch (_: Exception) {}

                // isPreviewing becomes true only after all steps succeed; a failure partway leaves
                // it false while keeping whatever objects were already created.
                dispatchState(LiveState.Idle, "初始化预览")
                isPreviewing = true
                Log.d(TAG, "startPreview: preview started ${captureWidth}x${captureHeight}@${captureFps}")
            } catch (e: Exception) {
                Log.e(TAG, "startPreview failed", e)
            } finally {
                previewStarting.set(false)
            }
        }
    }

    /**
     * 停止本地预览（不发布）
     */
    fun stopPreview() {
        // Refused while publishing. It releases capture, the track, the source and the helper, but
        // keeps the factory, EGL context and renderers; the finally block cancels the watchdog and
        // clears isPreviewing even when the try block returns early.
        if (isPublishing) {
            Log.w(TAG, "stopPreview ignored: currently publishing")
            return
        }
        if (!isPreviewing) return
        try {
            try { videoCapturer?.stopCapture() } catch (_: Exception) {}
            try { videoCapturer?.dispose() } catch (_: Exception) {}
            videoCapturer = null

            try { videoTrack?.let { t -> localPreviewRenderer?.let { t.removeSink(it) } } } catch (_: Exception) {}
            try {
                val t = videoTrack
                if (t != null) extraPreviewSinks.forEach { r -> try { t.removeSink(r) } catch (_: Exception) {} }
            } catch (_: Exception) {}
            try { videoTrack?.dispose() } catch (_: Exception) {}
            videoTrack = null

            try { videoSource?.dispose() } catch (_: Exception) {}
            videoSource = null

            try { surfaceTextureHelper?.dispose() } catch (_: Exception) {}
            surfaceTextureHelper = null
        } catch (_: Exception) {
            return
        } finally {
            // stop watchdog
            cancelFirstFrameWatchdog()
            isPreviewing = false
            Log.d(TAG, "stopPreview: preview stopped")
        }
    }

    /**
     * 判断当前是否处于本地预览状态
     */
    fun isOnPreview(): Boolean = isPreviewing

    /**
     * Switch between front and back cameras at runtime.
     *
     * The resulting facing (front/back) is stored in the stream config.
     */
    fun switchCamera(callback: CameraVideoCapturer.CameraSwitchHandler? = null) {
        // Runs on IO. It looks for the first device facing the other way, creates a capturer for
        // it and swaps it in through switchVideoCapturer, reporting each outcome to the callback
        // on the main thread.
        coroutineScope.launch(Dispatchers.IO) {
            try {
                val enumerator = ensureCameraEnumerator()
                if (enumerator == null) {
                    withContext(Dispatchers.Main) { reportEnumeratorNull(callback) }
                    return@launch
                }

                val currentName = currentCameraName
                if (currentName == null) {
                    withContext(Dispatchers.Main) { reportCurrentCameraUnknown(callback) }
                    return@launch
                }

                Log.d(TAG, "Available cameras: ${enumerator.deviceNames.joinToString(", ")}; current: $currentName")

                // A current device that reports neither facing counts as not front, so the search
                // then looks for a front camera.
                val currentlyFront = enumerator.isFrontFacing(currentName)
                val targetName = enumerator.deviceNames.firstOrNull { name ->
                    if (currentlyFront) enumerator.isBackFacing(name) else enumerator.isFrontFacing(name)
                }

                if (targetName == null) {
                    withContext(Dispatchers.Main) { notifySwitchNoOpposite(callback) }
                    return@launch
                }

                // The target can equal the current name only when that device reports both front
                // and back facing; the switch is then reported as done with nothing changed.
                if (targetName == currentName) {
                    withContext(Dispatchers.Main) { notifySwitchDone(callback, currentlyFront) }
                    return@launch
                }

                val newCapturer = enumerator.createCapturer(targetName, cameraEventsHandler())
                if (newCapturer == null) {
                    withContext(Dispatchers.Main) { notifySwitchCreateFailed(callback, targetName) }
                    return@launch
                }

                val switched = switchVideoCapturer(newCapturer)
                if (switched) {
                    currentCameraName = targetName
                    val nowFront = enumerator.isFrontFacing(targetName)
                    // The new facing is written to streamConfig as "front" or "back".
                    streamConfig.facing = if (nowFront) "front" else "back"
                    // Update stream rotation for the new camera and reset the cached frame rotation
                    updateStreamRotationForOrientation()
                    // Clearing the cached rotation lets the first frame from the new camera set
                    // the baseline again.
                    baseFrameRotation = null
                    applyPreviewTransform()
                    withContext(Dispatchers.Main) { notifySwitchDoneNow(callback, nowFront) }
                } else {
                    // dispose new capturer on failure to avoid leaks
                    try { newCapturer.dispose() } catch (_: Exception) {}
                    withContext(Dispatchers.Main) { reportSwitchFailed(callback) }
                }
            } catch (t: Exception) {
                Log.e(TAG, "switchCamera failed with exception", t)
                withContext(Dispatchers.Main) { reportSwitchException(callback, t) }
            }
        }
    }

    /**
     * 切换推流编码方向（竖屏/横屏）。
     */
    fun switchOrientation() {
        // Toggles between portrait and landscape and goes through setStreamOrientation, so the
        // same early return and updates apply.
        val newOrientation = if (streamOrientation == StreamOrientation.PORTRAIT) {
            StreamOrientation.LANDSCAPE
        } else {
            StreamOrientation.PORTRAIT
        }
        setStreamOrientation(newOrientation)
    }

    /**
     * 设置推流端朝向。
     * - 竖屏时输出高大于等于宽，横屏时输出宽大于等于高；
     * - 本地预览同步刷新镜像。
     */
    fun setStreamOrientation(orientation: StreamOrientation) {
        // Same orientation returns before streamConfig is touched.
        if (streamOrientation == orientation) return
        // Only the output format is changed here; the camera capture format is left as it is.
        streamConfig.orientation = orientation
        this.streamOrientation = orientation
        baseFrameRotation = null
        updateStreamRotationForOrientation()
        applyPreviewTransform()
        applyOutputFormatForOrientation()
    }

    /**
     * Each setter applies the preview transform at once. The vertical flags only lead to a warning
     * log there.
     */
    fun setPreviewHorizontalFlip(enable: Boolean) { isPreviewHFlip = enable; applyPreviewTransform() }
    fun setPreviewVerticalFlip(enable: Boolean) { isPreviewVFlip = enable; applyPreviewTransform() }
    fun setStreamHorizontalFlip(enable: Boolean) { isStreamHFlip = enable; applyPreviewTransform() }
    fun setStreamVerticalFlip(enable: Boolean) { isStreamVFlip = enable; applyPreviewTransform() }

    // 当前不做额外的推流旋转补偿
    private fun updateStreamRotationForOrientation() {
        // Leaves streamRotation at 0, so resolveFrameRotation returns each frame's own rotation.
        streamRotation = 0
    }

    /**
     * The baseline is reset whenever the incoming rotation differs, so the result is
     * (frameRotation + streamRotation) % 360. Example: 90 with streamRotation 0 gives 90, so no
     * rotated copy is made in buildFrameInterceptor.
     */
    private fun resolveFrameRotation(frameRotation: Int): Int {
        // 首帧或帧旋转变化时重新记录基准旋转
        if (baseFrameRotation != frameRotation) {
            baseFrameRotation = frameRotation
            updateStreamRotationForOrientation()
        }
        val baseline = baseFrameRotation ?: frameRotation
        return (baseline + streamRotation) % 360
    }

    /**
     * Mirroring is off for screen and bitmap sources. A front camera is mirrored unless the
     * preview horizontal flip is set, and a back camera is mirrored when either horizontal flip is
     * set. Without an enumerator the camera counts as not front. View.post runs the change on the
     * renderer's UI thread, so this can be called from the IO coroutines.
     */
    private fun applyPreviewTransform() {
        val shouldMirror = when {
            isScreenCapturerActive || videoCapturer is ScreenCapturerAndroid || bitmapCapturer != null -> false
            else -> {
                val isFrontCamera = currentCameraName
                    ?.let { cameraEnumerator?.isFrontFacing(it) == true } ?: false
                if (isFrontCamera) !isPreviewHFlip else isPreviewHFlip || isStreamHFlip
            }
        }

        localPreviewRenderer?.apply {
            post {
                try {
                    setMirror(shouldMirror)
                    setRotation(0f)
                    setScaleX(1f)
                    setScaleY(1f)
                } catch (e: Exception) {
                }
            }
        }
        // 同步到多渲染目标
        extraPreviewSinks.forEach { r ->
            r.post {
                try {
                    r.setMirror(shouldMirror)
                    r.setRotation(0f)
                    r.setScaleX(1f)
                    r.setScaleY(1f)
                } catch (e: Exception) {
                }
            }
        }
        // Vertical flips are requested but not applied to any renderer or frame; only this warning
        // is logged.
        if (isPreviewVFlip || isStreamVFlip) {
            Log.w(TAG, "Vertical flip requested but not applied: implement frame-level transform if needed.")
        }
    }

    /**
     * Only the output format changes with orientation; the camera keeps its capture format.
     */
    private fun applyOutputFormatForOrientation() {
        updateOutputFormat("orientation")
    }

    /**
     * Example: a configured 1280x720 in portrait gives 720x1280, and a configured 721x1280 in
     * landscape gives 1280x720 after the swap and the odd side is made even. outputFps takes
     * captureFps when it is positive and the configured fps otherwise.
     */
    private fun updateOutputFormat(reason: String) {
        val (targetW, targetH) = resolveOutputSize(streamConfig.width, streamConfig.height, streamOrientation)
        outputWidth = evenSize(targetW)
        outputHeight = evenSize(targetH)
        outputFps = if (captureFps > 0) captureFps else streamConfig.fps
        // Both targets take the resolved size; the 3-argument form would normalise it to max/min sides.
        videoSource?.adaptOutputFormat(outputWidth, outputHeight, outputWidth, outputHeight, outputFps)
        Log.d(TAG, "updateOutputFormat($reason): out=${outputWidth}x$outputHeight@$outputFps orient=$streamOrientation")
    }

    /**
     * Puts the longer side on height for portrait and on width for landscape, after clamping each
     * side to at least 1. Example: 1920x1080 portrait gives 1080x1920, and 720x1280 landscape
     * gives 1280x720.
     */
    private fun resolveOutputSize(width: Int, height: Int, orientation: StreamOrientation): Pair<Int, Int> {
        val w = width.coerceAtLeast(1)
        val h = height.coerceAtLeast(1)
        return if (orientation == StreamOrientation.PORTRAIT) {
            if (w >= h) h to w else w to h
        } else {
            if (w >= h) w to h else h to w
        }
    }

    /**
     * Values are clamped to at least 1. With no known formats the request is returned unchanged
     * with reason "no_formats".
     */
    private fun resolveCaptureDecision(userWidth: Int, userHeight: Int, targetFps: Int): CaptureDecision {
        val reqWidth = userWidth.coerceAtLeast(1)
        val reqHeight = userHeight.coerceAtLeast(1)
        val reqFps = targetFps.coerceAtLeast(1)

        val formats = resolveSupportedFormats()
        if (formats.isEmpty()) {
            return CaptureDecision(reqWidth, reqHeight, reqFps, "no_formats")
        }

        return selectCaptureDecision(reqWidth, reqHeight, reqFps, formats)
    }

    /**
     * Uses the current camera; before one is opened it takes the first device with the configured
     * facing, or failing that the first device.
     */
    private fun resolveSupportedFormats(): List<CaptureFormat> {
        val enumerator = ensureCameraEnumerator() ?: return emptyList()
        val cameraName = currentCameraName ?: selectCameraNameForFormat(enumerator) ?: return emptyList()
        return enumerator.getSupportedFormats(cameraName)
    }

    /**
     * Works through four tiers and compares sizes by long and short side, so orientation does not
     * matter. Example: a request for 1280x720@30 with 1920x1080, 1280x720 and 640x480, each at
     * 15-30 fps, gives 1280x720@30 ("full_match"); if every range stops at 24 fps it gives
     * 1280x720@24 ("fps_downgrade").
     */
    private fun selectCaptureDecision(
        requestedWidth: Int,
        requestedHeight: Int,
        targetFps: Int,
        formats: List<CaptureFormat>
    ): CaptureDecision {
        val reqLong = maxOf(requestedWidth, requestedHeight)
        val reqShort = minOf(requestedWidth, requestedHeight)

        val fullMatch = formats.filter {
            fmtLong(it) >= reqLong && fmtShort(it) >= reqShort && supportsFps(targetFps, it)
        }
        if (fullMatch.isNotEmpty()) {
            // Among matching formats the smallest area wins, which keeps capture close to the
            // requested size.
            val picked = fullMatch.minByOrNull { formatArea(it) } ?: fullMatch.first()
            return CaptureDecision(picked.width, picked.height, targetFps, "full_match")
        }

        val sizeMatch = formats.filter { fmtLong(it) >= reqLong && fmtShort(it) >= reqShort }
        if (sizeMatch.isNotEmpty()) {
            val picked = sizeMatch.minByOrNull { formatArea(it) } ?: sizeMatch.first()
            // The fps is capped at the format's maximum and never raised above the request.
            val supportedFps = minOf(targetFps, formatMaxFps(targetFps, picked))
            return CaptureDecision(picked.width, picked.height, supportedFps, "fps_downgrade")
        }

        // This tier keeps the requested fps and long side but accepts a shorter short side.
        val longMatch = formats.filter { fmtLong(it) >= reqLong && supportsFps(targetFps, it) }
        if (longMatch.isNotEmpty()) {
            val picked = longMatch.minWithOrNull(CaptureDecisionTieBreakA(CaptureDecisionByLong(reqLong))) ?: longMatch.first()
            return CaptureDecision(picked.width, picked.height, targetFps, "short_downgrade")
        }

        // Last resort: the smallest sum of side differences, with ties broken by area. Example: a
        // request for 1920x1080 against 1280x720 (distance 640+360=1000) and 640x480
        // (1280+600=1880) picks 1280x720.
        val picked = formats.minWithOrNull(
            compareBy<CaptureFormat> { abs(fmtLong(it) - reqLong) + abs(fmtShort(it) - reqShort) }
                .thenBy { formatArea(it) }
        ) ?: formats.first()
        val supportedFps = minOf(targetFps, formatMaxFps(targetFps, picked))
        return CaptureDecision(picked.width, picked.height, supportedFps, "closest_fallback")
    }

    /**
     * Prefers a device matching the configured facing and otherwise falls back to the first
     * device; returns null when there are no devices.
     */
    private fun selectCameraNameForFormat(enumerator: CameraEnumerator): String? {
        val facing = config.facing
        val preferFront = facing == CameraHelper.Facing.FRONT
        val names = enumerator.deviceNames
        val preferred = names.firstOrNull { name ->
            if (preferFront) enumerator.isFrontFacing(name) else enumerator.isBackFacing(name)
        }
        return preferred ?: names.firstOrNull()
    }

    /**
     * Example: a target of 30 becomes 30000, which a range of 15000..30000 supports and a range of
     * 7500..24000 does not.
     */
    private fun supportsFps(targetFps: Int, format: CaptureFormat): Boolean {
        // The range check is inclusive at both ends; the range is in fps x 1000.
        return format.framerate.min <= targetFps * 1000 && format.framerate.max >= targetFps * 1000
    }

    /**
     * Example: a maximum of 24000 gives 24, and a maximum below 1000 is lifted to 1.
     */
    private fun formatMaxFps(targetFps: Int, format: CaptureFormat): Int {
        return (format.framerate.max / 1000).coerceAtLeast(1)
    }

    /**
     * Stores the new format and, if capture is running, changes it on the fly; when
     * changeCaptureFormat throws, a camera restart is scheduled, and the restart reads the values
     * just stored.
     */
    private fun updateCaptureFormatIfNeeded(targetWidth: Int, targetHeight: Int, targetFps: Int, reason: String) {
        if (captureWidth == targetWidth && captureHeight == targetHeight && captureFps == targetFps) {
            return
        }
        captureWidth = targetWidth
        captureHeight = targetHeight
        captureFps = targetFps
        try {
            // A capturer not yet started takes the stored format from startCapture.
            if (isCaptureRunning) videoCapturer?.changeCaptureFormat(captureWidth, captureHeight, captureFps)
        } catch (e: Exception) {
            Log.w(TAG, "changeCaptureFormat($reason) fallback via restart: ${e.message}")
            scheduleCameraRestart(reason)
        }
    }

    /**
     * Wraps the source's observer and passes a lambda that builds a frame interceptor with
     * buildFrameInterceptor.
     */
    private fun createCapturerObserver(downstream: CapturerObserver): InterceptingCapturerObserver {
        return InterceptingCapturerObserver(downstream) { buildFrameInterceptor() }
    }

    /**
     * Re-stamps a frame's rotation when resolveFrameRotation differs, then hands it to the current
     * external interceptor. A null result or an exception from that interceptor forwards the frame
     * it was given. A new frame returned by it replaces the rotated copy, which is then released;
     * the incoming frame is never released here.
     */
    private fun buildFrameInterceptor(): VideoFrameInterceptor {
        return VideoFrameInterceptor { frame ->
            val original = frame
            var f = frame
            val targetRotation = resolveFrameRotation(f.rotation)
            if (targetRotation != f.rotation) {
                // retain adds a buffer reference for the copy built on the same buffer, so
                // releasing the copy does not free the buffer still held by the incoming frame.
                f.retain()
                f = VideoFrame(f.buffer, targetRotation, f.timestampNs)
            }
            // The volatile field is read for each frame, so changing the interceptor takes effect
            // on the next frame.
            val ext = videoFrameInterceptor
            if (ext == null) {
                f
            } else {
                val out = try {
                    ext.process(f)
                } catch (t: Throwable) {
                    Log.w(TAG, "外部拦截器处理异常: ${t.message}")
                    null
                }
                when {
                    out == null -> f
                    out === f -> out
                    else -> {
                        // Only the rotated copy is owned here; the original frame belongs to the caller
                        if (f !== original) {
                            try { f.release() } catch (_: Exception) {}
                        }
                        out
                    }
                }
            }
        }
    }

    /**
     * Example: 721 gives 720, 1 and 0 are raised to 2, and 1280 stays 1280.
     */
    private fun evenSize(value: Int): Int {
        val v = value.coerceAtLeast(2)
        return if (v % 2 == 0) v else v - 1
    }

    /**
     * The first call parks the camera capturer, disables the interceptor, saves the capture state
     * and starts a bitmap capturer at the configured output size. Later calls only swap the
     * bitmap. Returns false for a recycled bitmap, with no video source, when there is no helper,
     * or on any exception.
     */
    fun setBitmapAsVideoSource(bitmap: Bitmap): Boolean {
        Log.d(TAG, "setBitmapAsVideoSource called, bitmap size: ${bitmap.width}x${bitmap.height}")
        Log.d(TAG, "Current capture resolution: ${captureWidth}x${captureHeight}")

        if (bitmap.isRecycled) {
            Log.e(TAG, "setBitmapAsVideoSource: bitmap is recycled")
            return false
        }

        // Check if videoSource exists
        if (videoSource == null) {
            Log.e(TAG, "setBitmapAsVideoSource: videoSource is null")
            return false
        }

        // Check if we already have a BitmapVideoCapturer running - just update the bitmap
        if (bitmapCapturer != null) {
            // Once a bitmap source is running, only the image changes; capture size and sender
            // state stay as they are.
            bitmapCapturer?.updateBitmap(bitmap)
            Log.d(TAG, "BitmapVideoCapturer updated with new bitmap")
            return true
        }

        // First time: create and switch to BitmapVideoCapturer gently (do not dispose EGL helper)
        try {
            val c = BitmapVideoCapturer(bitmap)
            // Set scale mode to FIT to preserve aspect ratio
            c.setScaleMode(BitmapVideoCapturer.Companion.ScaleMode.FIT)
            Log.d(TAG, "BitmapVideoCapturer created with FIT scale mode")

            // Stop previous camera capturer (do not dispose helper)
            if (videoCapturer != null && previousCameraCapturer == null) {
                previousCameraCapturer = videoCapturer
                try {
                    videoCapturer?.stopCapture()
                    Log.d(TAG, "Previous camera capturer stopped (gentle, not disposed)")
                } catch (e: Exception) {
                    Log.w(TAG, "Stop previous camera capturer fail: ${e.message}")
                }
            }

            // Temporarily disable beauty interceptor for bitmap source, restore later
            if (videoFrameInterceptor != null) {
                savedInterceptorWhileBitmap = videoFrameInterceptor
                videoFrameInterceptor = null
                Log.d(TAG, "Beauty interceptor disabled for bitmap source")
            }

            // Save current capture state if not saved yet
            if (savedCaptureStateWhileBitmap == null) {
                savedCaptureStateWhileBitmap = CaptureState(captureWidth, captureHeight, captureFps)
            }

            // Switch output format to the configured stream size for the current orientation
            val (targetWidth, targetHeight) = resolveOutputSize(
                streamConfig.width,
                streamConfig.height,
                streamOrientation
            )
            // Example: a configured 1280x720 in portrait gives a bitmap capture size of 720x1280.
            captureWidth = evenSize(targetWidth)
            captureHeight = evenSize(targetHeight)
            captureFps = if (captureFps > 0) captureFps else streamConfig.fps

            // Initialize and start the bitmap capturer with existing helper
            val source = videoSource!!
            surfaceTextureHelper?.let { helper ->
                val wrappedObserver = createCapturerObserver(source.capturerObserver)
                activeCapturerObserver = wrappedObserver
                c.initialize(helper, context, wrappedObserver)
                c.startCapture(captureWidth, captureHeight, captureFps)
                // Apply and start
                videoCapturer = c
                bitmapCapturer = c
                isCaptureRunning = true
                // Capture and video sending are forced on so that the still image is actually sent
                // even if the camera had been turned off.
                captureVideoEnabled = true
                sendVideoEnabled = true
                applyVideoSenderState()
                applyPreviewTransform()

                Log.i(TAG, "Successfully switched to BitmapVideoCapturer (gentle)")
                Log.d(TAG, "Bitmap will be scaled to fit ${captureWidth}x${captureHeight} with aspect ratio preserved")
                return true
            } ?: run {
                Log.w(TAG, "surfaceTextureHelper is null, cannot initialize bitmap capturer")
            }
            return false
        } catch (e: Exception) {
            Log.e(TAG, "Exception in setBitmapAsVideoSource", e)
            return false
        }
    }

    /**
     * Start screen capture using MediaProjection permission data from an Activity result.
     * On success, switches the capture pipeline to screen capturer. On failure returns false.
     */
    fun startScreenCapture(data: Intent, width: Int? = null, height: Int? = null, fps: Int? = null): Boolean {
        // Returns true if screen capture is already running, and false without a video source,
        // which only publish or preview creates.
        if (isScreenCapturerActive) return true
        val source = videoSource ?: run { Log.e(TAG, "startScreenCapture failed: videoSource is null (publish/preview not ready)"); return false }

        // Prepare target capture size/fps: allow overrides, otherwise keep the current values
        val targetW = width ?: captureWidth
        val targetH = height ?: captureHeight
        val targetFps = fps ?: captureFps
        // Any override replaces the stored capture format, and an omitted value keeps the current
        // one.
        captureWidth = targetW
        captureHeight = targetH
        captureFps = targetFps

        // Ensure output format is updated as well
        updateOutputFormat("screenCapture")

        // Recreate surfaceTextureHelper (and eglBase if missing)
        try { surfaceTextureHelper?.dispose() } catch (_: Exception) {}; surfaceTextureHelper = null
        // A new EGL context is created only if none exists; the helper is always recreated on it.
        if (eglBase == null) eglBase = EglBase.create()
        if (surfaceTextureHelper == null) {
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase!!.eglBaseContext)
        }

        // Create screen capturer
        val capturer: VideoCapturer = try {
            // When the system or the user stops the projection, the callback returns to the camera
            // through stopScreenCapture.
            object : MediaProjection.Callback() {
                override fun onStop() {
                    Log.w(TAG, "MediaProjection stopped by system/user")
                    stopScreenCapture()
                }
            }.let { projectionCallback ->
                ScreenCapturerAndroid(data, projectionCallback)
            }
        } catch (e: Exception) {
            Log.e(TAG, "startScreenCapture: create capturer failed: ${e.message}")
            return false
        }

        // Disable beauty interceptor during screen capture
        savedInterceptorWhileScreen = videoFrameInterceptor
        // The interceptor is saved and then cleared, so screen frames pass without it; a failed
        // switch puts it back.
        videoFrameInterceptor = null

        applyPreviewTransform()

        // Switch to screen capturer
        val ok = switchVideoCapturer(capturer)
        // Only after a successful switch is the capturer kept, the source marked as screencast and
        // the active flag set; otherwise the new capturer is disposed.
        if (ok) {
            screenCapturer = capturer
            // Mark the video source as screencast
            try { videoSource?.setIsScreencast(true) } catch (_: Exception) {}
            isScreenCapturerActive = true
            applyPreviewTransform()
        } else {
            // restore beauty if failed
            savedInterceptorWhileScreen?.let { videoFrameInterceptor = it }
            savedInterceptorWhileScreen = null
            // Cleanup capturer if failed
            try { capturer.dispose() } catch (_: Exception) {}
        }
        return ok
    }

    /**
     * Returns true when no screen capture is active. It prefers the parked camera and creates a
     * new one only when none was kept, then restores screencast mode, the interceptor and the
     * mirror settings after a successful switch.
     */
    fun stopScreenCapture(): Boolean {
        if (!isScreenCapturerActive) return true
        // Prefer cached camera capturer; otherwise create a new one
        val fallback = previousCameraCapturer ?: createVideoCapturer(cameraEventsHandler())
        // Without any camera capturer the screen capture keeps running and false is returned.
        if (fallback == null) {
            Log.e(TAG, "stopScreenCapture: no camera capturer to restore")
            return false
        }
        // switchVideoCapturer disposes the screen capturer it replaces; the stop and dispose below
        // swallow their errors when they act on it again.
        val ok = switchVideoCapturer(fallback)
        if (ok) {
            // Dispose screen capturer to free resources
            try { screenCapturer?.stopCapture() } catch (_: Exception) {}
            try { screenCapturer?.dispose() } catch (_: Exception) {}
            screenCapturer = null
            isScreenCapturerActive = false
            // Clear cached camera capturer
            previousCameraCapturer = null
            // Turn off screencast mode for camera
            try { videoSource?.setIsScreencast(false) } catch (_: Exception) {}
            // Restore beauty interceptor
            savedInterceptorWhileScreen?.let { videoFrameInterceptor = it }
            savedInterceptorWhileScreen = null
            // Re-apply the preview transform for the camera
            applyPreviewTransform()
            restoreBeautyIfPossible()
        }
        return ok
    }

    /**
     * Does nothing when no interceptor was ever set, so an empty cache never clears one set
     * elsewhere.
     */
    private fun restoreBeautyIfPossible() {
        // Re-applies the cached beauty interceptor when neither screen nor bitmap capture is active
        if (!isScreenCapturerActive && bitmapCapturer == null) {
            if (cachedBeautyInterceptor != null) {
                videoFrameInterceptor = cachedBeautyInterceptor
            }
        }
    }

    /**
     * Returns at once unless a bitmap source is active. It disposes the bitmap capturer, restores
     * the saved capture size, then initialises and starts the parked or a newly created camera
     * with a fresh wrapping observer, and brings back the interceptor held during the bitmap
     * source.
     */
    fun restoreCameraVideoSource() {
        if (bitmapCapturer == null) return
        try {
            // Stop and dispose bitmap capturer
            try { bitmapCapturer?.stopCapture() } catch (_: Exception) {}
            try { bitmapCapturer?.dispose() } catch (_: Exception) {}
            bitmapCapturer = null
            Log.d(TAG, "Bitmap capturer stopped & disposed")

            // Prefer the previous camera capturer; otherwise create a new one
            val toRestore = previousCameraCapturer ?: createVideoCapturer(cameraEventsHandler())
            if (toRestore == null) {
                Log.e(TAG, "restoreCameraVideoSource: no camera capturer available")
                previousCameraCapturer = null
                return
            }

            // Restore capture state if saved
            savedCaptureStateWhileBitmap?.let { st ->
                captureWidth = st.width; captureHeight = st.height; captureFps = st.fps
                // The saved state is cleared so that the next bitmap switch records the camera's
                // values again.
                savedCaptureStateWhileBitmap = null
            }

            val source = videoSource ?: run {
                Log.e(TAG, "restoreCameraVideoSource: videoSource null"); return
            }
            val helper = surfaceTextureHelper ?: run {
                Log.e(TAG, "restoreCameraVideoSource: surfaceTextureHelper null"); return
            }
            // Reinitialize and start the restored capturer
            val wrappedObserver = createCapturerObserver(source.capturerObserver)
            activeCapturerObserver = wrappedObserver
            toRestore.initialize(helper, context, wrappedObserver)
            // Capture starts with the restored camera format, not the bitmap output size.
            toRestore.startCapture(captureWidth, captureHeight, captureFps)
            videoCapturer = toRestore
            isCaptureRunning = true
            Log.d(TAG, "Camera capturer restored")
            scheduleFirstFrameWatchdog("restore_camera")

            // Reset rotation cache and apply preview transforms
            baseFrameRotation = null
            // The rotation cache is cleared so that the first camera frame sets a new baseline.
            applyPreviewTransform()

            // Restore beauty interceptor if previously disabled
            savedInterceptorWhileBitmap?.let { f ->
                videoFrameInterceptor = f
                savedInterceptorWhileBitmap = null
                Log.d(TAG, "Beauty interceptor restored after camera source")
            }

            // Clearing the parked camera here means a later screen or bitmap switch parks the
            // capturer that is current then.
            previousCameraCapturer = null
        } catch (e: Exception) {
            Log.e(TAG, "restoreCameraVideoSource failed", e)
        }
    }

    /**
     * Picks a capture format for the requested size at the configured fps, applies it to the
     * running capturer or restarts it, and then refreshes the output format.
     */
    fun changeResolution(width: Int, height: Int) {
        val decision = resolveCaptureDecision(width, height, streamConfig.fps)
        Log.d(TAG, "Capture decision(changeResolution/${decision.reason}): req=${width}x${height}@${streamConfig.fps} -> ${decision.width}x${decision.height}@${decision.fps}")
        updateCaptureFormatIfNeeded(decision.width, decision.height, decision.fps, "changeResolution/${decision.reason}")
        updateOutputFormat("changeResolution/${decision.reason}")
    }

    /**
     * Add an additional preview sink (e.g., local SurfaceViewRenderer)
     * Automatically initializes the renderer.
     */
    fun addPreviewSink(renderer: SurfaceViewRenderer) {
        // Creates the EGL context if needed and initialises and configures the renderer; a
        // renderer already registered only has the transform applied again. A new renderer is
        // bound right away if a track exists, and otherwise when publish or startPreview creates
        // one.
        try {
            // Initialize EGL context if not already done (needed for SurfaceViewRenderer)
            if (eglBase == null) {
                eglBase = if (sharedEglContext != null) {
                    EglBase.create(sharedEglContext)
                } else {
                    EglBase.create()
                }
            }

            // SurfaceViewRenderer must be initialized after the EGL context is ready
            // and before adding the sink
            try {
                // An init that throws, for example on a renderer already initialised, is only
                // logged and the sink is still added.
                renderer.init(eglBase!!.eglBaseContext, null)
                Log.d(TAG, "Initialized SurfaceViewRenderer for preview sink")
            } catch (e: Exception) {
                // Already initialized or failed, continue anyway
                Log.d(TAG, "SurfaceViewRenderer already initialized or init failed: ${e.message}")
            }

            configurePreviewRenderer(renderer)

            if (extraPreviewSinks.contains(renderer)) {
                applyPreviewTransform()
                return
            }
            extraPreviewSinks.add(renderer)

            // If video track already exists, add sink immediately (dynamic binding)
            videoTrack?.let { track ->
                try {
                    track.addSink(renderer)
                    Log.d(TAG, "Added preview sink to video track")
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to add sink to video track: ${e.message}")
                }
            }

            applyPreviewTransform()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to add preview sink", e)
        }
    }

    /** Remove preview sink */
    fun removePreviewSink(renderer: SurfaceViewRenderer) {
        try {
            // Only detaches the renderer; releasing it is left to the caller.
            extraPreviewSinks.remove(renderer)
            videoTrack?.let { track ->
                try {
                    track.removeSink(renderer)
                } catch (_: Exception) {
                    // Ignore if sink was not added or already removed
                }
            }
        } catch (_: Exception) {
            // No-op: best-effort detach
        }
    }

    /**
     * Aspect-fit scaling with the hardware scaler; errors are ignored so that configuration never
     * blocks binding.
     */
    private fun configurePreviewRenderer(renderer: SurfaceViewRenderer) {
        try {
            renderer.setEnableHardwareScaler(true)
            renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        } catch (_: Exception) {
            // Ignore renderer configuration failures
        }
    }

    /**
     * Expose available camera formats, keyed by device name.
     */
    fun listCameraFormats(): Map<String, List<CameraEnumerationAndroid.CaptureFormat>> {
        // Uses its own enumerator, chosen only by Camera2 support, so it ignores the Camera1
        // fallback and the config preference.
        val enumerator: CameraEnumerator = if (Camera2Enumerator.isSupported(context)) {
            Camera2Enumerator(context)
        } else {
            Camera1Enumerator(true)
        }
        // Each device's formats are sorted by pixel count, then by maximum and minimum frame rate,
        // so the smallest size with the lowest rates comes first.
        return buildMap {
            enumerator.deviceNames.forEach { deviceId ->
                val formats = enumerator.getSupportedFormats(deviceId)!!
                put(
                    deviceId,
                    formats.sortedWith(
                        compareBy<CameraEnumerationAndroid.CaptureFormat> { it.width * it.height }
                            .thenBy { it.framerate.max }
                            .thenBy { it.framerate.min }
                    )
                )
            }
        }
    }

    /**
     * Start stats collection if not already running
     */
    internal fun startStatsCollection() {
        // Does nothing if a collector is already running. The lambda reads peerConnection on each
        // call, so a connection replaced or nulled by a stop is seen by the collector.
        if (statsCollector != null) return
        statsCollector = RtcStatsCollector(coroutineScope).apply {
            start({ peerConnection }, object : RtcStatsCollector.Listener {
                override fun onStats(report: RtcStatsCollector.RtcStatsSnapshot) {
                    // Each snapshot becomes a Publishing state with detail "stats"; bitrate_kbps
                    // is the sum of the video and audio uplink bitrates.
                    val extras = mapOf(
                        "protocol" to "whip",
                        "fps" to report.uplink.fps,
                        "rtt_ms" to report.rttMs,
                        "bitrate_kbps" to (report.uplink.videoBitrateKbps + report.uplink.audioBitrateKbps),
                        "video_bitrate_kbps" to report.uplink.videoBitrateKbps,
                        "audio_bitrate_kbps" to report.uplink.audioBitrateKbps,
                        "width" to report.uplink.width,
                        "height" to report.uplink.height,
                        "video_codec" to report.uplink.videoCodec,
                        "audio_codec" to report.uplink.audioCodec,
                    )
                    dispatchState(LiveState.Publishing, "stats", extras)
                }
            })
        }
    }

    /**
     * Stop stats collection if running
     */
    internal fun stopStatsCollection() {
        // Stops and drops the collector so that the next startStatsCollection creates a new one.
        statsCollector?.stop()
        statsCollector = null
    }

    /**
     * Matches substrings of the lowercased message in order and the first match wins, so a message
     * containing both "timeout" and "401" maps to the timeout text. Without any match the raw
     * message is returned, or a generic text when there is none.
     */
    internal fun mapErrorToFriendlyMessage(e: Exception): String {
        val msg = e.message?.lowercase().orEmpty()
        return when {
            msg.contains("unknownhostexception") -> "无法解析服务器地址"
            msg.contains("sockettimeout") || msg.contains("timeout") -> "连接超时"
            msg.contains("connectexception") || msg.contains("failed to connect") -> "无法连接到服务器"
            msg.contains("401") || msg.contains("unauthorized") -> "鉴权失败，请检查推流密钥"
            msg.contains("403") || msg.contains("forbidden") -> "服务器拒绝访问"
            msg.contains("404") -> "WHIP端点不存在"
            msg.contains("ice") && msg.contains("fail") -> "ICE连接失败，请检查网络"
            else -> e.message ?: "未知错误"
        }
    }

    // 选择出的捕获参数
    private data class CaptureDecision(val width: Int, val height: Int, val fps: Int, val reason: String)

    /**
     * The camera's capture size and fps, saved before the first switch to a bitmap source.
     */
    private data class CaptureState(val width: Int, val height: Int, val fps: Int)
}

/**
 * The product is computed in Long, and it is the same for 1280x720 and 720x1280.
 */
internal fun formatArea(format: CaptureFormat): Long {
    return fmtLong(format).toLong() * fmtShort(format).toLong()
}

/**
 * Example: 720x1280 gives a long side of 1280, whatever the orientation of the format.
 */
internal fun fmtLong(format: CaptureFormat): Int = maxOf(format.width, format.height)

/**
 * Example: 1280x720 gives a short side of 720.
 */
internal fun fmtShort(format: CaptureFormat): Int = minOf(format.width, format.height)
