package com.allerix.sellycloudsdk

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.allerix.sellycloudsdk.stats.RtcStatsCollector
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpSender
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * WebRTC 推流核心客户端。
 *
 * 基于 WebRTC 实现，通过 WHIP（WebRTC-HTTP Ingestion Protocol）
 * 协议将音视频流推送到服务器。
 */
class WhipClient(
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val localPreviewRenderer: SurfaceViewRenderer? = null,
    private val sharedEglContext: EglBase.Context? = null,
    private val streamConfig: StreamConfig
) {

    companion object {
        private const val TAG = "WhipClient"
        /**
         * Companion state, so it is shared by every WhipClient instance in the process.
         */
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
    private var liveStateListener: LiveStateListener? = null

    // WebRTC 核心对象
    internal var eglBase: EglBase? = null
    private var peerConnectionFactory: PeerConnectionFactory? = null
    internal var peerConnection: PeerConnection? = null
    private var videoCapturer: VideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    internal var audioSource: AudioSource? = null
    internal var audioTrack: AudioTrack? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var activeCapturerObserver: CapturerObserver? = null
    private var videoSender: RtpSender? = null
    private var audioSender: RtpSender? = null

    // 发送与采集控制标志
    @Volatile
    private var audioEnabled: Boolean = true
    @Volatile
    private var captureVideoEnabled: Boolean = true  // 是否采集视频帧
    @Volatile
    private var sendVideoEnabled: Boolean = true     // 是否发送视频到服务器
    @Volatile
    private var sendAudioEnabled: Boolean = true     // 是否发送音频到服务器
    @Volatile
    private var isCaptureRunning: Boolean = false
    @Volatile
    internal var isPublishing: Boolean = false
    @Volatile
    internal var userInitiatedStop: Boolean = false

    @Volatile
    private var lastWhipUrl: String = ""

    private val publishLock = Any()

    // 预览与镜像
    @Volatile
    private var videoFrameInterceptor: VideoFrameInterceptor? = null
    private val extraPreviewSinks = mutableSetOf<SurfaceViewRenderer>()
    private var isPreviewHFlip = false
    private var isPreviewVFlip = false
    private var isStreamHFlip = false
    private var isStreamVFlip = false
    private var streamOrientation: StreamOrientation = streamConfig.orientation
    private var streamRotation: Int = 0

    // 帧旋转估算
    @Volatile
    private var baseFrameRotation: Int? = null
    private var captureWidth = 1280
    private var captureHeight = 720
    private var captureFps = 30

    // 输出分辨率与帧率
    private var outputWidth: Int = 0
    private var outputHeight: Int = 0
    private var outputFps: Int = 0

    // Bitmap 捕获器状态（用 BitmapVideoCapturer 替换相机采集）
    private var bitmapCapturer: BitmapVideoCapturer? = null
    private var screenCapturer: VideoCapturer? = null

    /**
     * A snapshot of the capture setup, kept while a bitmap source replaces the camera.
     */
    private data class CaptureState(
        val capturer: VideoCapturer?,
        val cameraName: String?,
        val prevHFlip: Boolean,
        val prevVFlip: Boolean,
        val captureVideoEnabled: Boolean,
        val sendVideoEnabled: Boolean,
        val captureRunning: Boolean,
        val interceptor: VideoFrameInterceptor?
    )

    private var savedCaptureStateWhileBitmap: CaptureState? = null
    private var previousCameraCapturer: VideoCapturer? = null

    private var savedInterceptorWhileBitmap: VideoFrameInterceptor? = null
    private var savedInterceptorWhileScreen: VideoFrameInterceptor? = null
    private var isScreenCapturerActive = false

    // 美颜相机模式：缓存拦截器用于切换时恢复
    private var cachedBeautyInterceptor: VideoFrameInterceptor? = null
    private var cachedBeautyEnabled = false

    private var currentCameraName: String? = null
    private var cameraEnumerator: CameraEnumerator? = null
    private var forceCamera1Fallback = false
    private var lastCamera2ErrorAtMs: Long = 0L
    @Volatile private var firstFrameReceived = false
    @Volatile private var firstFrameWatchdogId = 0
    private val firstFrameTimeoutMs = 3000L
    private val camera2FallbackWindowMs = 3000L

    // 预览状态
    @Volatile
    private var isPreviewing = false
    private val previewStarting = AtomicBoolean(false)

    // ICE 重连
    private var iceRestartJob: Job? = null
    private var idleTimeoutMs: Long = 0L
    private val iceRetryIntervalMs = 3000L

    /**
     * Derives the initial streamRotation from the orientation in streamConfig.
     */
    init {
        updateStreamRotationForOrientation()
    }

    /**
     * 根据流配置生成 WHIP 配置
     */
    private val config: WhipConfig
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
        setAudioSendingEnabled(enable)
    }

    /**
     * 设置空闲超时（毫秒），null 表示 0
     */
    fun setIdleTimeoutMs(timeoutMs: Long?) {
        // A null timeout is stored as 0.
        idleTimeoutMs = timeoutMs ?: 0L
    }

    private fun cameraEventsHandler(): CameraVideoCapturer.CameraEventsHandler =
        object : CameraVideoCapturer.CameraEventsHandler {
            override fun onCameraError(errorDescription: String?) {
                Log.e(TAG, "Camera error: $errorDescription")
                // The fallback decision runs before the restart is scheduled, so the restart
                // already sees the new camera mode.
                markCamera2Error(errorDescription)
                scheduleCameraRestart("error:${errorDescription ?: "unknown"}")
            }

            override fun onCameraDisconnected() {
                Log.w(TAG, "Camera disconnected")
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
     * Listener exceptions are caught and logged so a faulty listener cannot break the caller's
     * flow.
     */
    private fun dispatchState(state: LiveState, detail: String? = null, extras: Map<String, Any?>? = null) {
        try {
            Log.d(TAG, "WHIP State: $state, detail: $detail, extras=$extras")
            liveStateListener?.onLiveStateChanged(state, detail, extras)
        } catch (e: Exception) {
            Log.w(TAG, "LiveStateListener dispatch error: ${e.message}")
        }
    }

    /**
     * The restart runs on Dispatchers.IO, off the camera callback thread.
     */
    private fun scheduleCameraRestart(reason: String) {
        coroutineScope.launch(Dispatchers.IO) {
            restartCameraCapture(reason)
        }
    }

    private fun shouldUseCamera1(): Boolean {
        return forceCamera1Fallback || config.preferCamera1 || !Camera2Enumerator.isSupported(context)
    }

    /**
     * Exact negation of shouldUseCamera1(). The two must stay in sync.
     */
    private fun isCamera2Active(): Boolean {
        return !forceCamera1Fallback && !config.preferCamera1 && Camera2Enumerator.isSupported(context)
    }

    private fun shouldFallbackToCamera1(errorDescription: String?): Boolean {
        // Lowercased with Locale.ROOT so the substring matches do not depend on the device locale.
        // A null or empty description never triggers a fallback.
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

    private fun markCamera2Error(errorDescription: String?) {
        // Errors are ignored unless Camera2 is in use. The timestamp is always recorded so a
        // disconnect shortly afterward can still trigger a fallback.
        if (!isCamera2Active() || forceCamera1Fallback) return
        lastCamera2ErrorAtMs = SystemClock.elapsedRealtime()
        if (shouldFallbackToCamera1(errorDescription)) {
            enableCamera1Fallback("camera2_error:${errorDescription ?: "unknown"}")
        }
    }

    /**
     * A disconnect alone does not force Camera1. It must follow a recorded Camera2 error within
     * camera2FallbackWindowMs.
     */
    private fun maybeFallbackToCamera1AfterDisconnect() {
        if (!isCamera2Active() || forceCamera1Fallback) return
        val now = SystemClock.elapsedRealtime()
        // Example: an error recorded at 10_000 ms and a disconnect at 12_500 ms gives 2_500, which
        // is inside the 0..3000 window, so Camera1 is forced. With no error recorded,
        // lastCamera2ErrorAtMs is 0 and elapsed is the full uptime, normally far outside the
        // window.
        val elapsed = now - lastCamera2ErrorAtMs
        if (elapsed in 0..camera2FallbackWindowMs) {
            enableCamera1Fallback("disconnect_after_error")
        }
    }

    /**
     * Idempotent: once forced, Camera1 stays in use for this client, because nothing shown resets
     * forceCamera1Fallback.
     */
    private fun enableCamera1Fallback(reason: String) {
        if (forceCamera1Fallback) return
        forceCamera1Fallback = true
        // Drops the cached enumerator and camera name so nothing chosen under Camera2 is reused.
        cameraEnumerator = null
        currentCameraName = null
        Log.w(TAG, "Camera2 fallback to Camera1: $reason")
    }

    /**
     * Only for a Camera2 CameraVideoCapturer. If no frame arrives within firstFrameTimeoutMs, the
     * client switches to Camera1 and restarts capture.
     */
    private fun scheduleFirstFrameWatchdog(reason: String) {
        if (!isCamera2Active() || forceCamera1Fallback) return
        if (videoCapturer !is CameraVideoCapturer) return
        firstFrameReceived = false
        // Bumping the id makes any earlier watchdog still waiting see a mismatch and exit, so only
        // the most recently scheduled check can trigger a fallback.
        val watchdogId = ++firstFrameWatchdogId
        coroutineScope.launch(Dispatchers.IO) {
            delay(firstFrameTimeoutMs)
            if (watchdogId != firstFrameWatchdogId) return@launch
            if (firstFrameReceived) return@launch
            // Rechecked after the delay because capture may have stopped, or a fallback may
            // already have happened, during the wait.
            if (!isCamera2Active() || forceCamera1Fallback || !isCaptureRunning) return@launch
            Log.w(TAG, "No first frame within ${firstFrameTimeoutMs}ms, fallback to Camera1")
            enableCamera1Fallback("no_first_frame:$reason")
            scheduleCameraRestart("no_first_frame")
        }
    }

    /**
     * Setting firstFrameReceived and bumping the id together make any pending watchdog exit at its
     * id or first-frame check.
     */
    private fun cancelFirstFrameWatchdog() {
        firstFrameReceived = true
        firstFrameWatchdogId++
    }

}
