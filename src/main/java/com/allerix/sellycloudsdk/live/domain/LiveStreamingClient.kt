/*
 * Drives a live push over RTMP or WHIP from an Android preview view by delegating the media work
 * to a bound StreamingService. The constructor binds the service and registers a receiver for its
 * status broadcasts. Those broadcasts are mapped to LiveStreamingState and posted, along with
 * errors, to the event handler on the main thread. initialize picks the protocol from the view
 * type, but pipeline setup waits for the bind; onServiceBound then replays cached beauty and audio
 * flags, any attached view and a requested preview. Most control calls are launched on a
 * main-dispatcher scope and serialized by opMutex after checking the configured protocol against
 * the attached one; release tears everything down once.
 */
package com.allerix.sellycloudsdk.live.domain

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import com.pedro.library.view.OpenGlView
import com.allerix.sellycloudsdk.LiveState
import com.allerix.sellycloudsdk.Protocol
import com.allerix.sellycloudsdk.RtmpPusher
import com.allerix.sellycloudsdk.StreamConfig
import com.allerix.sellycloudsdk.StreamOrientation
import com.allerix.sellycloudsdk.beauty.BeautyEngine
import com.allerix.sellycloudsdk.internal.StreamingService
import com.allerix.sellycloudsdk.live.api.LiveStreamingEngineConfig
import com.allerix.sellycloudsdk.live.api.LiveStreamingEngineEventHandler
import com.allerix.sellycloudsdk.live.infra.StreamingServiceBinding
import com.allerix.sellycloudsdk.live.model.LiveStreamingError
import com.allerix.sellycloudsdk.live.model.LiveStreamingState
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/**
 * One instance serves one session, named by sessionId. The streaming, preview and view-setup entry
 * points return early once released is set; several setters and lifecycle helpers do not check it.
 */
class LiveStreamingClient(private val engineConfig: LiveStreamingEngineConfig) {
    /**
     * Tracks the last video source this client asked for, so setCameraEnabled can skip a request
     * that matches the current mode; BITMAP_SOURCE is recorded only when the service reports
     * success.
     */
    private enum class VideoSourceMode { CAMERA, CAMERA_OFF, BITMAP_SOURCE }

