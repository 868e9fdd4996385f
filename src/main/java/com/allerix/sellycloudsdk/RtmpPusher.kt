/*
 * Drives an RTMP live push on Android by wrapping a RootEncoder GenericStream that owns the
 * microphone, the video source, the OpenGL preview and the encoders. Construction prepares AAC
 * audio and H264 video from StreamConfig, pushes the flip flags and listens for preview resizes;
 * startPush starts the preview itself if it is off. startPush picks a URL from a direct
 * publishUrl, a proxy-resolved host or the configured host, sets up the XOR cipher and connects,
 * while the ConnectChecker callbacks turn connection events into LiveState updates with a bounded
 * number of retries. Video input can move between Camera2, a still bitmap and no video, and the
 * flip flags, auto-mirror switch and beauty filter are saved and restored around those swaps so
 * preview and stream stay consistent.
 */
package com.allerix.sellycloudsdk

import android.content.Context
import android.graphics.Bitmap
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import android.util.Log
import android.view.View
import com.pedro.common.AudioCodec
import com.pedro.common.ConnectChecker
import com.pedro.common.VideoCodec
import com.pedro.common.socket.base.SocketType
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender
import com.pedro.encoder.input.sources.audio.MicrophoneSource
import com.pedro.encoder.input.sources.video.BitmapSource
import com.pedro.encoder.input.sources.video.Camera1Source
import com.pedro.encoder.input.sources.video.Camera2Source
import com.pedro.encoder.input.sources.video.NoVideoSource
import com.pedro.encoder.input.video.CameraHelper.Facing
import com.pedro.encoder.input.video.CameraOpenException
import com.pedro.encoder.utils.gl.AspectRatioMode
import com.pedro.library.generic.GenericStream
import com.pedro.library.util.FpsListener
import com.pedro.library.view.OpenGlView
import com.pedro.rtmp.flv.SellyStreamCipher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Handles RTMP live streaming through RootEncoder.
 *
 * The class wraps RootEncoder's GenericStream and exposes hooks for
 * preview rendering, streaming control, beauty filters, and live state
 * propagation.
 */
