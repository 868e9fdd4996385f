package com.allerix.sellycloudsdk

import android.content.Context
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.webrtc.AudioTrack
import org.webrtc.CapturerObserver
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpSender
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class WhipClient {
    companion object {
        private const val TAG = "WhipClient"
        private var isWebRtcInitialized = false
    }

    private val context: Context
    private val coroutineScope: CoroutineScope

    // WebRTC 相关
    private val localPreviewRenderer: SurfaceViewRenderer?
    private val sharedEglContext: EglBase.Context?
    private var eglBase: EglBase? = null
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var videoCapturer: VideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var audioTrack: AudioTrack? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var activeCapturerObserver: CapturerObserver? = null
    private var videoSender: RtpSender? = null
    private var audioSender: RtpSender? = null
    // 音频发布状态（与发送态同步）
    @Volatile private var audioEnabled: Boolean = false

    // —— 采集/发送解耦 ——
    @Volatile private var captureVideoEnabled: Boolean = false   // 是否进行视频采集
    @Volatile private var sendVideoEnabled: Boolean = false      // 是否向对端发送视频
    @Volatile private var sendAudioEnabled: Boolean = false      // 是否向对端发送音频
    @Volatile private var isCaptureRunning: Boolean = false      // 采集是否在运行
    @Volatile private var isPublishing: Boolean = false          // 是否处于直播态

    // 视频帧拦截器（如美颜）
    @Volatile private var videoFrameInterceptor: VideoFrameInterceptor? = null

    // 本地预览多路渲染器（除 localPreviewRenderer 外的附加预览）
    private val extraPreviewSinks: MutableSet<SurfaceViewRenderer> = mutableSetOf()

    // 当前采集参数
    private var captureWidth: Int = 0
    private var captureHeight: Int = 0
    private var captureFps: Int = 0

    // 位图视频源及其激活期间暂存的拦截器
    private var bitmapCapturer: BitmapVideoCapturer? = null
    private var savedInterceptorWhileBitmap: VideoFrameInterceptor? = null
    private var cachedBeautyInterceptor: VideoFrameInterceptor? = null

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
        try {
            val params = sender.parameters
            val encodings = params.encodings
            // With null or empty encodings nothing is written back. Edits reach the sender only
            // once the parameters object is assigned back.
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
        captureVideoEnabled = enable
        val capturer = videoCapturer
        if (capturer != null) {
            try {
                // The isCaptureRunning guard makes repeated calls with the same value a no-op
                // instead of starting or stopping the capturer twice.
                if (enable && !isCaptureRunning) {
                    capturer.startCapture(captureWidth, captureHeight, captureFps)
                    isCaptureRunning = true
                    // The first-frame watchdog is re-armed every time capture restarts.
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
        // While a bitmap source is active, the interceptor is parked and the camera interceptor
        // stays null, so bitmap frames are not processed.
        if (bitmapCapturer != null) {
            // While a bitmap source is active, save as pending and keep camera interceptor null
            savedInterceptorWhileBitmap = interceptor
            videoFrameInterceptor = null
        } else {
            videoFrameInterceptor = interceptor
        }
        // This is cached even when null, so passing null also clears what can later be restored.
        cachedBeautyInterceptor = interceptor
    }

    @Volatile private var isPreviewing: Boolean = false
    private val previewStarting = AtomicBoolean(false)

    /**
     * 启动本地预览（不发布）——采集到本地渲染，不创建/不发送 SDP
     */
    fun startPreview() {
        // Preview and publishing are exclusive. A publishing session blocks preview before any
        // other check.
        if (isPublishing) {
            Log.w(TAG, "startPreview ignored: already publishing")
            return
        }
        if (isPreviewing) {
            Log.d(TAG, "startPreview: already previewing")
            return
        }
        // compareAndSet lets only one caller launch setup. The flag is cleared in finally,
        // including on the early return@launch paths.
        if (!previewStarting.compareAndSet(false, true)) {
            Log.d(TAG, "startPreview ignored: already starting")
            return
        }
        coroutineScope.launch(Dispatchers.IO) {
            try {
                // The flag lives in the companion object, so initialization is shared by every
                // instance. On failure it stays false and the next call retries.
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
                        // A renderer init failure is only logged, and preview setup goes on
                        // without it.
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
                    videoCapturer = createVideoCapturer(cameraEventsHandler())
                }
                // If no capturer can be created, setup ends and isPreviewing stays false.
                val capturer = videoCapturer ?: run {
                    Log.e(TAG, "startPreview: failed to create video capturer")
                    return@launch
                }

                // Decide capture/target format
                val decision = resolveCaptureDecision(config.width, config.height, config.fps)
                Log.d(TAG, "Capture decision(preview/${decision.reason}): req=${config.width}x${config.height}@${config.fps} -> ${decision.width}x${decision.height}@${decision.fps}")
                updateCaptureFormatIfNeeded(decision.width, decision.height, decision.fps, reason = "preview/${decision.reason}")

                // Source
                if (videoSource == null) {
                    videoSource = peerConnectionFactory!!.createVideoSource(/* isScreencast */ false)
                }

                updateOutputFormat("preview/${decision.reason}")

                // Surface helper
                if (surfaceTextureHelper == null) {
                    surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThr\u00cfead", eglBase!!.eglBaseContext)
                }

                // Start capture
                // Wrap the source's capturer observer before handing it to the capturer
                videoSource?.let { source ->
                    surfaceTextureHelper?.let { sth ->
                        val wrappedObserver = createCapturerObserver(source.capturerObserver)
                        activeCapturerObserver = wrappedObserver
                        capturer.initialize(sth, context, wrappedObserver)
                        capturer.startCapture(captureWidth, captureHeight, captureFps)
                        // Beauty is restored only after capture has started.
                        restoreBeautyIfPossible()
                        scheduleFirstFrameWatchdog("preview")
                    }
                }

                // Apply preview transform
                applyPreviewTransform()

                // Video track
                if (videoTrack == null) {
                    videoTrack = peerConnectionFactory!!.createVideoTrack("ARDAMSv0", videoSource)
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
                    // Each extra renderer is guarded on its own, so one failing sink does not keep
                    // the rest from attaching.
                    extraPreviewSinks.forEach { r ->
                        try {
                            configurePreviewRenderer(r)
                            videoTrack?.addSink(r)
                        } catch (_: Exception) {}
                    }
                } catch (_: Exception) {}

                dispatchState(LiveState.Idle, "初始化预览")
                // isPreviewing becomes true only after every step above has completed.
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
        if (isPublishing) {
            Log.w(TAG, "stopPreview ignored: currently publishing")
            return
        }
        // This is a no-op unless a preview finished starting.
        if (!isPreviewing) return
        try {
            // The capturer is stopped before the track and source are disposed. Sinks are removed
            // before the track is disposed.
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

            // eglBase and peerConnectionFactory are not released here, so the next startPreview
            // reuses them.
            try { surfaceTextureHelper?.dispose() } catch (_: Exception) {}
            surfaceTextureHelper = null
        } catch (_: Exception) {
            // The finally block still runs on this return, so the watchdog is cancelled and
            // isPreviewing is reset.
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
}
