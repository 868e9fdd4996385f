package com.allerix.sellycloudsdk.internal

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.allerix.sellycloudsdk.LiveState
import com.allerix.sellycloudsdk.LiveStateListener
import com.allerix.sellycloudsdk.Protocol
import com.allerix.sellycloudsdk.RtmpPusher
import com.allerix.sellycloudsdk.StreamConfig
import com.allerix.sellycloudsdk.StreamOrientation
import com.allerix.sellycloudsdk.WhipClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer

/**
 * Background streaming service with WakeLock and Foreground Service.
 *
 * Ensures RTMP streams continue running even when the app is backgrounded
 * or the screen turns off. Uses a persistent foreground notification
 * to prevent Android from killing the stream.
 *
 */
internal class StreamingService : Service() {

    internal enum class StreamingMode { NONE, RTMP, WHIP }

    companion object {
        const val ACTION_STATUS_UPDATE = "com.allerix.sellycloudsdk.STATUS_UPDATE"
        /**
         * WakeLock 超时时间：20 分钟。
         */
        const val WAKELOCK_TIMEOUT_MS = 20 * 60 * 1000L
        const val STREAMING_MESSAGE = "message"
        const val STREAMING_MODE = "mode"
        const val STREAMING_STATE = "state"
        const val STREAMING_EXTRAS = "extras"
    }

    private var pusher: RtmpPusher? = null
    private var wakeLock: PowerManager.WakeLock? = null

    // WHIP support (aligned with RTMP capabilities)
    private var whipClient: WhipClient? = null
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others. The scope is
     * cancelled in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var isWhipStreaming = false

    /**
     * RTMP asks the pusher directly. WHIP relies on the flag kept by the WHIP listener and by
     * releaseWhipResources.
     */
    fun isStreaming(currentProtocol: Protocol): Boolean {
        return when (currentProtocol) {
            Protocol.RTMP -> pusher?.isStreaming() == true
            Protocol.WHIP -> isWhipStreaming
        }
    }

    private var currentStreamConfig: StreamConfig? = null

    /**
     * Inner binder class that provides access to the service instance.
     */
    inner class LocalBinder : Binder() {
        /**
         * Get the service instance.
         * @return The StreamingService instance
         */
        fun getService(): StreamingService = this@StreamingService
    }