class RtmpPusher(
    private val openGlView: OpenGlView,
    private val context: Context,
    private val streamConfig: StreamConfig
) {

    /**
     * A new PushConfig is built from streamConfig on every read, so edits to streamConfig (as in
     * changeResolution) show up on the next access.
     */
    internal val config: PushConfig
        get() = PushConfig(streamConfig)

    /**
     * Snapshot of the four flip flags plus the auto-mirror switch, taken when a bitmap source
     * takes over and written back by restoreFlipStateAfterBitmap.
     */
    private data class FlipState(
        val streamH: Boolean,
        val streamV: Boolean,
        val previewH: Boolean,
        val previewV: Boolean,
        val mirrorAuto: Boolean
    )

    private var liveStateListener: LiveStateListener? = null
    /**
     * Last state sent through dispatchState; used to drop repeated states that carry no detail,
     * and by onDisconnect to decide whether a drop reports Reconnecting.
     */
    private var lastState: LiveState = LiveState.Idle
    /**
     * Set by a non-temporary stopPush and by release so the next onDisconnect reports Stopped
     * instead of Reconnecting; onDisconnect clears it again.
     */
    private var userInitiatedStop = false
    /**
     * Retries used in the current session; reset to 0 by startPush and on connection success, and
     * compared with config.maxRetry in onConnectionFailed.
     */
    private var retryAttempt = 0
    private var sendingData = false

    /**
     * Latest frame rate from the FpsListener registered in prepareEncodersIfNeeded, published as
     * the fps extra while Publishing.
     */
    private var currentFps = 0

    /**
     * Assigned once in init with connectChecker; every preview, source, encoder and stream call in
     * this class goes through it.
     */
    private var rtmpCamera: GenericStream
    private var retriesRemaining: Int
    /**
     * URL given to the last startStreamWithUrl call; restartStreamIfNeeded reconnects to it after
     * resolution or orientation changes and does nothing while it is empty.
     */
    private var lastUrl: String
    /**
     * Pending proxy lookup launched by startPush; stopPush and release cancel it so a late result
     * does not start a stream.
     */
    private var proxyResolveJob: Job? = null

    /**
     * Non-null only between the first switch to a bitmap and the return to the camera; later
     * bitmap updates keep this first snapshot.
     */
    private var savedFlipStateWhileBitmap: FlipState? = null
    /**
     * Last positive preview size seen by previewLayoutListener, so layout passes that keep the
     * size do not rebuild the preview.
     */
    private var lastPreviewWidth = 0
    private var lastPreviewHeight = 0

    private val previewLayoutListener = View.OnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
        val width = r - l
        val height = b - t
        // Zero or negative sizes are skipped without overwriting the stored size, so the next real
        // size still counts as a change.
        if (width <= 0 || height <= 0) return@OnLayoutChangeListener
        // Example: a pass from 1080x1920 to 1080x1920 returns here, while 1080x1920 to 1920x1080
        // stores the new size and may refresh the preview.
        if (width == lastPreviewWidth && height == lastPreviewHeight) return@OnLayoutChangeListener
        lastPreviewWidth = width
        lastPreviewHeight = height
        // 仅当当前摄像头处于预览状态时，刷新渲染器的输出尺寸
        if (rtmpCamera.isOnPreview) {
            refreshPreviewAfterResume()
        }
    }
    private val cameraManager: CameraManager
    /**
     * Rotation in degrees given to rtmpCamera.setOrientation, derived in applyStreamOrientation: 0
     * for portrait, 270 for landscape.
     */
    private var currentOrientation = 0
    private var streamOrientation: StreamOrientation
    /**
     * Becomes true once prepareVideo has run; until then applyStreamOrientation skips
     * setOrientation and setStreamOrientation skips rebuilding the encoder.
     */
    private var isVideoPrepared = false

    /**
     * The filter the caller wants, kept even while a bitmap is shown so it can come back;
     * beautyFilterApplied tells whether it is currently set on the GL interface.
     */
    private var beautyFilter: BaseFilterRender? = null
    /**
     * Filter stashed when a bitmap source clears the GL filters; restoreCameraVideoSource
     * reapplies it only if it is still the same object as beautyFilter.
     */
    private var savedBeautyFilterWhileBitmap: BaseFilterRender? = null
    private var beautyFilterApplied = false
    private var isBitmapSourceActive = false
    /**
     * True while video is replaced by NoVideoSource; startStreamWithUrl passes it to setOnlyAudio
     * and refreshPreviewAfterResume does nothing while it is set.
     */
    private var isCameraOff = false

    private var audioEnabled = false

    private var isStreamVerticalFlip = false
    private var isStreamHorizontalFlip = false
    private var isPreviewVerticalFlip = false
    private var isPreviewHorizontalFlip = false
    /**
     * When true, applyAutoMirrorForFacing rewrites all four flip flags from the lens facing; each
     * manual flip setter turns it off.
     */
    private var mirrorAutoEnabled = false

    private var cameraFacingChangeCallback: ((Facing) -> Unit)? = null

    /**
     * Maps RootEncoder connection callbacks to LiveState: Idle on connect start, Connecting on
     * success, Publishing on each bitrate report, Reconnecting or Failed on errors, and Stopped or
     * Reconnecting on disconnect.
     */
    private val connectChecker = object : ConnectChecker {
        override fun onConnectionStarted(url: String) {
            dispatchState(LiveState.Idle, "开始建立会话", mapOf("protocol" to "rtmp", "url" to url))
        }

        override fun onConnectionSuccess() {
            // A successful connection gives back the full retry budget for any later failure.
            retryAttempt = 0
            retriesRemaining = config.maxRetry
            sendingData = false
            dispatchState(LiveState.Connecting, "连接已建立，等待数据传输")
        }

        override fun onConnectionFailed(reason: String) {
            val customReason = mapReason(reason)
            Log.e(TAG, "❌ 连接失败: $customReason (raw: $reason)")

            // These two exact raw reasons end the session at once without using retries.
            if (isFatalConnectionError(reason)) {
                rtmpCamera.stopStream()
                Log.w(TAG, "终止重试（致命错误）: $customReason")
                dispatchState(LiveState.Failed, customReason)
                return
            }

            // Example: with maxRetry 3, the first three failures report Reconnecting as 1/3, 2/3
            // and 3/3 and schedule reTry after retryDelayMs; the fourth stops the stream and
            // reports Failed.
            if (retryAttempt < config.maxRetry) {
                retryAttempt += 1
                val attemptInfo = "第${retryAttempt}/${config.maxRetry}次重试"
                Log.i(TAG, "Retry $retryAttempt/${config.maxRetry} after ${config.retryDelayMs}ms: $customReason")
                sendingData = false
                dispatchState(LiveState.Reconnecting, "$attemptInfo: $customReason")

                // A false result means no retry was scheduled, so the session is ended as Failed
                // instead of staying in Reconnecting.
                val scheduled = rtmpCamera.streamClient.reTry(config.retryDelayMs, customReason, null)
                if (!scheduled) {
                    rtmpCamera.stopStream()
                    Log.w(TAG, "重试计划未被接受，停止重连: $customReason")
                    dispatchState(LiveState.Failed, customReason)
                }
            } else {
                rtmpCamera.stopStream()
                Log.w(TAG, "已达到最大重试次数(${config.maxRetry})，停止重连: $customReason")
                dispatchState(LiveState.Failed, "达到最大重试次数(${config.maxRetry})，停止重连: $customReason")
            }
        }

        // The bitrate argument is not used; the bitrate extra is the sum of the client's sent
        // audio and video kbps, e.g. 64 + 1936 gives 2000.
        override fun onNewBitrate(bitrate: Long) {
            val client = rtmpCamera.streamClient
            val audioKbps = client.sentAudioBitrateKbps
            val videoKbps = client.sentVideoBitrateKbps
            val rtt = client.rttMs
            val inCache = client.itemsInCache
            val cacheSize = client.cacheSize
            val cpuUsage = getCpuUsage()
            val cpuStr = String.format("%.1f", cpuUsage.processPercent)
            Log.d(TAG, "推流状态 - 音频:${audioKbps}kbps, 视频:${videoKbps}kbps, 缓存:$inCache/$cacheSize, RTT:${rtt}ms, CPU:${cpuStr}%")

            // Detail is non-null here, so every bitrate callback reaches the listener even while
            // the state is already Publishing.
            dispatchState(
                LiveState.Publishing,
                "推流中",
                mapOf(
                    "bitrate" to (audioKbps + videoKbps),
                    "audio_bitrate_kbps" to audioKbps,
                    "video_bitrate_kbps" to videoKbps,
                    "rtt_ms" to rtt,
                    "fps" to currentFps,
                    "width" to rtmpCamera.videoSource.width,
                    "height" to rtmpCamera.videoSource.height
                )
            )
        }

        // A drop after a user stop reports Stopped once and clears the flag; any other drop
        // reports Reconnecting unless the session already ended as Failed or Stopped.
        override fun onDisconnect() {
            if (userInitiatedStop) {
                dispatchState(LiveState.Stopped)
                userInitiatedStop = false
            } else if (lastState != LiveState.Failed && lastState != LiveState.Stopped) {
                dispatchState(LiveState.Reconnecting, "连接断开，等待重试/恢复")
            }
        }

        override fun onAuthError() {
            // Auth errors stop the stream without retrying.
            rtmpCamera.stopStream()
            dispatchState(LiveState.Failed, "鉴权失败")
        }

        override fun onAuthSuccess() {
            // no-op
        }
    }

    /**
     * Audio source and retry budget are set before the encoders are prepared, flip flags are
     * pushed after prepareVideo, and a prepare failure is rethrown so construction fails.
     */
    init {
        rtmpCamera = GenericStream(context, connectChecker)
        // Captures from the VOICE_COMMUNICATION microphone input rather than the default one.
        rtmpCamera.changeAudioSource(MicrophoneSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION))
        retriesRemaining = config.maxRetry
        lastUrl = ""
        cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        streamOrientation = streamConfig.orientation
        audioEnabled = true
        mirrorAutoEnabled = true

        prepareEncodersIfNeeded()
        applyFlipStates()
        openGlView.addOnLayoutChangeListener(previewLayoutListener)
        dispatchState(LiveState.Idle)
    }

    /** Returns the current CPU snapshot via [CpuUsage].
     *  @param minIntervalMs Minimum interval between samples; defaults to 2000 ms.
     */
    fun getCpuUsage(minIntervalMs: Long = 2000L) = CpuUsage.get(minIntervalMs)

    fun setLiveStateListener(listener: LiveStateListener?) {
        liveStateListener = listener
    }

    /**
     * Drops a repeat of the current state only when no detail is given; any call with detail is
     * forwarded, and listener exceptions are logged so they do not break the calling path.
     */
    private fun dispatchState(state: LiveState, detail: String? = null, extras: Map<String, Any>? = null) {
        if (lastState == state && detail == null) return
        lastState = state
        try {
            liveStateListener?.onLiveStateChanged(state, detail, extras)
        } catch (e: Exception) {
            Log.w(TAG, "LiveStateListener dispatch error: ${e.message}")
        }
    }

    /**
     * Re-prepares the video encoder at the given size, restarting preview (and push if active).
     */
    fun changeResolution(width: Int, height: Int) {
        // prepareVideoForCurrentConfig reads the size from streamConfig.
        streamConfig.width = width
        streamConfig.height = height
        // Stops are temporary, so userInitiatedStop stays false and lastUrl is kept for
        // restartStreamIfNeeded.
        val wasStreaming = rtmpCamera.isStreaming
        if (wasStreaming) {
            stopPush(isTemporary = true)
        }
        stopPreview()
        // The encoder is re-prepared with preview stopped, then preview is started again at the
        // new size.
        prepareVideoForCurrentConfig()
        startPreview()
        if (wasStreaming) {
            restartStreamIfNeeded()
        }
    }

    /** Swaps the stream orientation between portrait and landscape. */
    fun switchOrientation() {
        // Example: PORTRAIT becomes LANDSCAPE; any other value becomes PORTRAIT.
        val target = if (streamOrientation == StreamOrientation.PORTRAIT) {
            StreamOrientation.LANDSCAPE
        } else {
            StreamOrientation.PORTRAIT
        }
        setStreamOrientation(target)
    }

    /** Sets stream orientation and rebuilds encoders if needed to keep preview/push aligned. */
    fun setStreamOrientation(orientation: StreamOrientation) {
        // Setting the current orientation again restarts nothing.
        if (streamOrientation == orientation) return
        streamConfig.orientation = orientation
        streamOrientation = orientation
        // Before the first prepareVideo only the GL portrait flag changes; the next prepare reads
        // the new rotation from streamConfig.
        if (!isVideoPrepared) {
            applyStreamOrientation()
            return
        }
        val wasStreaming = rtmpCamera.isStreaming
        val wasPreviewing = rtmpCamera.isOnPreview
        // With neither preview nor stream running, the encoder is not re-prepared; only the GL
        // flag and camera rotation are updated.
        if (!wasStreaming && !wasPreviewing) {
            applyStreamOrientation()
            return
        }
        if (wasStreaming) {
            stopPush(isTemporary = true)
        }
        if (wasPreviewing) {
            stopPreview()
        }
        // Stream and preview are stopped first so prepareVideo can take the new encoder rotation,
        // then each is restarted only if it was running.
        prepareVideoForCurrentConfig()
        if (wasPreviewing) {
            startPreview()
        }
        if (wasStreaming) {
            restartStreamIfNeeded()
        }
    }

    fun startPreview() {
        val availableCameras = cameraManager.cameraIdList
        // An empty camera list reports Failed and returns without starting preview.
        if (availableCameras.isEmpty()) {
            dispatchState(LiveState.Failed, "设备上未找到可用摄像头")
            return
        }
        // Only acts while preview is off, so repeated calls do not restart it.
        if (!rtmpCamera.isOnPreview) {
            (rtmpCamera.videoSource as? Camera2Source)?.let { cam ->
                if (config.facing != cam.getCameraFacing()) {
                    // Aligns the Camera2 lens with config.facing before preview opens; other
                    // source types are not checked here.
                    switchCamera()
                }
            }
            rtmpCamera.glInterface.setAspectRatioMode(AspectRatioMode.Fill)
            rtmpCamera.startPreview(openGlView, true)
            // Marked unapplied so the stored beautyFilter is set again on the new preview below.
            beautyFilterApplied = false
            // Flip flags are recomputed from the real lens facing when auto mirror is on, then
            // pushed to GL before orientation is applied.
            applyAutoMirrorForFacing(resolveCurrentCameraFacing())
            applyFlipStates()
            applyStreamOrientation()
            beautyFilter?.let { filter ->
                if (!isBitmapSourceActive) {
                    try {
                        setFilter(filter)
                    } catch (e: Exception) {
                        Log.w(TAG, "Reapply beauty filter failed: ${e.message}")
                    }
                }
            }
            dispatchState(LiveState.Idle, "初始化预览")
        }
    }

    fun stopPreview() {
        if (rtmpCamera.isOnPreview) {
            rtmpCamera.stopPreview()
            // Marks the filter unapplied so the next preview start sets it again.
            beautyFilterApplied = false
        }
    }

    /**
     * Rebuilds camera preview surfaces after the host view resumes so the UI stays in sync with stream orientation.
     */
    fun refreshPreviewAfterResume() {
        // Nothing to rebuild while video is off or a bitmap is shown; those paths manage their own
        // source.
        if (isCameraOff || isBitmapSourceActive) {
            return
        }
        val availableCameras = cameraManager.cameraIdList
        if (availableCameras.isEmpty()) {
            return
        }
        // Runs later on the view's message queue and returns early if the surface exists but is no
        // longer valid; a null surface still proceeds.
        openGlView.post {
            val surface = openGlView.holder?.surface
            if (surface != null && !surface.isValid) {
                return@post
            }
            try {
                rtmpCamera.glInterface.setAspectRatioMode(AspectRatioMode.Fill)
                // Preview is started only if it was off; a running preview just gets flips,
                // orientation and the filter refreshed.
                val needStart = !rtmpCamera.isOnPreview
                if (needStart) {
                    rtmpCamera.startPreview(openGlView, true)
                    beautyFilterApplied = false
                }
                applyAutoMirrorForFacing(resolveCurrentCameraFacing())
                applyFlipStates()
                applyStreamOrientation()
                beautyFilter?.let { filter ->
                    if (!isBitmapSourceActive && !beautyFilterApplied) {
                        try {
                            setFilter(filter)
                        } catch (e: Exception) {
                            Log.w(TAG, "Reapply beauty filter failed: ${e.message}")
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "refreshPreviewAfterResume failed: ${e.message}")
            }
        }
    }

    fun startPush() {
        // Clears an earlier user stop so a later unexpected disconnect reports Reconnecting.
        userInitiatedStop = false
        sendingData = false
        Log.d(TAG, "推流配置: $config")

        // Exceptions thrown while starting preview abort the push with Failed.
        if (!rtmpCamera.isOnPreview) {
            try {
                startPreview()
            } catch (e: Exception) {
                Log.e(TAG, "启动预览失败: ${e.message}")
                dispatchState(LiveState.Failed, "启动预览失败: ${e.message}")
                return
            }
        }

        retryAttempt = 0
        // Gives the client the same retry budget that onConnectionFailed counts against.
        rtmpCamera.streamClient.setReTries(config.maxRetry)
        // Cipher is configured from streamConfig.xorKeyHex before any connect.
        applyXorCipherFromConfig()

        // 若 StreamConfig 携带完整 publishUrl，则直接使用
        val directUrl = streamConfig.publishUrl.trim().ifEmpty { null }
        // A non-blank publishUrl wins over proxy and host settings; surrounding spaces are trimmed
        // and a blank value falls through.
        if (directUrl != null) {
            Log.d(TAG, "使用直连 URL 推流: $directUrl")
            startStreamWithUrl(directUrl)
            return
        }

        // Precedence after the direct URL: proxy-resolved host if a proxy address is set,
        // otherwise config.host.
        val proxyAddress = LiveRuntimeConfig.proxyAddress
        if (proxyAddress.isNotBlank()) {
            // Proxy resolution runs in a Main-dispatcher coroutine, so startPush returns before
            // the stream starts, and startStreamWithUrl still runs on the main thread. stopPush and
            // release cancel it while it is still pending.
            proxyResolveJob = CoroutineScope(Dispatchers.Main).launch {
                try {
                    val realHost = ProxyAddressResolver.resolveRealIp(
                        proxyAddress,
                        ProxyAddressResolver.StreamMode.RTMP
                    )
                    // A null or empty resolve result falls back to a URL built from config.host.
                    val targetUrl = if (!realHost.isNullOrEmpty()) {
                        buildRtmpPublishUrl(realHost)
                    } else {
                        Log.w(TAG, "代理解析失败，回退直连推流")
                        buildRtmpPublishUrl(config.host)
                    }
                    // A blank URL ends the attempt as Failed without touching the client.
                    if (targetUrl.isBlank()) {
                        dispatchState(LiveState.Failed, "推流地址为空")
                        return@launch
                    }
                    Log.d(TAG, "最终推流地址: $targetUrl")
                    startStreamWithUrl(targetUrl)
                } catch (e: Exception) {
                    Log.w(TAG, "代理解析异常，回退直连推流: ${e.message}")
                    val fallback = buildRtmpPublishUrl(config.host)
                    if (fallback.isBlank()) {
                        dispatchState(LiveState.Failed, "代理异常且推流地址为空")
                        return@launch
                    }
                    startStreamWithUrl(fallback)
                }
            }
        } else {
            val fallback = buildRtmpPublishUrl(config.host)
            if (fallback.isBlank()) {
                dispatchState(LiveState.Failed, "推流地址为空，无法推流")
                return
            }
            startStreamWithUrl(fallback)
        }
    }

    /**
     * 构建推流地址，支持动态传入 host（IP或域名）
     * 配置了 streamKey 时追加 token 参数，并与 LivePushUrlBuilder 一样追加 vhost 参数
     * @param host 推流主机地址（可以是IP或域名）
     * @return 完整的推流URL
     */
    internal fun buildRtmpPublishUrl(host: String): String {
        val base = "rtmp://${LivePushUrlBuilder.normalizeHost(host)}/${config.appName}/${config.streamName}"
        // token is added only for a non-blank streamKey and vhost only when config.host normalizes
        // to a non-blank value, so a proxy-resolved IP still carries the configured host as vhost;
        // token is inserted before vhost.
        val params = buildMap {
            config.streamKey.takeIf { it.isNotBlank() }?.let { put("token", it) }
            LivePushUrlBuilder.normalizeHost(config.host).takeIf { it.isNotBlank() }?.let { put("vhost", it) }
        }
        return UrlParamAppender.appendParams(base, params)
    }

    internal fun startStreamWithUrl(url: String) {
        // Stored first so restartStreamIfNeeded can reconnect to the same address.
        lastUrl = url
        // 统一使用 TCP(JAVA) 模式
        rtmpCamera.streamClient.setSocketType(SocketType.JAVA)
        // While the camera is off the client sends audio only.
        rtmpCamera.streamClient.setOnlyAudio(isCameraOff)
        // Orientation is reapplied just before connecting so it matches the current streamConfig.
        applyStreamOrientation()
        // Disable RootEncoder internal logs
        rtmpCamera.streamClient.setLogs(false)
        rtmpCamera.startStream(url)
    }

    /**
     * 推流中动态更新视频码率
     */
    fun setVideoBitrate(bitrate: Int) {
        // Ignored when not streaming; the next prepareVideo still uses config.videoBitrate.
        if (rtmpCamera.isStreaming) {
            rtmpCamera.setVideoBitrateOnFly(bitrate)
        }
    }

    fun isStreaming(): Boolean = rtmpCamera.isStreaming

    fun isOnPreview(): Boolean = rtmpCamera.isOnPreview

    fun setAudioEnabled(enabled: Boolean) {
        // No-op if unchanged; mute and unmute only reach a MicrophoneSource, though the flag is
        // updated in any case.
        if (audioEnabled == enabled) return
        audioEnabled = enabled
        if (!audioEnabled) {
            (rtmpCamera.audioSource as? MicrophoneSource)?.mute()
        } else {
            (rtmpCamera.audioSource as? MicrophoneSource)?.unMute()
        }
    }

    /**
     * 停止推流但保留预览。
     */
    fun stopPush(isTemporary: Boolean = false) {
        // Cancelled before the isStreaming check, so a push still waiting on proxy resolution is
        // stopped even with no stream up yet.
        proxyResolveJob?.cancel()
        if (!rtmpCamera.isStreaming) return
        // Temporary stops from resolution or orientation changes leave userInitiatedStop false and
        // the retry budget alone.
        if (!isTemporary) {
            retriesRemaining = config.maxRetry
            userInitiatedStop = true
        }
        // Retries are zeroed before stopping; startPush and restartStreamIfNeeded set them back to
        // config.maxRetry, and errors from the client here are ignored.
        try { rtmpCamera.streamClient.setReTries(0) } catch (_: Exception) {}
        rtmpCamera.stopStream()
        sendingData = false
        // 推流结束后清理 XOR 配置
        SellyStreamCipher.disable()
        // Stopped is reported here for temporary stops as well.
        dispatchState(
            LiveState.Stopped
        )
    }

    /**
     * Always records the filter as the wanted one; it reaches GL only while a camera source is
     * active, otherwise it is stashed for restoreCameraVideoSource.
     */
    fun setFilter(baseFilterRender: BaseFilterRender) {
        beautyFilter = baseFilterRender
        if (!isBitmapSourceActive) {
            rtmpCamera.glInterface.setFilter(baseFilterRender)
            applyFlipStates()
            beautyFilterApplied = true
        } else {
            // 记录当前配置，等待返回摄像头时统一恢复。
            savedBeautyFilterWhileBitmap = baseFilterRender
            beautyFilterApplied = false
            Log.d(TAG, "Bitmap source active: defer applying beauty filter (updated saved filter)")
        }
    }

    /**
     * Clears every GL filter and forgets the wanted filter; a stashed bitmap-time filter is then
     * not reapplied because it no longer matches beautyFilter.
     */
    fun removeFilter() {
        beautyFilter = null
        rtmpCamera.glInterface.clearFilters()
        applyFlipStates()
        beautyFilterApplied = false
    }


    /**
     * Hot-swap the push frame with a prepared bitmap while keeping audio intact.
     */
    fun setBitmapAsVideoSource(bitmap: Bitmap, fps: Int = config.fps): Boolean {
        return try {
            // Already on a bitmap: the bitmap is swapped and flips are zeroed again, while the
            // filter stash is left as it is.
            if (isBitmapSourceActive) {
                Log.d(TAG, "Bitmap source active: updating bitmap")
                val bitmapVideoSource = BitmapSource(bitmap)
                val needStartPreview = !rtmpCamera.isOnPreview
                rtmpCamera.changeVideoSource(bitmapVideoSource)
                if (needStartPreview) {
                    // 确保首次切换为图片源时预览已启动
                    rtmpCamera.startPreview(openGlView)
                }
                isBitmapSourceActive = true
                // 当处于 Bitmap 源时，禁用镜像与翻转，保证画面摆正
                if (savedFlipStateWhileBitmap == null) {
                    // Snapshot taken only if none exists, so repeated bitmap updates do not
                    // overwrite the pre-bitmap settings with the zeroed flags.
                    savedFlipStateWhileBitmap = FlipState(
                        isStreamHorizontalFlip, isStreamVerticalFlip,
                        isPreviewHorizontalFlip, isPreviewVerticalFlip,
                        mirrorAutoEnabled
                    )
                }
                // 关闭自动镜像与翻转
                mirrorAutoEnabled = false
                isStreamHorizontalFlip = false
                isStreamVerticalFlip = false
                isPreviewHorizontalFlip = false
                isPreviewVerticalFlip = false
                applyFlipStates()
                return true
            }

            // Coming from camera-off mode, video is turned back on for the bitmap.
            rtmpCamera.streamClient.setOnlyAudio(false)
            isCameraOff = false

            // 切换为 Bitmap 源前，保存当前镜像设置，并在本次 Bitmap 会话使用期间禁用所有镜像/翻转，保证画面摆正
            if (savedFlipStateWhileBitmap == null) {
                savedFlipStateWhileBitmap = FlipState(
                    isStreamHorizontalFlip, isStreamVerticalFlip,
                    isPreviewHorizontalFlip, isPreviewVerticalFlip,
                    mirrorAutoEnabled
                )
            }
            mirrorAutoEnabled = false
            isStreamHorizontalFlip = false
            isStreamVerticalFlip = false
            isPreviewHorizontalFlip = false
            isPreviewVerticalFlip = false

            // The filter is removed from GL while the bitmap shows and stashed for the return to
            // the camera.
            if (beautyFilter != null) {
                savedBeautyFilterWhileBitmap = beautyFilter
                rtmpCamera.glInterface.clearFilters()
                beautyFilterApplied = false
                Log.d(TAG, "Beauty filter temporarily disabled for bitmap source")
            }

            val bitmapVideoSource = BitmapSource(bitmap)
            val needStartPreview = !rtmpCamera.isOnPreview
            // Preview is started only if it was not running.
            rtmpCamera.changeVideoSource(bitmapVideoSource)
            if (needStartPreview) {
                // 确保首次切换为图片源时预览已启动
                rtmpCamera.startPreview(openGlView)
            }
            isBitmapSourceActive = true
            applyFlipStates()

            true
        } catch (e: Exception) {
            // Any failure reports Failed and returns false.
            dispatchState(LiveState.Failed, "切换图片源失败: ${e.message}")
            false
        }
    }

    /**
     * Switches encoder input back to the live camera so previous filters and preview remain active.
     */
    fun restoreCameraVideoSource() {
        try {
            // No-op unless a bitmap source is active.
            if (!isBitmapSourceActive) return
            val current = rtmpCamera.videoSource
            // When the source already is a Camera2Source no swap happens and only flips, video and
            // orientation are restored; savedBeautyFilterWhileBitmap stays set.
            if (current is Camera2Source) {
                isBitmapSourceActive = false
                rtmpCamera.streamClient.setOnlyAudio(false)
                isCameraOff = false
                // With a snapshot, restoreFlipStateAfterBitmap already recomputes auto mirror and
                // pushes flips; without one, auto mirror is applied here.
                val hadSaved = savedFlipStateWhileBitmap != null
                restoreFlipStateAfterBitmap()
                if (!hadSaved) {
                    applyAutoMirrorForFacing(resolveCurrentCameraFacing())
                    applyFlipStates()
                }
                applyStreamOrientation()
                return
            }

            // A new Camera2Source is installed and then turned to config.facing.
            val cameraSource = Camera2Source(context)
            rtmpCamera.changeVideoSource(cameraSource)
            (rtmpCamera.videoSource as? Camera2Source)?.let { cam ->
                val desiredFacing = config.facing
                if (desiredFacing != cam.getCameraFacing()) {
                    switchCamera()
                }
            }
            isBitmapSourceActive = false
            rtmpCamera.streamClient.setOnlyAudio(false)
            isCameraOff = false
            val hadSaved = savedFlipStateWhileBitmap != null
            restoreFlipStateAfterBitmap()
            if (!hadSaved) {
                applyAutoMirrorForFacing(resolveCurrentCameraFacing())
                applyFlipStates()
            }
            applyStreamOrientation()
            // The stash is reapplied only if the wanted filter is still the same object, and is
            // cleared either way.
            savedBeautyFilterWhileBitmap?.let { stored ->
                if (beautyFilter === stored) {
                    rtmpCamera.glInterface.setFilter(stored)
                    applyFlipStates()
                    beautyFilterApplied = true
                    Log.d(TAG, "Beauty filter restored after returning to camera source")
                }
                savedBeautyFilterWhileBitmap = null
            }
        } catch (e: Exception) {
            dispatchState(LiveState.Failed, "恢复摄像头源失败: ${e.message}")
        }
    }

    /**
     * Enables or disables camera video capture without tearing down the stream,
     * enabling audio-only modes when needed.
     */
    fun setCameraEnabled(enabled: Boolean) {
        try {
            if (!enabled) {
                // A bitmap is first swapped back to the camera so its flip snapshot and filter
                // stash are restored before video is dropped.
                if (isBitmapSourceActive) {
                    restoreCameraVideoSource()
                }
                // Audio-only is set before the swap, and NoVideoSource is installed only if not
                // already present.
                rtmpCamera.streamClient.setOnlyAudio(true)
                if (rtmpCamera.videoSource !is NoVideoSource) {
                    rtmpCamera.changeVideoSource(NoVideoSource())
                }
                isCameraOff = true
                return
            }

            // Enabling builds a Camera2 source only when video was off; an existing camera or
            // bitmap source is kept.
            if (rtmpCamera.videoSource is NoVideoSource) {
                val cameraSource = Camera2Source(context)
                rtmpCamera.changeVideoSource(cameraSource)
                (rtmpCamera.videoSource as? Camera2Source)?.let { cam ->
                    if (config.facing != cam.getCameraFacing()) {
                        switchCamera()
                    }
                }
                applyAutoMirrorForFacing(resolveCurrentCameraFacing())
                applyFlipStates()
            }
            rtmpCamera.streamClient.setOnlyAudio(false)
            isCameraOff = false
        } catch (e: Exception) {
            dispatchState(LiveState.Failed, "切换摄像头状态失败: ${e.message}")
        }
    }

    fun switchCamera() {
        // Fewer than two camera IDs reports Failed and no switch is tried.
        if (cameraManager.cameraIdList.size < 2) {
            dispatchState(LiveState.Failed, "没可供切换的摄像头")
            return
        }
        try {
            val source = rtmpCamera.videoSource
            if (source is Camera1Source) {
                source.switchCamera()
            } else if (source is Camera2Source) {
                source.switchCamera()
            }
            // Fallback facing is the opposite of config.facing, used when the source cannot report
            // its facing or is not a camera.
            val expected = if (config.facing == Facing.BACK) Facing.FRONT else Facing.BACK
            val newFacing: Facing = try {
                when (val current = rtmpCamera.videoSource) {
                    is Camera2Source -> current.getCameraFacing()
                    is Camera1Source -> {
                        try {
                            current.getCameraFacing()
                        } catch (_: Exception) {
                            expected
                        }
                    }
                    else -> expected
                }
            } catch (_: Exception) {
                expected
            }
            Log.d(TAG, "New camera facing: $newFacing")
            // The callback hears the new facing before auto mirror and orientation are reapplied
            // for it.
            notifyCameraFacingChanged(newFacing)
            applyAutoMirrorForFacing(newFacing)
            applyFlipStates()
            applyStreamOrientation()
            Log.d(TAG, "Camera switched to: $newFacing")
        } catch (e: CameraOpenException) {
            dispatchState(
                LiveState.Failed, "Switch camera error: ${e.message}"
            )
        }
    }

    /**
     * Holds one callback; a new one replaces the previous.
     */
    fun setCameraFacingChangeCallback(callback: (Facing) -> Unit) {
        cameraFacingChangeCallback = callback
    }

    private fun notifyCameraFacingChanged(facing: Facing) {
        cameraFacingChangeCallback?.invoke(facing)
    }

    fun release() {
        try {
            // 标记用户主动停止，避免在销毁阶段触发重连
            userInitiatedStop = true
            // Proxy lookup is cancelled and the layout listener detached first so neither can
            // restart preview or stream during teardown.
            proxyResolveJob?.cancel()
            openGlView.removeOnLayoutChangeListener(previewLayoutListener)
            // 关闭重连
            rtmpCamera.streamClient.setReTries(0)
            // Stream and preview stop before the bitmap source is swapped back, then filters, GL
            // and the stream object are torn down; any Throwable is only logged.
            if (rtmpCamera.isStreaming) {
                rtmpCamera.stopStream()
            }
            if (rtmpCamera.isOnPreview) {
                rtmpCamera.stopPreview()
            }
            if (isBitmapSourceActive) {
                restoreCameraVideoSource()
            }
            rtmpCamera.glInterface.clearFilters()
            beautyFilter = null
            savedBeautyFilterWhileBitmap = null
            beautyFilterApplied = false
            rtmpCamera.glInterface.stop()
            rtmpCamera.release()
        } catch (t: Throwable) {
            Log.w(TAG, "release error: ${t.message}")
        }
    }

    /**
     * Other methods only change the cached fields, so this must run after them for the rendered
     * frames to match; GL errors are logged.
     */
    private fun applyFlipStates() {
        try {
            val glInterface = rtmpCamera.glInterface
            glInterface.setIsStreamVerticalFlip(isStreamVerticalFlip)
            glInterface.setIsStreamHorizontalFlip(isStreamHorizontalFlip)
            glInterface.setIsPreviewVerticalFlip(isPreviewVerticalFlip)
            glInterface.setIsPreviewHorizontalFlip(isPreviewHorizontalFlip)
        } catch (e: Exception) {
            Log.w(TAG, "应用镜像配置失败: ${e.message}")
        }
    }

    /**
     * Front lens mirrors only the stream horizontally; back lens clears all four flags. Skips when
     * auto mirror is off or facing is unknown, and only sets fields, so applyFlipStates must
     * follow.
     */
    private fun applyAutoMirrorForFacing(facing: Facing?) {
        if (!mirrorAutoEnabled || facing == null) {
            return
        }
        val horizontal = facing == Facing.FRONT
        isStreamHorizontalFlip = horizontal
        isPreviewHorizontalFlip = false
        isStreamVerticalFlip = false
        isPreviewVerticalFlip = false
    }

    /**
     * Writes the pre-bitmap flags back, lets auto mirror override them from the current lens if it
     * was on, pushes them to GL and drops the snapshot.
     */
    private fun restoreFlipStateAfterBitmap() {
        val saved = savedFlipStateWhileBitmap ?: return
        // 恢复自动镜像开关与各路镜像/翻转设置
        mirrorAutoEnabled = saved.mirrorAuto
        isStreamHorizontalFlip = saved.streamH
        isStreamVerticalFlip = saved.streamV
        isPreviewHorizontalFlip = saved.previewH
        isPreviewVerticalFlip = saved.previewV
        if (mirrorAutoEnabled) {
            applyAutoMirrorForFacing(resolveCurrentCameraFacing())
        }
        applyFlipStates()
        savedFlipStateWhileBitmap = null
    }

    /**
     * Null for any non-camera source or when the lookup throws, which makes
     * applyAutoMirrorForFacing skip.
     */
    private fun resolveCurrentCameraFacing(): Facing? {
        return try {
            when (val current = rtmpCamera.videoSource) {
                is Camera2Source -> current.getCameraFacing()
                is Camera1Source -> current.getCameraFacing()
                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 依据 StreamConfig.xorKeyHex 配置 RTMP XOR 加密
     * - 为空：关闭 XOR
     * - 非空：必须是十六进制字符串，长度为偶数，支持 0x 前缀
     * 非法输入会记录警告并关闭 XOR 加密。
     */
    private fun applyXorCipherFromConfig() {
        val raw = streamConfig.xorKeyHex.trim()
        if (raw.isEmpty()) {
            SellyStreamCipher.disable()
            return
        }
        // Example: "0xA1B2" becomes "A1B2"; a bare "0x" leaves an empty string, which counts as
        // invalid.
        val cleaned = if (raw.startsWith("0x", ignoreCase = true)) raw.substring(2) else raw
        // Odd length or non-hex characters disable encryption instead of failing the push.
        if (cleaned.isEmpty() || cleaned.length % 2 != 0 || !HEX_KEY_REGEX.matches(cleaned)) {
            Log.w(TAG, "xorKeyHex 格式非法，已关闭 XOR 加密")
            SellyStreamCipher.disable()
            return
        }
        // Each pair of hex digits forms one byte: "A1B2" gives 0xA1 then 0xB2, and toByte keeps
        // the low 8 bits, so 0xA1 is -95 as a signed byte.
        val bytes = cleaned.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        SellyStreamCipher.enable(bytes)
    }

    private fun applyStreamOrientation() {
        // Re-read from streamConfig so this field follows the config on every call.
        streamOrientation = streamConfig.orientation
        val glPortrait = streamOrientation == StreamOrientation.PORTRAIT
        val encoderRotation = resolveEncoderRotation(streamOrientation)
        try {
            rtmpCamera.glInterface.setIsPortrait(glPortrait)
            // Automatic orientation handling is turned off so the fixed rotation below decides the
            // output; GL errors are ignored.
            rtmpCamera.glInterface.setAutoHandleOrientation(false)
        } catch (_: Exception) {
        }
        if (!isVideoPrepared) return
        // Example: portrait gives encoder 90 and camera 0; landscape gives encoder 0 and camera
        // 270.
        currentOrientation = resolveCameraRotation(encoderRotation)
        try {
            // A bitmap is sent with rotation 0 so it is not turned like camera frames.
            val target = if (isBitmapSourceActive) 0 else currentOrientation
            rtmpCamera.setOrientation(target)
        } catch (_: Exception) {
        }
    }

    /**
     * Size, bitrate, fps and key-frame interval come from a fresh PushConfig and rotation from
     * streamConfig.orientation; setting isVideoPrepared before applyStreamOrientation lets that
     * call set the camera rotation.
     */
    private fun prepareVideoForCurrentConfig() {
        val encoderRotation = resolveEncoderRotation(streamConfig.orientation)
        rtmpCamera.prepareVideo(
            config.width,
            config.height,
            config.videoBitrate,
            config.fps,
            config.iFrameInterval,
            encoderRotation
        )
        isVideoPrepared = true
        applyStreamOrientation()
    }

    private fun resolveEncoderRotation(orientation: StreamOrientation): Int {
        return if (orientation == StreamOrientation.PORTRAIT) 90 else 0
    }

    /**
     * Encoder rotation 0 maps to 270, any other value is reduced by 90, e.g. 90 gives 0.
     */
    private fun resolveCameraRotation(encoderRotation: Int): Int {
        return if (encoderRotation == 0) 270 else encoderRotation - 90
    }

    /** 设置上下翻转 */
    fun setStreamVerticalFlip(enable: Boolean) {
        // Manual flips turn auto mirror off so later camera switches and preview starts keep these
        // values instead of recomputing them.
        mirrorAutoEnabled = false
        isStreamVerticalFlip = enable
        try { rtmpCamera.glInterface.setIsStreamVerticalFlip(enable) } catch (_: Exception) {}
    }

    /** 设置左右翻转 */
    fun setStreamHorizontalFlip(enable: Boolean) {
        // Same rule as the vertical setter: auto mirror off, flag written straight to GL.
        mirrorAutoEnabled = false
        isStreamHorizontalFlip = enable
        try { rtmpCamera.glInterface.setIsStreamHorizontalFlip(enable) } catch (_: Exception) {}
    }

    /** 设置预览上下翻转 */
    fun setPreviewVerticalFlip(enable: Boolean) {
        // Preview flips follow the same rule and affect only the on-screen image.
        mirrorAutoEnabled = false
        isPreviewVerticalFlip = enable
        try { rtmpCamera.glInterface.setIsPreviewVerticalFlip(enable) } catch (_: Exception) {}
    }

    /** 设置预览左右翻转 */
    fun setPreviewHorizontalFlip(enable: Boolean) {
        mirrorAutoEnabled = false
        isPreviewHorizontalFlip = enable
        try { rtmpCamera.glInterface.setIsPreviewHorizontalFlip(enable) } catch (_: Exception) {}
    }

    /**
     * Stops the stream, then the preview, logging any exception instead of rethrowing it.
     */
    private fun stopStreamCompletely() {
        try {
            Log.d(TAG, "🛑 完全停止所有流媒体活动...")
            if (rtmpCamera.isStreaming) {
                Log.d(TAG, "  停止推流...")
                rtmpCamera.stopStream()
            }
            if (rtmpCamera.isOnPreview) {
                Log.d(TAG, "  停止预览...")
                rtmpCamera.stopPreview()
            }
            Log.d(TAG, "✅ 流媒体活动已完全停止")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 停止流媒体时发生异常: ${e.message}", e)
        }
    }

    private fun restartStreamIfNeeded() {
        // Acts only when not streaming and a previous URL exists: re-prepares audio and video,
        // ensures preview, restores the retry budget and the cipher that stopPush disabled, and
        // reconnects to lastUrl.
        if (!rtmpCamera.isStreaming && lastUrl.isNotEmpty()) {
            if (rtmpCamera.isStreaming) {
                rtmpCamera.stopStream()
            }
            if (rtmpCamera.isOnPreview) {
                rtmpCamera.stopPreview()
            }
            prepareEncodersIfNeeded()
            if (!rtmpCamera.isOnPreview) {
                startPreview()
            }
            rtmpCamera.streamClient.setReTries(config.maxRetry)
            applyXorCipherFromConfig()
            startStreamWithUrl(lastUrl)
        }
    }

    private fun prepareEncodersIfNeeded() {
        try {
            // Audio is 44100 Hz stereo at config.audioBitrate with echo canceler and noise
            // suppressor; codecs are fixed to H264 and AAC, and a new FpsListener replaces any
            // earlier one.
            rtmpCamera.prepareAudio(
                sampleRate = 44100,
                isStereo = true,
                bitrate = config.audioBitrate,
                echoCanceler = true,
                noiseSuppressor = true
            )
            prepareVideoForCurrentConfig()
            rtmpCamera.setVideoCodec(VideoCodec.H264)
            rtmpCamera.setAudioCodec(AudioCodec.AAC)
            rtmpCamera.setFpsListener(object : FpsListener.Callback {
                override fun onFps(fps: Int) {
                    currentFps = fps
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "❌ 准备编码器时发生异常: ${e.message}", e)
            // Rethrown after logging, so init and restartStreamIfNeeded fail with the original
            // exception.
            throw e
        }
    }

    private fun isFatalConnectionError(reason: String): Boolean {
        // Exact string matches only; other wording for the same cause goes through the retry path.
        return reason == "Unsupported protocol. Only support rtmp, rtsp and srt" ||
                reason == "Error configure stream, UnresolvedAddressException"
    }

    // ===== Internal helpers =====
    private fun mapReason(reason: String): String {
        // First match wins, checked against a lowercased copy except the exact protocol string;
        // e.g. "SocketTimeoutException: timeout" maps to the timeout message before the refused
        // and reset checks run, and unmatched reasons are returned unchanged.
        val lower = reason.lowercase()
        return when {
            reason == "Unsupported protocol. Only support rtmp, rtsp and srt" -> "不支持的协议或者URL格式错误"
            // 本地/运行时常见网络与地址错误
            lower.contains("unresolvedaddressexception") || lower.contains("unknownhostexception") || lower.contains("name or service not known") -> "无法解析的地址，请检查URL或者网络连接"
            lower.contains("network is unreachable") -> "网络不可达，请检查网络连接"
            // 发布状态相关
            lower.contains("endpoint malformed, should be") -> "RTMP地址格式错误请检查"
            lower.contains("netstream.publish.badname") -> "流名称有误重复推流"
            // TCP/连接级错误
            lower.contains("timeout") || lower.contains("timed out") -> "连接超时，请检查网络质量或服务器状态"
            lower.contains("econnrefused") || lower.contains("connection refused") -> "服务器拒绝连接，请确认推流地址/端口和服务是否开启"
            lower.contains("econnreset") || lower.contains("reset") -> "连接被重置，请稍后重试"
            lower.contains("eofexception") || lower.contains("unexpected end of stream") -> "连接被中断，请稍后重试"
            lower.contains("ssl") || lower.contains("handshake") -> "安全连接握手失败，请检查证书或网络"
            lower.contains("forbidden") || lower.contains("403") -> "服务器拒绝访问（403），请检查权限或密钥"
            lower.contains("unauthorized") || lower.contains("401") -> "鉴权失败，请检查推流密钥"
            lower.contains("write error") || lower.contains("broken pipe") || lower.contains("epipe") -> "数据写入失败，连接可能已断开"
            else -> reason
        }
    }

    companion object {
        private const val TAG = "RtmpPusher"
        /**
         * Matches one or more hex digits of either case; even length is checked separately in
         * applyXorCipherFromConfig.
         */
        private val HEX_KEY_REGEX = Regex("^[0-9a-fA-F]+$")
    }
}