    private val appContext = engineConfig.context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed launched operation from cancelling the scope, so later
     * operations still run; release cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + engineConfig.dispatchers.main)
    /**
     * Serializes launched operations and stays held across their delay calls, so a start or switch
     * queued behind a protocol change runs only after the new view is attached and currentProtocol
     * is set.
     */
    private val opMutex = Mutex()
    /**
     * compareAndSet in release flips this exactly once, so a second release call does no teardown.
     */
    private val released = AtomicBoolean(false)
    /**
     * The first 8 characters of a random UUID; it tags every log line and is added to forwarded
     * state extras under EXTRA_SESSION_ID.
     */
    private val sessionId: String = UUID.randomUUID().toString().take(8)
    private var eventHandler: LiveStreamingEngineEventHandler? = null
    /**
     * Arguments are positional: the first lambda forwards binding errors to dispatchError, the
     * second runs onServiceBound when the service connects, and the third is a no-op.
     */
    private val binding = StreamingServiceBinding(
        appContext,
        engineConfig.bindTimeoutMs,
        scope,
        { dispatchError(it) },
        { onServiceBound(it) },
        { },
        TAG
    )

    /**
     * Remembered even before the service is bound, so onServiceBound can create the RTMP pusher
     * for it later.
     */
    private var openGlView: OpenGlView? = null
    private var whipPreview: SurfaceViewRenderer? = null
    /**
     * Created lazily by ensureWhipInitialized and reused by later inits; released and nulled on
     * WHIP cleanup and in release.
     */
    private var whipEgl: EglBase? = null
    /**
     * Records the caller's preview intent. onServiceBound uses it to start a preview that was
     * requested before the bind, and onResume uses it to refresh the RTMP preview.
     */
    private var requestedPreview: Boolean = false
    private var videoSourceMode: VideoSourceMode = VideoSourceMode.CAMERA
    /**
     * The protocol whose view is attached. It is null before initialize, after
     * cleanupCurrentProtocolInternal and after release, and validateProtocolOrNotify compares it
     * with currentStreamConfig.protocol.
     */
    private var currentProtocol: Protocol? = null
    /**
     * A single mutable instance. setStreamConfig and updateStreamConfig write into it, so the
     * object handed earlier to RtmpPusher and startWhipPreview is the one that changes.
     */
    private val currentStreamConfig = StreamConfig()
    private var beautyEnabled = false
    /**
     * Stored unclamped; it is clamped to 0..1 only when sent to the service.
     */
    private var beautyLevel: Float = 0.5f
    private var beautyEngine: BeautyEngine? = null
    /**
     * Sent inverted, as setAudioEnabled(!audioMuted).
     */
    private var audioMuted = false

    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            if (intent == null) return
            if (intent.action != StreamingService.ACTION_STATUS_UPDATE) return
            val msg = intent.getStringExtra(StreamingService.STREAMING_MESSAGE)
            val stateStr = intent.getStringExtra(StreamingService.STREAMING_STATE)
            val extras = intent.getBundleExtra(StreamingService.STREAMING_EXTRAS)
            // A missing state, or a name that LiveState.valueOf rejects, yields null and the
            // broadcast is dropped, so a message without a valid state is never forwarded.
            val core = stateStr?.let { runCatching { LiveState.valueOf(it) }.getOrNull() } ?: return
            // The WHIP check below runs after this, so a failed WHIP push reaches the handler as
            // onStateUpdate first and then onError.
            dispatchState(LiveStreamingState.from(core), msg, extras)
            // A failed WHIP push also reaches onError.
            if (core == LiveState.Failed && intent.getStringExtra(StreamingService.STREAMING_MODE) == "WHIP") dispatchError(LiveStreamingError.Unknown(msg.orEmpty()))
        }
    }

    init {
        // Bind service first; actual pusher initialization deferred until both service and view are ready
        Log.d(TAG, "[sid=$sessionId] bind StreamingService")
        // Binding starts here, but initialize does no pipeline work until onServiceBound reports
        // the service.
        binding.bind()
        val statusFilter = IntentFilter(StreamingService.ACTION_STATUS_UPDATE)
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from inside this app;
        // release unregisters it.
        ContextCompat.registerReceiver(appContext, statusReceiver, statusFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    fun setEventHandler(handler: LiveStreamingEngineEventHandler?) {
        // dispatchError and dispatchState read this field only when their posted runnable runs.
        // Events posted before a change therefore go to the new handler, and they are dropped once
        // release sets the field to null.
        this.eventHandler = handler
    }

    /**
     * Returns a copy, so changes made by the caller do not reach the live config.
     */
    fun getStreamConfigSnapshot(): StreamConfig = currentStreamConfig.copy()

    /**
     * Copies every field into the existing instance instead of replacing it. The copy includes
     * protocol, so a value that differs from the attached protocol makes later validated calls
     * fail with a mismatch.
     */
    fun setStreamConfig(config: StreamConfig) {
        currentStreamConfig.width = config.width
        currentStreamConfig.height = config.height
        currentStreamConfig.fps = config.fps
        currentStreamConfig.iFrameInterval = config.iFrameInterval
        currentStreamConfig.videoBitrate = config.videoBitrate
        currentStreamConfig.audioBitrate = config.audioBitrate
        currentStreamConfig.enableAdaptiveBitrate = config.enableAdaptiveBitrate
        currentStreamConfig.maxRetryCount = config.maxRetryCount
        currentStreamConfig.retryDelayMs = config.retryDelayMs
        currentStreamConfig.orientation = config.orientation
        currentStreamConfig.facing = config.facing
        currentStreamConfig.protocol = config.protocol
        currentStreamConfig.host = config.host
        currentStreamConfig.appName = config.appName
        currentStreamConfig.streamName = config.streamName
        currentStreamConfig.streamKey = config.streamKey
        currentStreamConfig.publishUrl = config.publishUrl
        currentStreamConfig.isAudioOnly = config.isAudioOnly
        currentStreamConfig.minVideoBitrateKbps = config.minVideoBitrateKbps
        currentStreamConfig.maxVideoBitrateKbps = config.maxVideoBitrateKbps
        currentStreamConfig.xorKeyHex = config.xorKeyHex
    }

    private fun dispatchError(error: LiveStreamingError) {
        Log.w(TAG, "[sid=$sessionId] error code=${error.code} message=${error.message}")
        // The handler always runs later on the main looper, even when this is called from the main
        // thread.
        mainHandler.post { eventHandler?.onError(error) }
    }

    private fun dispatchState(state: LiveStreamingState, message: String?, extras: Bundle?) {
        // The original Bundle is copied, not modified. When the broadcast carried no extras,
        // outExtras stays null and the session id is not sent.
        val outExtras = extras?.let { Bundle(it).apply { putString(EXTRA_SESSION_ID, sessionId) } }
        mainHandler.post { eventHandler?.onStateUpdate(state, message, outExtras) }
    }

    private fun onServiceBound(service: StreamingService) {
        // A bind that completes after release is ignored.
        if (released.get()) return
        Log.d(TAG, "[sid=$sessionId] service bound")
        // Apply cached flags to service
        runCatching {
            service.setBeautyEngine(beautyEngine)
            service.enableBeauty(beautyEnabled)
            // Example: a beautyLevel of 0.5 sends 3.0, and a level of 1.7 is clamped to 1 and
            // sends 6.0.
            if (beautyEnabled) service.setBeautyIntensity(beautyLevel.coerceIn(0f, 1f) * 6.0)
            service.setAudioEnabled(!audioMuted)
        }.onFailure { e -> Log.w(TAG, "apply beauty settings failed: ${e.message}") }
        // Try init with any previously attached views
        openGlView?.let { ensureRtmpInitialized(it) }
        whipPreview?.let { ensureWhipInitialized(it) }
        // Replays a startPreview call that was made before the service connected.
        if (requestedPreview) startPreview()
    }

    /**
     * Returns at once; the work runs later on the main dispatcher under opMutex, after any
     * operation already queued.
     */
    fun initialize(previewView: View) {
        if (released.get()) return
        scope.launch {
            opMutex.withLock { initializeInternal(previewView) }
        }
    }

    private suspend fun initializeInternal(previewView: View) {
        // Keep previews out of the top layer and use an RGBA surface format
        try {
            when (previewView) {
                is OpenGlView -> {
                    previewView.setZOrderOnTop(false)
                    previewView.setZOrderMediaOverlay(false)
                    previewView.holder?.setFormat(PixelFormat.RGBA_8888)
                }
                is SurfaceViewRenderer -> {
                    previewView.setZOrderOnTop(false)
                    previewView.setZOrderMediaOverlay(false)
                    previewView.holder?.setFormat(PixelFormat.RGBA_8888)
                }
            }
        } catch (_: Exception) { /* best-effort */ }

        // View type decides the protocol: OpenGlView -> RTMP, SurfaceViewRenderer -> WHIP. Any
        // other type is reported through onError and changes nothing.
        val newProtocol = when (previewView) {
            is OpenGlView -> Protocol.RTMP
            is SurfaceViewRenderer -> Protocol.WHIP
            else -> {
                dispatchError(LiveStreamingError.InitializationFailed("不支持的预览视图类型: ${previewView::class.java.simpleName}"))
                return
            }
        }
        Log.d(TAG, "[sid=$sessionId] initialize -> protocol=$newProtocol view=${previewView::class.java.simpleName}")

        // Example: after an RTMP initialize, passing a SurfaceViewRenderer tears down RTMP, sets
        // the configured protocol to WHIP and waits 250 ms while still holding opMutex.
        if (currentProtocol != null && currentProtocol != newProtocol) {
            // switching: clean previous protocol state before attaching new view; the configured
            // protocol follows the new view, so validation does not report a mismatch
            cleanupCurrentProtocolInternal()
            updateStreamConfig(protocol = newProtocol)
            delay(250)
        }

        when (previewView) {
            is OpenGlView -> { openGlView = previewView; ensureRtmpInitialized(previewView) }
            is SurfaceViewRenderer -> { whipPreview = previewView; ensureWhipInitialized(previewView) }
        }
        // Set even when ensure*Initialized returned early because the service was not yet bound or
        // caught a failure; in the first case onServiceBound finishes the setup later.
        currentProtocol = newProtocol
    }

    private fun ensureRtmpInitialized(view: OpenGlView) {
        // Stored before the bind check so that onServiceBound can retry with this view.
        openGlView = view
        if (!binding.isBound()) return
        try {
            // Stop any WHIP preview before setting up the RTMP pipeline.
            binding.runWhenBound { svc -> runCatching { svc.stopWhipPreview() } }
            // A new pusher is built on each call from the shared currentStreamConfig. A throw from
            // its constructor is caught below and reported as InitializationFailed.
            val pusher = RtmpPusher(view, appContext, currentStreamConfig)
            // Camera flips made inside the pusher are forwarded to the service.
            pusher.setCameraFacingChangeCallback { facing -> binding.runWhenBound { it.updateCameraFacing(facing) } }
            binding.runWhenBound { svc -> svc.initializeRTMPPusher(pusher) }
        } catch (t: Throwable) {
            Log.e(TAG, "初始化 RTMP 失败: ${t.message}", t)
            dispatchError(LiveStreamingError.InitializationFailed("初始化 RTMP 失败: ${t.message}", t))
        }
    }

    private fun ensureWhipInitialized(renderer: SurfaceViewRenderer) {
        if (!binding.isBound()) return
        // initializeInternal has already stored the renderer before this call, so the early return
        // above still leaves it for onServiceBound.
        whipPreview = renderer
        if (whipEgl == null) whipEgl = EglBase.create()
        try {
            val egl = whipEgl!!
            // The renderer uses the same EGL context that startPreview passes to startWhipPreview.
            renderer.init(egl.eglBaseContext, null)
            renderer.setEnableHardwareScaler(true)
            renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        } catch (t: Throwable) {
            Log.e(TAG, "初始化 WHIP 预览失败: ${t.message}", t)
            dispatchError(LiveStreamingError.InitializationFailed("初始化 WHIP 预览失败: ${t.message}", t))
        }
    }

    private suspend fun cleanupCurrentProtocolInternal() {
        // Best-effort: release beauty GL context while previous GL window still valid
        val svc = binding.getServiceOrNull()
        // The GL release and its 300 ms wait are skipped entirely when no service is bound.
        if (svc != null) {
            runCatching { svc.releaseBeautyGlContext() }.onFailure { t ->
                Log.w(TAG, "release beauty GL failed: ${t.message}")
            }
            // small grace for GL teardown
            delay(300)
        }
        when (currentProtocol) {
            Protocol.RTMP -> {
                // Stop RTMP streaming and preview via the service; the pusher itself is not released here.
                binding.runWhenBound { svc ->
                    runCatching { svc.stopRtmpStream() }
                    runCatching { svc.stopRtmpPreview() }
                }
                // The RTMP view is forgotten, so a later startPreview or onServiceBound no longer
                // targets it.
                openGlView = null
            }
            Protocol.WHIP -> {
                binding.runWhenBound { service ->
                    runCatching { service.stopWhipStream() }
                    runCatching { service.stopWhipPreview() }
                    whipPreview?.let { r -> runCatching { service.whipDetachPreview(r) } }
                }
                runCatching { whipPreview?.release() }
                runCatching { whipEgl?.release() }
                whipEgl = null
                whipPreview = null
            }
            null -> Unit
        }
        // With this cleared, the next validation relies on currentStreamConfig.protocol alone, and
        // initializeInternal skips its switching branch.
        currentProtocol = null
    }

    fun startStreaming() {
        if (released.get()) return
        scope.launch {
            opMutex.withLock {
                // Returns without starting anything when the client is released, no protocol is
                // set, or the configured protocol differs from the attached one; the last two also
                // report onError.
                val protocol = validateProtocolOrNotify() ?: return@withLock
                Log.d(TAG, "[sid=$sessionId] startStreaming protocol=$protocol ${streamLabel()}")
                binding.runWhenBound { service ->
                    when (protocol) {
                        Protocol.RTMP -> service.startRtmpStream()
                        Protocol.WHIP -> service.startWhipStream()
                    }
                }
                // Validation guarantees currentProtocol was null or equal to this, so this only
                // fills it in when no view had set it.
                currentProtocol = protocol
            }
        }
    }

    fun startStreamingWithUrl(url: String) {
        if (released.get()) return
        scope.launch {
            opMutex.withLock {
                // Written before validation, so the URL stays in the config even if validation
                // fails.
                currentStreamConfig.publishUrl = url
                val protocol = validateProtocolOrNotify() ?: return@withLock
                Log.d(TAG, "[sid=$sessionId] startStreamingWithUrl protocol=$protocol ${streamLabel()}")
                binding.runWhenBound { service ->
                    when (protocol) {
                        Protocol.RTMP -> service.startRtmpStream()
                        Protocol.WHIP -> service.startWhipStream()
                    }
                }
                currentProtocol = protocol
            }
        }
    }

    fun stopStreaming() {
        if (released.get()) return
        scope.launch {
            opMutex.withLock {
                // Unlike the start calls, this leaves currentProtocol unchanged.
                val protocol = validateProtocolOrNotify() ?: return@withLock
                Log.d(TAG, "[sid=$sessionId] stopStreaming protocol=$protocol")
                binding.runWhenBound { svc ->
                    when (protocol) {
                        Protocol.RTMP -> svc.stopRtmpStream()
                        Protocol.WHIP -> svc.stopWhipStream()
                    }
                }
            }
        }
    }

    fun startPreview() {
        if (released.get()) return
        // Set before any service call, so a preview requested while unbound is started by
        // onServiceBound.
        requestedPreview = true
        Log.d(TAG, "[sid=$sessionId] startPreview")
        binding.runWhenBound { svc ->
            runCatching {
                // Start preview for whichever view is attached
                if (this.openGlView != null) svc.startRtmpPreview()
            }
            runCatching {
                // The WHIP preview is started first and the renderer is attached afterwards.
                // whipEgl is null when ensureWhipInitialized has not run, so null is passed as the
                // EGL context.
                whipPreview?.let { r -> svc.startWhipPreview(whipEgl?.eglBaseContext, currentStreamConfig); svc.whipAttachPreview(r) }
            }
        }
    }

    fun stopPreview() {
        if (released.get()) return
        // Cleared so that neither onServiceBound nor onResume restarts or refreshes the preview.
        requestedPreview = false
        Log.d(TAG, "[sid=$sessionId] stopPreview")
        // Stop both previews to be safe
        binding.runWhenBound { svc ->
            runCatching { svc.stopRtmpPreview() }
        }
        binding.runWhenBound { svc ->
            runCatching { svc.stopWhipPreview() }
        }
    }

    // --- Lifecycle-oriented helpers ---
    fun pausePreview() {
        // This also clears requestedPreview through stopPreview.
        stopPreview()
    }

    fun resumePreview() {
        startPreview()
    }

    fun stopWhipPreview() {
        // This skips the released check and leaves requestedPreview unchanged.
        binding.runWhenBound { svc -> runCatching { svc.stopWhipPreview() } }
    }

    fun detachWhipPreview(renderer: SurfaceViewRenderer) {
        binding.runWhenBound { svc -> runCatching { svc.whipDetachPreview(renderer) } }
    }

    fun switchCamera() {
        if (released.get()) return
        scope.launch {
            opMutex.withLock {
                val protocol = validateProtocolOrNotify() ?: return@withLock
                Log.d(TAG, "[sid=$sessionId] switchCamera protocol=$protocol")
                binding.runWhenBound { it.switchCamera(protocol) }
                // Only the value "front" becomes "back"; any other value, including "back",
                // becomes "front".
                val newFacing = if (currentStreamConfig.facing == "front") "back" else "front"
                updateStreamConfig(facing = newFacing)
            }
        }
    }

    fun switchOrientation() {
        if (released.get()) return
        scope.launch {
            opMutex.withLock {
                val protocol = validateProtocolOrNotify() ?: return@withLock
                // Any orientation other than PORTRAIT switches to PORTRAIT.
                val target = if (currentStreamConfig.orientation == StreamOrientation.PORTRAIT)
                    StreamOrientation.LANDSCAPE else StreamOrientation.PORTRAIT
                updateStreamConfig(orientation = target)
                Log.d(TAG, "[sid=$sessionId] switchOrientation protocol=$protocol target=$target")
                binding.runWhenBound { svc -> svc.setStreamOrientation(protocol, target) }
            }
        }
    }

    fun setStreamOrientation(orientation: StreamOrientation) {
        if (released.get()) return
        scope.launch {
            opMutex.withLock {
                // Asking for the current orientation does nothing and reports nothing.
                if (currentStreamConfig.orientation == orientation) return@withLock
                // Stored before validation, so the new orientation is kept even when no protocol
                // is ready to receive it.
                updateStreamConfig(orientation = orientation)
                val protocol = validateProtocolOrNotify() ?: return@withLock
                Log.d(TAG, "[sid=$sessionId] setStreamOrientation protocol=$protocol orientation=$orientation")
                binding.runWhenBound { svc -> svc.setStreamOrientation(protocol, orientation) }
            }
        }
    }

    fun changeResolution(width: Int, height: Int) {
        if (released.get()) return
        scope.launch {
            opMutex.withLock {
                // Example: calling 1280x720 twice makes the second call return here without
                // touching the service.
                if (currentStreamConfig.width == width && currentStreamConfig.height == height) return@withLock
                updateStreamConfig(width = width, height = height)
                val protocol = validateProtocolOrNotify() ?: return@withLock
                Log.d(TAG, "[sid=$sessionId] changeResolution protocol=$protocol ${width}x${height}")
                binding.runWhenBound { svc -> svc.changeResolution(protocol, width, height) }
            }
        }
    }

    /**
     * Both flags default to false, so a call with no arguments sends false for both axes.
     */
    fun setMirror(horizontal: Boolean = false, vertical: Boolean = false) {
        if (released.get()) return
        scope.launch {
            opMutex.withLock {
                val protocol = validateProtocolOrNotify() ?: return@withLock
                Log.d(TAG, "[sid=$sessionId] setMirror protocol=$protocol h=$horizontal v=$vertical")
                binding.runWhenBound { svc -> svc.setMirror(protocol, horizontal, vertical) }
            }
        }
    }

    // --- Beauty / Audio ---
    fun setBeautyEngine(engine: BeautyEngine?) {
        // Cached so that onServiceBound can hand the engine to a service that binds later.
        this.beautyEngine = engine
        binding.runWhenBound { it.setBeautyEngine(engine) }
    }

    fun setBeautyEnabled(enabled: Boolean) {
        this.beautyEnabled = enabled
        binding.runWhenBound { it.enableBeauty(enabled) }
    }

    fun setBeautyLevel(level: Float) {
        this.beautyLevel = level
        // The service receives the level clamped to 0..1 and multiplied by 6.0; for example, 0.25
        // sends 1.5.
        binding.runWhenBound { it.setBeautyIntensity(level.coerceIn(0f, 1f) * 6.0) }
    }

    fun setMuted(muted: Boolean) {
        this.audioMuted = muted
        binding.runWhenBound { it.setAudioEnabled(!muted) }
    }

    /**
     * Returns true as soon as the switch is queued, so true does not mean the new pipeline is
     * running. Returns false only when the client is released or already streaming.
     */
    fun switchProtocol(newProtocol: Protocol, newView: View): Boolean {
        if (released.get()) return false
        if (isStreaming()) {
            dispatchError(LiveStreamingError.InvalidState("请先停止推流再切换协议"))
            return false
        }
        // Asking for the attached protocol returns true without looking at newView.
        if (currentProtocol == newProtocol) return true
        Log.d(TAG, "[sid=$sessionId] switchProtocol $currentProtocol -> $newProtocol")
        // This writes to the config at once, outside opMutex, before the queued cleanup runs.
        updateStreamConfig(protocol = newProtocol)
        scope.launch {
            opMutex.withLock {
                // cleanup current
                cleanupCurrentProtocolInternal()
                delay(200)
                // attach new view & pipeline
                initializeInternal(newView)
                delay(200)
                // Refresh beauty after re-initialization
                val svc = binding.getServiceOrNull()
                svc?.let { s ->
                    runCatching {
                        // The beauty GL context was released during cleanup, so it is rebuilt here
                        // and the cached level is sent again.
                        s.reinitializeBeautyGlContext()
                        if (beautyEnabled) {
                            s.enableBeauty(true)
                            s.setBeautyIntensity((beautyLevel.coerceIn(0f, 1f) * 6.0))
                        }
                    }.onFailure { t -> Log.w(TAG, "reinitialize beauty failed: ${t.message}") }
                }
            }
        }
        return true
    }

    // --- Video source helpers ---
    fun setBitmapAsVideoSource(bitmap: Bitmap): Boolean {
        // Runs synchronously and returns false when no protocol is attached or no service is
        // bound; the mode changes only when the service returns true.
        val proto = currentProtocol ?: return false
        return binding.getServiceOrNull()?.setBitmapAsVideoSource(proto, bitmap)?.also { ok ->
            if (ok) videoSourceMode = VideoSourceMode.BITMAP_SOURCE
        } ?: false
    }

    fun restoreCameraVideoSource() {
        val proto = currentProtocol ?: return
        binding.runWhenBound { it.restoreCameraVideoSource(proto) }
        // The mode becomes CAMERA even when the service is not bound yet.
        videoSourceMode = VideoSourceMode.CAMERA
    }

    fun setCameraEnabled(enabled: Boolean) {
        val proto = currentProtocol ?: return
        // Example: in BITMAP_SOURCE mode, enabled=true passes both checks, so the service call
        // goes through and the mode becomes CAMERA.
        if (enabled && videoSourceMode == VideoSourceMode.CAMERA) return
        if (!enabled && videoSourceMode == VideoSourceMode.CAMERA_OFF) return
        binding.runWhenBound { it.setCameraEnabled(proto, enabled) }
        videoSourceMode = if (enabled) VideoSourceMode.CAMERA else VideoSourceMode.CAMERA_OFF
    }

    // --- Lifecycle convenience ---
    fun onPause() {
        // Falls back to the configured protocol. When both are null, the code below treats the
        // stream as stopped and still prepares the beauty pipeline for pause.
        val proto = currentProtocol ?: currentStreamConfig.protocol
        binding.runWhenBound { svc ->
            val streaming = proto?.let { svc.isStreaming(it) } ?: false
            if (!streaming) {
                svc.prepareBeautyPipelineForPause()
            }
        }
    }

    fun onResume() {
        val proto = currentProtocol ?: currentStreamConfig.protocol
        binding.runWhenBound { svc ->
            // Re-attaches the beauty filter/interceptor that onPause detached, for either protocol.
            svc.reapplyBeautyAfterGlContextRecreated()
            // Only the RTMP preview gets an extra refresh, and only while a preview is requested.
            if (requestedPreview && proto == Protocol.RTMP) {
                svc.refreshRtmpPreviewAfterResume()
            }
        }
    }

    fun isStreaming(): Boolean {
        // Reports false when no protocol is attached or no service is bound, without asking the
        // service.
        val proto = currentProtocol ?: return false
        val svc = binding.getServiceOrNull() ?: return false
        return svc.isStreaming(proto)
    }

    /**
     * A null argument leaves that field unchanged, so no field can be set to null through this
     * method.
     */
    fun updateStreamConfig(
        width: Int? = null,
        height: Int? = null,
        fps: Int? = null,
        iFrameInterval: Int? = null,
        videoBitrate: Int? = null,
        audioBitrate: Int? = null,
        enableAdaptiveBitrate: Boolean? = null,
        maxRetryCount: Int? = null,
        retryDelayMs: Long? = null,
        orientation: StreamOrientation? = null,
        facing: String? = null,
        protocol: Protocol? = null,
        host: String? = null,
        appName: String? = null,
        streamName: String? = null,
        streamKey: String? = null,
        publishUrl: String? = null,
        isAudioOnly: Boolean? = null,
        xorKeyHex: String? = null
    ) {
        width?.let { currentStreamConfig.width = it }
        height?.let { currentStreamConfig.height = it }
        fps?.let { currentStreamConfig.fps = it }
        iFrameInterval?.let { currentStreamConfig.iFrameInterval = it }
        videoBitrate?.let { currentStreamConfig.videoBitrate = it }
        audioBitrate?.let { currentStreamConfig.audioBitrate = it }
        enableAdaptiveBitrate?.let { currentStreamConfig.enableAdaptiveBitrate = it }
        maxRetryCount?.let { currentStreamConfig.maxRetryCount = it }
        retryDelayMs?.let { currentStreamConfig.retryDelayMs = it }
        orientation?.let { currentStreamConfig.orientation = it }
        facing?.let { currentStreamConfig.facing = it }
        protocol?.let { currentStreamConfig.protocol = it }
        host?.let { currentStreamConfig.host = it }
        appName?.let { currentStreamConfig.appName = it }
        streamName?.let { currentStreamConfig.streamName = it }
        streamKey?.let { currentStreamConfig.streamKey = it }
        publishUrl?.let { currentStreamConfig.publishUrl = it }
        isAudioOnly?.let { currentStreamConfig.isAudioOnly = it }
        xorKeyHex?.let { currentStreamConfig.xorKeyHex = it }
    }

    fun validateProtocolOrNotify(): Protocol? {
        return run {
            // After release this returns null without dispatching an error.
            if (released.get()) return null
            // Prefers the configured protocol. When none is configured it uses the attached one
            // and writes it back, so currentStreamConfig.protocol is set from then on.
            val protocol = currentStreamConfig.protocol ?: currentProtocol?.also { p ->
                currentStreamConfig.protocol = p
            }
            if (protocol == null) {
                dispatchError(LiveStreamingError.InvalidState("未设置协议（protocol）"))
                return null
            }
            val cur = currentProtocol
            // Example: the config says WHIP while an RTMP view is attached, which reports a
            // mismatch and returns null.
            if (cur != null && cur != protocol) {
                dispatchError(LiveStreamingError.InvalidState("协议不匹配：当前为 $cur，请先停止并释放后再切换到 $protocol"))
                return null
            }
            protocol
        }
    }

    fun release() {
        if (!released.compareAndSet(false, true)) return
        Log.d(TAG, "[sid=$sessionId] release")
        // Wrapped because unregisterReceiver throws when the receiver is not registered.
        runCatching { appContext.unregisterReceiver(statusReceiver) }
        // Streams and previews are stopped only when a service is bound at this point.
        binding.getServiceOrNull()?.let { svc ->
            // Best-effort stop preview/stream via service
            runCatching { svc.stopRtmpStream() }
            runCatching { svc.stopWhipStream() }
            runCatching { svc.stopWhipPreview() }
            runCatching { svc.stopRtmpPreview() }
            whipPreview?.let { r -> runCatching { svc.whipDetachPreview(r) } }
        }
        // The binding is closed before the WHIP renderer and EGL are released.
        binding.close()
        // Release EGL resources for WHIP
        runCatching { whipPreview?.release() }
        runCatching { whipEgl?.release() }
        whipEgl = null
        whipPreview = null
        openGlView = null
        eventHandler = null
        currentProtocol = null
        beautyEngine = null
        // Cancelled last; this drops launched operations that are still waiting on opMutex.
        scope.cancel()
    }

    /**
     * Blank parts are left out, and trim removes the space left when stream is blank. Example:
     * host "h", a blank app and stream "s" give "host=h stream=s".
     */
    private fun streamLabel(): String {
        val host = currentStreamConfig.host
        val app = currentStreamConfig.appName
        val stream = currentStreamConfig.streamName
        return buildString {
            if (host.isNotBlank()) append("host=").append(host).append(' ')
            if (app.isNotBlank()) append("app=").append(app).append(' ')
            if (stream.isNotBlank()) append("stream=").append(stream)
        }.trim()
    }

    companion object {
        /**
         * Used in every log line and passed to the binding.
         */
        private const val TAG = "LiveStreamingEngine"
        private const val EXTRA_SESSION_ID = "sessionId"
    }
}