    override fun onCreate() {
        super.onCreate()

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The wake lock is created once per service instance. It is held only between a stream
        // start and a stop, a failure, or the timeout; not counted, so one release ends it however
        // often a start acquired it.
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "RTMPDemo::StreamWakelock"
        ).apply { setReferenceCounted(false) }
    }

    private var beautyEngine: com.allerix.sellycloudsdk.beauty.BeautyEngine =
        com.allerix.sellycloudsdk.beauty.BeautyEngine.noOp()
    private var isBeautyEnabled: Boolean = true
    private var beautyIntensity: Double = 3.0
    // Cache latest camera facing across protocol switches
    private var lastCameraFacing: com.pedro.encoder.input.video.CameraHelper.Facing = com.pedro.encoder.input.video.CameraHelper.Facing.BACK
    // Sticky audio mute state across start and protocol switches
    private var audioEnabled: Boolean = true

    private val NOTIFICATION_ID = 1
    private val CHANNEL_ID = "StreamingChannel"

    /**
     * Set or change the active beauty engine. If null, a no-op is used.
     * Applies to RTMP and WHIP pipelines immediately.
     */
    fun setBeautyEngine(engine: com.allerix.sellycloudsdk.beauty.BeautyEngine?) {
        val newEngine = engine ?: com.allerix.sellycloudsdk.beauty.BeautyEngine.noOp()
        // The check uses reference identity, so passing the engine that is already active does not
        // release it. It is still re-initialized and re-synced below.
        if (beautyEngine !== newEngine) {
            try { beautyEngine.release() } catch (_: Exception) {}
            beautyEngine = newEngine
        }
        // Replays the cached intensity, enabled flag and camera facing so a newly swapped-in
        // engine matches the state the old one had.
        beautyEngine.initialize(applicationContext)
        beautyEngine.setIntensity(beautyIntensity)
        beautyEngine.setEnabled(isBeautyEnabled)
        beautyEngine.onCameraFacingChanged(lastCameraFacing)
        applyBeautyToRtmp()
        applyBeautyToWhip()
    }

    /**
     * 设置当前 RTMP 推流器实例。
     */
    fun initializeRTMPPusher(newPusher: RtmpPusher) {
        // Each teardown step has its own try so a throw in one does not skip the rest. The old
        // pusher is fully stopped and released before the reference is replaced.
        try {
            pusher?.stopPush()
        } catch (_: Exception) {
        }
        try {
            pusher?.stopPreview()
        } catch (_: Exception) {
        }
        try {
            pusher?.release()
        } catch (_: Exception) {
        }
        pusher = newPusher
        applyBeautyToRtmp()
        // Apply sticky audio state to the new pusher
        setAudioEnabled(audioEnabled)
        // Every state is broadcast. Only Failed drops the foreground state and the wake lock; the
        // pusher itself is not stopped here.
        pusher?.setLiveStateListener { state, detail, extras ->
            val msg = when (state) {
                com.allerix.sellycloudsdk.LiveState.Connecting -> "RTMP连接中"
                com.allerix.sellycloudsdk.LiveState.Publishing -> "RTMP推流中"
                com.allerix.sellycloudsdk.LiveState.Reconnecting -> "RTMP重连中"
                com.allerix.sellycloudsdk.LiveState.Stopped -> "RTMP暂停或结束"
                com.allerix.sellycloudsdk.LiveState.Failed -> "RTMP失败"
                com.allerix.sellycloudsdk.LiveState.Idle -> "RTMP初始化"
            }
            sendStatusUpdate(msg, StreamingMode.RTMP, state = state.name, extras = extras)
            if (state == com.allerix.sellycloudsdk.LiveState.Failed) {
                endForegroundAndReleaseWake()
            }
        }
        // Preview starts only after the filter, audio state and listener are attached, so the
        // first frames and state changes already go through them.
        pusher?.startPreview()
    }

    /**
     * 启动 RTMP 推流（仅服务内执行状态与唤醒）。
     */
    fun startRtmpStream() {
        val p = pusher
        if (p == null) {
            Log.e("StreamingService", "推流器未初始化")
            return
        }

        // Push may only start from a running preview that is not already streaming. Otherwise it
        // returns without promoting to foreground or taking the wake lock.
        if (!p.isOnPreview() || p.isStreaming()) {
            Log.e("StreamingService", "推流器状态不可用")
            return
        }

        // Foreground promotion comes before the push so the notification is already showing once
        // streaming starts.
        startForegroundService("RTMP推流")
        // With a timeout the lock drops on its own after 20 minutes, even if the push is still
        // running.
        try { wakeLock?.acquire(WAKELOCK_TIMEOUT_MS) } catch (_: Exception) {}
        p.startPush()
    }

    fun startWhipPreview(sharedContext: EglBase.Context? = null, streamConfig: StreamConfig) {
        // 记录当前推流配置（推流地址、方向等）
        currentStreamConfig = streamConfig

        // The client is built only once and then reused, so on later calls sharedContext and
        // everything in streamConfig except orientation are not passed to the existing client. The
        // publish URL still takes effect because startWhipStream reads it from
        // currentStreamConfig. releaseWhipResources nulls the client so that the next call builds
        // a new one.
        if (whipClient == null) {
            whipClient = WhipClient(
                applicationContext,
                serviceScope,
                null,
                sharedContext,
                streamConfig
            ).apply {
                setLiveStateListener(createWhipListener())
            }
        }
        // Apply sticky audio state to the client to avoid resetting on rebuild
        whipClient?.setAudioEnabled(audioEnabled)
        // Ensure direction is reflected in capture size
        whipClient?.let {
            it.setStreamOrientation(streamConfig.orientation)
        }
        whipClient?.startPreview()
        applyBeautyToWhip()
    }

    fun stopWhipPreview() {
        whipClient?.stopPreview()
    }

    /**
     * 启动 WHIP 推流（仅服务内执行状态与唤醒）。
     */
    fun startWhipStream() {
        // Without a client in preview there is nothing to publish, so no notification or wake lock.
        if (whipClient?.isOnPreview() != true) return
        startForegroundService("WHIP推流")
        try { wakeLock?.acquire(WAKELOCK_TIMEOUT_MS) } catch (_: Exception) {}
        whipClient?.let {
            if (it.isOnPreview()) {
                val url = currentStreamConfig?.publishUrl
                // A null or blank URL falls back to publish() without arguments.
                if (!url.isNullOrBlank()) {
                    it.publishWithUrl(url)
                } else {
                    it.publish()
                }
            }
        }
    }

    private fun createWhipListener() = LiveStateListener { state, detail, extras ->
        val msg = when (state) {
            LiveState.Connecting -> "WHIP连接中"
            LiveState.Publishing -> "WHIP推流中"
            LiveState.Reconnecting -> "WHIP重连中"
            LiveState.Stopped -> "WHIP暂停或结束"
            LiveState.Failed -> "WHIP失败"
            LiveState.Idle -> "WHIP初始化"
        }
        // Maintain internal publishing flag reported by isStreaming()
        when (state) {
            LiveState.Publishing -> { isWhipStreaming = true }
            LiveState.Stopped, LiveState.Failed -> { isWhipStreaming = false }
            else -> {}
        }
        sendStatusUpdate(msg, StreamingMode.WHIP, state = state.name, extras = extras)
        if (state == LiveState.Failed) {
            endForegroundAndReleaseWake()
        }
    }

    // Apply current beauty filter to RTMP pipeline
    private fun applyBeautyToRtmp() {
        val p = pusher ?: return
        // The filter is removed when beauty is disabled, when the engine returns no filter, or
        // when setting the filter fails. In every case the pusher never keeps a filter from an
        // earlier state.
        if (!isBeautyEnabled) {
            // Ensure filters are removed when beauty disabled
            try { p.removeFilter() } catch (_: Exception) {}
            return
        }
        val filter = beautyEngine.obtainFilter()
        if (filter == null) {
            // Do not keep old filters when engine has no filter anymore (e.g. ON -> OFF)
            try { p.removeFilter() } catch (_: Exception) {}
            return
        }
        try {
            p.setFilter(filter)
        } catch (e: Exception) {
            Log.w("StreamingService", "Failed to apply beauty filter: ${e.message}")
            // If failed to set filter, ensure it's removed to avoid old filter lingering
            try { p.removeFilter() } catch (_: Exception) {}
        }
    }

    // Apply current beauty interceptor to WHIP pipeline
    private fun applyBeautyToWhip() {
        // The same rule as for RTMP: disabled or failed always ends with no interceptor attached.
        val client = whipClient ?: return
        if (!isBeautyEnabled) {
            // Explicitly clear any previous interceptor
            client.setVideoFrameInterceptor(null)
            return
        }
        try {
            // A null interceptor from the engine is passed through and clears the previous one.
            val interceptor = beautyEngine.obtainWhipInterceptor()
            client.setVideoFrameInterceptor(interceptor)
        } catch (e: Exception) {
            Log.w("StreamingService", "Failed to apply WHIP interceptor: ${e.message}")
            // If failed to set interceptor, ensure it's cleared
            client.setVideoFrameInterceptor(null)
        }
    }

    /**
     * 附加 WHIP 预览到 SurfaceViewRenderer（由服务统一持有 WhipClient）。
     */
    fun whipAttachPreview(renderer: SurfaceViewRenderer) {
        whipClient?.addPreviewSink(renderer)
    }

    /**
     * 从 SurfaceViewRenderer 解绑 WHIP 预览。
     */
    fun whipDetachPreview(renderer: SurfaceViewRenderer) {
        whipClient?.removePreviewSink(renderer)
    }

    /**
     * 停止 RTMP 推流并清理服务资源。
     */
    fun stopRtmpStream() {
        // The preview is kept; only the push stops.
        pusher?.stopPush()
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Exception) {}
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }

    /**
     * 停止 WHIP 推流并清理服务资源。
     */
    fun stopWhipStream() {
        // Only publishing stops. The preview and the client stay alive for a later
        // startWhipStream.
        whipClient?.stopPublishingKeepPreview()
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Exception) {}
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }

    /**
     * 切换摄像头。
     */
    fun switchCamera(currentProtocol: Protocol) {
        when (currentProtocol) {
            Protocol.RTMP -> pusher?.switchCamera()
            Protocol.WHIP -> {
                whipClient?.switchCamera(object  : org.webrtc.CameraVideoCapturer.CameraSwitchHandler {
                    override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                        val facing = if (isFrontCamera) com.pedro.encoder.input.video.CameraHelper.Facing.FRONT else com.pedro.encoder.input.video.CameraHelper.Facing.BACK
                        lastCameraFacing = facing
                        beautyEngine.onCameraFacingChanged(facing)
                    }
                    override fun onCameraSwitchError(errorDescription: String?) {
                        Log.w("StreamingService", "WHIP 切换摄像头失败: $errorDescription")
                    }
                })
            }
        }
    }

    /**
     * 切换摄像头方向（横/竖屏）。
     *
     */
    fun switchOrientation(currentProtocol: Protocol) {
        Log.d("StreamingService","切换摄像头方向,${currentProtocol.name}")
        when (currentProtocol) {
            Protocol.RTMP -> pusher?.switchOrientation()
            Protocol.WHIP -> whipClient?.switchOrientation()
        }
    }

    /**
     * 设置推流方向（仅用于编码输出时的翻转，不影响预览）。
     */
    fun setStreamOrientation(currentProtocol: Protocol, orientation: StreamOrientation) {
        when (currentProtocol) {
            Protocol.RTMP -> pusher?.setStreamOrientation(orientation)
            Protocol.WHIP -> whipClient?.setStreamOrientation(orientation)
        }
    }

    fun setMirror(currentProtocol: Protocol, horizontal: Boolean, vertical:Boolean) {
        when (currentProtocol) {
            Protocol.RTMP -> {
                // Preview and stream always get the same flags, so the local view matches what
                // viewers see.
                pusher?.setPreviewHorizontalFlip(horizontal)
                pusher?.setStreamHorizontalFlip(horizontal)

                pusher?.setPreviewVerticalFlip(vertical)
                pusher?.setStreamVerticalFlip(vertical)
            }

            Protocol.WHIP -> {
                whipClient?.setPreviewHorizontalFlip(horizontal)
                whipClient?.setStreamHorizontalFlip(horizontal)

                whipClient?.setPreviewVerticalFlip(vertical)
                whipClient?.setStreamVerticalFlip(vertical)
            }
        }
    }

    /**
     * 切换推流分辨率。
     */
    fun changeResolution(currentProtocol: Protocol, width: Int, height: Int) {
        when (currentProtocol) {
            Protocol.RTMP -> pusher?.changeResolution(width, height)
            Protocol.WHIP -> whipClient?.changeResolution(width, height)
        }
    }

    /**
     * Returns false when the pusher or client for the given protocol does not exist.
     */
    fun setBitmapAsVideoSource(currentProtocol: Protocol, bmp: Bitmap) :Boolean {
        return when (currentProtocol) {
            Protocol.RTMP -> {
                // 将 Bitmap 作为 RTMP 推流画面源
                pusher?.setBitmapAsVideoSource(bmp) == true
            }
            Protocol.WHIP -> {
                // 将 Bitmap 作为 WHIP 推流画面源
                whipClient?.setBitmapAsVideoSource(bmp) == true
            }
        }
    }

    fun setCameraEnabled(currentProtocol: Protocol, enabled: Boolean) {
        when (currentProtocol) {
            Protocol.RTMP -> pusher?.setCameraEnabled(enabled)
            Protocol.WHIP -> whipClient?.setCameraEnabled(enabled)
        }
    }

    /** Update muted state for current capture pipeline; remembered across (re)starts. */
    fun setAudioEnabled(enabled: Boolean) {
        // The value is stored before it is applied, so a pusher or client created later picks it
        // up through initializeRTMPPusher or startWhipPreview, even when no pipeline exists now.
        audioEnabled = enabled
        try {
            pusher?.setAudioEnabled(enabled)
        } catch (_: Exception) {}
        try { whipClient?.setAudioEnabled(enabled) } catch (_: Exception) {}
    }

    fun restoreCameraVideoSource(currentProtocol: Protocol) {
        when (currentProtocol) {
            Protocol.RTMP -> pusher?.restoreCameraVideoSource()
            Protocol.WHIP -> whipClient?.restoreCameraVideoSource()
        }
    }

    /**
     * Detach beauty filter/interceptor from current pipelines.
     */
    fun prepareBeautyPipelineForPause() {
        // This leaves isBeautyEnabled unchanged, so reapplyBeautyAfterGlContextRecreated restores
        // the same filter and interceptor.
        pusher?.removeFilter()
        whipClient?.setVideoFrameInterceptor(null)
    }

    /**
     * Notify the beauty engine that the GL context was recreated and rebind pipelines.
     */
    fun reapplyBeautyAfterGlContextRecreated() {
        beautyEngine.onGlContextRecreated()
        applyBeautyToRtmp()
        applyBeautyToWhip()
    }

    /**
     * Refresh RTMP preview after returning from background.
     */
    fun refreshRtmpPreviewAfterResume() {
        try {
            pusher?.refreshPreviewAfterResume()
        } catch (e: Exception) {
            // no-op
        }
    }

    /**
     * Update camera facing and propagate to beauty engine so it can reason about mirror, etc.
     */
    fun updateCameraFacing(facing: com.pedro.encoder.input.video.CameraHelper.Facing) {
        lastCameraFacing = facing
        beautyEngine.onCameraFacingChanged(facing)
    }

    /**
     * Set beauty intensity and propagate to engine.
     */
    fun setBeautyIntensity(intensity: Double) {
        beautyIntensity = intensity
        beautyEngine.setIntensity(intensity)
    }

    /**
     * Release beauty engine GL resources in a safe order.
     */
    fun releaseBeautyGlContext() {
        try {
            android.util.Log.d("StreamingService", "Releasing beauty GL context")
            // First remove filters/interceptors from pipelines to stop using GL
            pusher?.removeFilter()
            whipClient?.setVideoFrameInterceptor(null)
            // Then let the beauty engine release its GL resources
            beautyEngine.onBeforeGlContextRelease()
            android.util.Log.d("StreamingService", "Beauty GL context released")
        } catch (e: Exception) {
            android.util.Log.e("StreamingService", "Error releasing beauty GL context", e)
        }
    }

    /**
     * Reinitialize beauty GL context and rebind to pipelines.
     */
    fun reinitializeBeautyGlContext() {
        try {
            android.util.Log.d("StreamingService", "Reinitializing beauty GL context")
            beautyEngine.onAfterGlContextRecreated()
            applyBeautyToRtmp()
            applyBeautyToWhip()
            android.util.Log.d("StreamingService", "Beauty GL context reinitialized")
        } catch (e: Exception) {
            android.util.Log.e("StreamingService", "Error reinitializing beauty GL context", e)
        }
    }

    /** Explicitly release underlying RTMP resources (camera + encoders). */
    fun releaseRtmpResources() {
        try { pusher?.stopPush() } catch (_: Exception) {}
        try { pusher?.stopPreview() } catch (_: Exception) {}
        // The pusher reference is kept, so the other RTMP calls still reach this released instance
        // until initializeRTMPPusher replaces it.
        try { pusher?.release() } catch (_: Exception) {}
    }

    /** Explicitly release underlying WHIP resources. */
    fun releaseWhipResources() {
        try { whipClient?.stop() } catch (_: Exception) {}
        // Clearing the flag here matters because no Stopped callback is guaranteed once the client
        // is dropped.
        whipClient = null
        isWhipStreaming = false
    }

    /**
     * 开启前台服务并展示通知，保证 App 在后台时推流仍可运行。
     * @param streamType 推流类型（如 "RTMP推流" 或 "WHIP推流"）
     */
    private fun startForegroundService(streamType: String) {
        // Creating a channel whose id already exists does not create a second one, so this is
        // repeated on every start.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "后台推流",
            NotificationManager.IMPORTANCE_LOW
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)

        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("正在" + streamType)
            .setContentText("应用正在后台进行" + streamType + "...")
            .setSmallIcon(android.R.drawable.sym_def_app_icon)
            .build()

        // The camera and microphone service types exist from API 30. Below that, 0 is passed and
        // no type is declared.
        val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // CAMERA | MICROPHONE
            (ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            0
        }

        // RTMP and WHIP use the same notification id, so only one streaming notification is ever
        // shown.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification,
            fgsType
        )
    }

    /**
     * Returns the local binder for in-process access to the service.
     */
    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    /**
     * 服务销毁时释放资源并停止前台状态。
     */
    override fun onDestroy() {
        // The scope is cancelled first so pending coroutines cannot run against resources released
        // below. The listener is cleared before release so teardown callbacks do not broadcast.
        // The wake lock is released last.
        super.onDestroy()
        // Cancel our service scope to prevent any delayed coroutines from touching released GL contexts
        serviceScope.cancel()
        // 优先：直接调用 SDK 的stop/stopWhip（与解绑顺序无关）
        try { stopRtmpStream() } catch (_: Exception) {}
        try { stopWhipStream() } catch (_: Exception) {}
        // 保险：显式释放 SDK 底层资源（防止回调/监听在Activity销毁后仍引用UI）
        try { pusher?.stopPush() } catch (_: Exception) {}
        try { pusher?.stopPreview() } catch (_: Exception) {}
        // 先解除回调引用，避免在服务销毁阶段再经由 UI 回调
        try { pusher?.setLiveStateListener(null) } catch (_: Exception) {}
        try { pusher?.release() } catch (_: Exception) {}
        try { whipClient?.stop() } catch (_: Exception) {}
        whipClient = null
        isWhipStreaming = false
        // Release beauty engine
        try { beautyEngine.release() } catch (_: Exception) {}
        beautyEngine = com.allerix.sellycloudsdk.beauty.BeautyEngine.noOp()
        // 最后：释放 WakeLock
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Exception) {}
        wakeLock = null
    }

    /**
     * Used on Failed. It drops the foreground state and the wake lock but leaves the pipelines as
     * they are.
     */
    private fun endForegroundAndReleaseWake() {
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Exception) {}
        try { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
    }

    private fun sendStatusUpdate(message: String, mode: StreamingMode, state: String, extras: Map<String, Any?>? = null) {
        val intent = Intent(ACTION_STATUS_UPDATE).apply {
            putExtra(STREAMING_MESSAGE, message)
            putExtra(STREAMING_MODE, mode.name)
            putExtra(STREAMING_STATE, state)
            mapToBundle(extras)?.let { putExtra(STREAMING_EXTRAS, it) }
            // Restricting the broadcast to this package keeps status updates inside the app.
            setPackage(packageName)
        }
        sendBroadcast(intent)
    }

    /**
     * A null map gives null, and then no extras entry is put. Null values become null strings, and
     * unsupported types become their toString() text; for example, a List is stored as its string
     * form.
     */
    private fun mapToBundle(map: Map<String, Any?>?): android.os.Bundle? {
        if (map == null) return null
        val bundle = android.os.Bundle()
        map.forEach { (k, v) ->
            when (v) {
                null -> bundle.putString(k, null)
                is String -> bundle.putString(k, v)
                is Int -> bundle.putInt(k, v)
                is Long -> bundle.putLong(k, v)
                is Boolean -> bundle.putBoolean(k, v)
                is Double -> bundle.putDouble(k, v)
                is Float -> bundle.putFloat(k, v)
                is android.os.Bundle -> bundle.putBundle(k, v)
                else -> bundle.putString(k, v.toString())
            }
        }
        return bundle
    }

    /**
     * 启用或关闭美颜（影响 RTMP Filter 与 WHIP 拦截器）。
     * @param enable true 启用；false 关闭
     */
    fun enableBeauty(enable: Boolean) {
        isBeautyEnabled = enable
        beautyEngine.setEnabled(enable)
        applyBeautyToRtmp()
        applyBeautyToWhip()
    }

    /**
     * 开始RTMP预览（仅本地预览，不提升/唤醒前台，不启动推流）。
     * 用于前台页面显示预览画面；若需后台持续，仍需调用 startRtmpStream()。
     */
    fun startRtmpPreview() {
        // Preview only, with no foreground promotion or wake lock, so it can be stopped when the
        // app goes to the background.
        try { pusher?.startPreview() } catch (_: Exception) {}
    }

    /**
     * 停止RTMP预览并释放预览资源（不影响推流/WakeLock/前台）。
     */
    fun stopRtmpPreview() {
        try { pusher?.stopPreview() } catch (_: Exception) {}
    }

    /**
     * onBind always returns this single binder, which gives in-process callers the service
     * instance.
     */
    private val binder = LocalBinder()
}
