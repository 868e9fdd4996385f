/*
 * Plays a live stream through one of two back ends: an RTMP player that draws into a SurfaceView,
 * or a WHEP client that draws into a WebRTC SurfaceViewRenderer. The type of view passed to
 * setRenderView picks the protocol and the live mode, and switching views stops the other back
 * end. prepareToPlay turns the source into a URL, either the caller's URL or one built from a
 * stream id and AlleRixManager.config, and play() hands that URL to the active back end. Both back
 * ends report states to handleStateChange, which maps them to SellyPlayerState, tracks reconnect
 * phases and tells the delegate. setRenderView must come before play, and release cancels the
 * shared coroutine scope.
 */
package com.allerix.sellycloudsdk

import android.content.Context
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.allerix.sellycloudsdk.stats.RtcStatsCollector
import com.allerix.sellycloudsdk.widget.AspectRatioSurfaceView

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer

/**
 * Only the companion factories build instances. They pass the application context and a
 * main-thread scope on a SupervisorJob, so one failed child coroutine does not cancel the others.
 */
class SellyLiveVideoPlayer private constructor(
    private val appContext: Context,
    private val scope: CoroutineScope,
    private var liveMode: SellyLiveMode,
    private var source: Source,
    xorKeyHex: String = ""
) {
    /**
     * The token is read only when a stream-id URL is built. A change after prepareToPlay takes
     * effect only when the URL is prepared again.
     */
    var token: String? = null
    var delegate: SellyLiveVideoPlayerDelegate? = null
    /**
     * Holds the cached result of buildPreparedUrl. When it is null, play() prepares a URL before
     * starting.
     */
    private var preparedUrl: String? = null
    private var preparedForceExactUrl: Boolean = false
    /**
     * Holds the last state sent to the delegate. pause, resume and setMuted decide their behaviour
     * from it.
     */
    private var currentState: SellyPlayerState = SellyPlayerState.Idle
    /**
     * These flags stop duplicate first-frame callbacks. They are cleared on every prepare and
     * play.
     */
    private var firstFrameNotified: Boolean = false
    /**
     * Changes only through updateReconnectState, so the delegate hears each change exactly once.
     */
    private var isReconnecting: Boolean = false
    private var firstAudioFrameNotified: Boolean = false

    /**
     * Stays null until setRenderView runs. While it is null, play throws and pause only records
     * the Paused state.
     */
    private var protocol: PlaybackProtocol? = null

    private var isMuted: Boolean = false

    /**
     * Starts from the RTMP live preset. The caller's xorKeyHex is copied in only when it is not
     * blank, and the config is used only when the RtmpPlayer is first created.
     */
    private var playerConfig: PlayerConfig = PlayerConfig.forRtmpLive().let {
        if (xorKeyHex.isNotBlank()) it.copy(xorKeyHex = xorKeyHex) else it
    }
    private var whepConfig: WhepConfig = WhepConfig(logEnabled = LiveRuntimeConfig.logEnabled)

    private var rtmpPlayer: RtmpPlayer? = null
    private var rtmpSurfaceView: SurfaceView? = null
    /**
     * Set by the surface callback. playRtmp defers a start until this flag is true.
     */
    private var rtmpSurfaceReady = false
    /**
     * Stores a play request made before the surface existed, together with its exact-URL flag.
     */
    private var pendingRtmpUrl: String? = null
    private var pendingRtmpForceExactUrl: Boolean = false
    /**
     * Keeps the last valid video size so that a view attached later gets the same aspect ratio.
     */
    private var rtmpVideoSize: VideoSize? = null

    private var eglBase: EglBase? = null
    private var whepRenderer: SurfaceViewRenderer? = null
    /**
     * Ensures that release() is called only on a renderer whose init succeeded.
     */
    private var whepRendererInitialized = false
    private var whepClient: WhepClient? = null

    private var statsListener: ((RtcStatsCollector.RtcStatsSnapshot) -> Unit)? = null

    /**
     * Binds the RTMP player to the view's surface lifecycle. The player is created on the first
     * surfaceCreated if it does not exist yet.
     */
    private val rtmpSurfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            rtmpSurfaceReady = true
            ensureRtmpPlayer()
            rtmpPlayer?.setSurface(holder.surface)
            // A play request made before the surface existed is started now.
            val pending = pendingRtmpUrl
            if (pending != null) {
                pendingRtmpUrl = null
                val force = pendingRtmpForceExactUrl
                pendingRtmpForceExactUrl = false
                rtmpPlayer?.prepareAsync(pending, forceExactUrl = force)
            }
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        }

        // Detaches the surface from the player. A later surfaceCreated attaches the new surface
        // again.
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            rtmpSurfaceReady = false
            rtmpPlayer?.setSurface(null)
        }
    }

    /**
     * The listener is stored so that each WhepClient created later in playWhep also receives it.
     * It is also applied to the current client right away.
     */
    fun setStatsListener(listener: ((RtcStatsCollector.RtcStatsSnapshot) -> Unit)?) {
        statsListener = listener
        whepClient?.setStatsListener(listener)
    }

    fun getRenderView(): View? {
        return when (protocol) {
            PlaybackProtocol.RTMP -> rtmpSurfaceView
            PlaybackProtocol.WHEP -> whepRenderer
            null -> null
        }
    }

    /**
     * Creates a view that matches the current liveMode and replaces everything in the container.
     * In a FrameLayout, an AspectRatioSurfaceView fills the parent and sizes itself, while a
     * SurfaceViewRenderer wraps its content; both are centered. In any other container the view
     * fills the parent.
     */
    fun attachRenderView(container: ViewGroup): View {
        val context = container.context
        val view = createRenderView(context, liveMode)
        container.removeAllViews()
        val lp = when {
            view is AspectRatioSurfaceView && container is FrameLayout ->
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                    gravity = android.view.Gravity.CENTER
                }
            view is SurfaceViewRenderer && container is FrameLayout ->
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    gravity = android.view.Gravity.CENTER
                }
            else -> ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        container.addView(view, lp)
        setRenderView(view)
        return view
    }

    /**
     * SurfaceViewRenderer is checked first because it is a subclass of SurfaceView, so the
     * SurfaceView branch would also catch it. The view type alone decides the mode.
     */
    fun setRenderView(view: View) {
        android.util.Log.d(TAG, "setRenderView view=${view.javaClass.simpleName}")
        when (view) {
            is SurfaceViewRenderer -> {
                // A URL prepared for the other mode is dropped, so play() builds it again with
                // this mode's scheme.
                if (liveMode != SellyLiveMode.RTC) preparedUrl = null
                liveMode = SellyLiveMode.RTC
                switchToWhepView(view)
            }

            is SurfaceView -> {
                if (liveMode != SellyLiveMode.RTMP) preparedUrl = null
                liveMode = SellyLiveMode.RTMP
                switchToRtmpView(view)
            }

            else -> throw IllegalArgumentException("Unsupported render view: ${view.javaClass.simpleName}")
        }
    }

    /**
     * The mute setting is stored so that a player or client created later starts with it.
     */
    fun setMuted(muted: Boolean) {
        isMuted = muted
        rtmpPlayer?.setMuted(muted)
        // While paused, WHEP audio stays off; resuming applies the mute setting.
        if (currentState != SellyPlayerState.Paused) whepClient?.setAudioEnabled(!muted)
    }

    /**
     * Can throw from buildPreparedUrl when the vhost, appName or streamId resolves to blank.
     */
    fun prepareToPlay() {
        resetFirstFrameNotification()
        val (url, forceExact) = buildPreparedUrl()
        preparedUrl = url
        preparedForceExactUrl = forceExact
    }

    fun play() {
        // A paused stream that can be resumed in place is resumed and not restarted. If resuming
        // fails, play falls through to a full restart.
        if (currentState == SellyPlayerState.Paused) {
            if (resumeIfPaused()) return
        }
        if (preparedUrl == null) {
            prepareToPlay()
        }
        // The first-frame flags are cleared again so that this play reports its own first frames.
        val url = preparedUrl ?: return
        resetFirstFrameNotification()
        playInternal(url, preparedForceExactUrl)
    }

    /**
     * For RTMP the state is not set here; any change arrives through the player's state listener.
     * For WHEP, pausing mutes the tracks and keeps the connection open.
     */
    fun pause() {
        when (protocol) {
            PlaybackProtocol.RTMP -> rtmpPlayer?.pause()
            PlaybackProtocol.WHEP -> {
                whepClient?.setVideoEnabled(false)
                whepClient?.setAudioEnabled(false)
                updateState(SellyPlayerState.Paused, "paused")
            }

            null -> updateState(SellyPlayerState.Paused, "paused")
        }
    }

    fun stop() {
        stopInternal(emitState = true)
    }

    /**
     * Returns false when nothing can be resumed. RTMP needs a prepared player, and WHEP needs a
     * live client.
     */
    private fun resumeIfPaused(): Boolean {
        return when (protocol) {
            PlaybackProtocol.RTMP -> {
                val player = rtmpPlayer
                if (player != null && player.isPrepared()) {
                    player.start()
                    true
                } else {
                    false
                }
            }

            PlaybackProtocol.WHEP -> {
                val client = whepClient ?: return false
                client.setVideoEnabled(true)
                client.setAudioEnabled(!isMuted)
                updateState(SellyPlayerState.Playing, "resume")
                true
            }

            null -> false
        }
    }

    /**
     * emitState is false for view switches and release, so the delegate sees no StoppedOrEnded.
     * Each stop runs in runCatching, so one failing back end still lets the rest reset, and an
     * active reconnect is ended with reconnectDetail.
     */
    private fun stopInternal(emitState: Boolean, reconnectDetail: String? = "stopped") {
        pendingRtmpUrl = null
        pendingRtmpForceExactUrl = false
        runCatching { rtmpPlayer?.stop() }
        // The old client's states are posted; unhooked so its StoppedOrEnded does not arrive late.
        runCatching { whepClient?.setSCPlayerStateListener(null); whepClient?.stop() }
        whepClient = null
        updateReconnectState(false, reconnectDetail)
        if (emitState) {
            // Skips the callback when the state is already StoppedOrEnded, so repeated stop()
            // calls notify only once.
            if (currentState != SellyPlayerState.StoppedOrEnded) {
                updateState(SellyPlayerState.StoppedOrEnded, null)
            }
        }
    }

    /**
     * Only RTMP supports seeking. WHEP and a missing protocol always return false.
     */
    fun seekBy(deltaMs: Long): Boolean {
        return when (protocol) {
            PlaybackProtocol.RTMP -> rtmpPlayer?.seekBy(deltaMs) ?: false
            PlaybackProtocol.WHEP -> false
            null -> false
        }
    }

    fun isPlaying(): Boolean = currentState == SellyPlayerState.Playing

    /**
     * Stops playback before releasing the renderer and the EglBase they use. Cancelling the scope
     * last means delegate callbacks posted through it no longer run.
     */
    fun release() {
        stopInternal(emitState = false)

        rtmpSurfaceView?.holder?.removeCallback(rtmpSurfaceCallback)
        rtmpSurfaceView = null
        runCatching { rtmpPlayer?.destroy() }
        rtmpPlayer = null

        if (whepRendererInitialized) {
            runCatching { whepRenderer?.release() }
        }
        whepRendererInitialized = false
        whepRenderer = null

        runCatching { eglBase?.release() }
        eglBase = null
        scope.cancel()
    }

    private fun switchToRtmpView(view: SurfaceView) {
        // Passing the same view again is a no-op, so playback that is running is not interrupted.
        if (protocol == PlaybackProtocol.RTMP && rtmpSurfaceView === view) return

        android.util.Log.d(TAG, "switchToRtmpView")
        stopInternal(emitState = false)

        if (whepRendererInitialized) {
            runCatching { whepRenderer?.release() }
        }
        whepRendererInitialized = false
        whepRenderer = null

        protocol = PlaybackProtocol.RTMP
        rtmpSurfaceView?.holder?.removeCallback(rtmpSurfaceCallback)
        rtmpSurfaceView = view
        // Stays false until this view's surfaceCreated callback fires, so a play in the meantime
        // is deferred.
        rtmpSurfaceReady = false
        view.holder.addCallback(rtmpSurfaceCallback)
        // Applies the last known video size to the new view straight away.
        applyRtmpVideoSize()
    }

    /**
     * The RtmpPlayer is stopped but kept for reuse. Only its view binding and any pending start
     * are dropped.
     */
    private fun switchToWhepView(renderer: SurfaceViewRenderer) {
        if (protocol == PlaybackProtocol.WHEP && whepRenderer === renderer) return

        android.util.Log.d(TAG, "switchToWhepView")
        stopInternal(emitState = false)

        rtmpSurfaceView?.holder?.removeCallback(rtmpSurfaceCallback)
        rtmpSurfaceView = null
        rtmpSurfaceReady = false
        pendingRtmpUrl = null
        pendingRtmpForceExactUrl = false

        protocol = PlaybackProtocol.WHEP
        whepRenderer = renderer
        ensureWhepRendererInitialized()
    }

    /**
     * Creates the player at most once. State and first-frame events go straight to the handlers,
     * while latency-chasing events are posted to the main thread for the delegate.
     */
    private fun ensureRtmpPlayer() {
        if (rtmpPlayer != null) return
        rtmpPlayer = RtmpPlayer(appContext, playerConfig = playerConfig).also {
            it.setMuted(isMuted)
            it.setSCPlayerStateListener { state, detail -> handleStateChange(state, detail) }
            it.setOnFirstFrameRenderedListener { notifyFirstFrameRendered() }
            it.setOnFirstAudioFrameRenderedListener { notifyFirstAudioFrameRendered() }
            it.setOnLatencyChasingUpdateListener { update ->
                scope.launch(Dispatchers.Main) {
                    delegate?.onLatencyChasingUpdate(update)
                }
            }
            it.setOnLatencyChasingReloadRequiredListener { latencyMs ->
                scope.launch(Dispatchers.Main) {
                    delegate?.onLatencyChasingReloadRequired(latencyMs)
                }
            }
            it.setOnVideoSizeChangedListener { width, height, sarNum, sarDen ->
                onRtmpVideoSizeChanged(width, height, sarNum, sarDen)
            }
        }
    }

    /**
     * Sizes of zero or below are ignored, so a bad report never replaces a valid size.
     */
    private fun onRtmpVideoSizeChanged(width: Int, height: Int, sarNum: Int, sarDen: Int) {
        if (width <= 0 || height <= 0) return
        rtmpVideoSize = VideoSize(width, height, sarNum, sarDen)
        applyRtmpVideoSize()
    }

    /**
     * Only an AspectRatioSurfaceView can use the size; a plain SurfaceView ignores it.
     */
    private fun applyRtmpVideoSize() {
        val size = rtmpVideoSize ?: return
        val view = rtmpSurfaceView as? AspectRatioSurfaceView ?: return
        view.setVideoSize(size.width, size.height, size.sarNum, size.sarDen)
    }

    /**
     * One EglBase is shared by the renderer and the client. If init fails, the state becomes
     * Failed and the flag stays false, so a later call tries again.
     */
    private fun ensureWhepRendererInitialized() {
        if (whepRendererInitialized) return
        val renderer = whepRenderer ?: return
        if (eglBase == null) {
            eglBase = EglBase.create()
        }
        try {
            renderer.init(eglBase!!.eglBaseContext, null)
        } catch (t: Throwable) {
            android.util.Log.w(TAG, "SurfaceViewRenderer init failed: ${t.message}")
            updateState(SellyPlayerState.Failed, "SurfaceViewRenderer init failed: ${t.message}")
            return
        }
        renderer.setEnableHardwareScaler(true)
        // The first scaling type applies when the video and view orientations match, and the
        // second when they differ.
        renderer.setScalingType(
            org.webrtc.RendererCommon.ScalingType.SCALE_ASPECT_FILL,
            org.webrtc.RendererCommon.ScalingType.SCALE_ASPECT_FIT
        )
        whepRendererInitialized = true
    }

    /**
     * Throws when no SurfaceView is bound. Without a ready surface, the URL is parked and
     * surfaceCreated starts it.
     */
    private fun playRtmp(url: String, forceExactUrl: Boolean) {
        android.util.Log.d(TAG, "playRtmp url=$url forceExactUrl=$forceExactUrl")
        ensureRtmpPlayer()
        val view = rtmpSurfaceView ?: throw IllegalStateException("RTMP requires SurfaceView. Call setRenderView(...) first.")
        if (!rtmpSurfaceReady) {
            pendingRtmpUrl = url
            pendingRtmpForceExactUrl = forceExactUrl
            return
        }
        rtmpPlayer?.setSurface(view.holder.surface)
        rtmpPlayer?.prepareAsync(url, forceExactUrl = forceExactUrl)
    }

    /**
     * Each play builds a new WhepClient. The previous client is unhooked and stopped first so its
     * events cannot mix with the new one.
     */
    private fun playWhep(url: String, forceExactUrl: Boolean) {
        android.util.Log.d(TAG, "playWhep url=$url forceExactUrl=$forceExactUrl")
        val renderer = whepRenderer ?: throw IllegalStateException("WHEP requires SurfaceViewRenderer. Call setRenderView(...) first.")
        ensureWhepRendererInitialized()
        // A renderer that failed to initialize has already reported Failed.
        if (!whepRendererInitialized) return

        if (eglBase == null) {
            eglBase = EglBase.create()
        }

        runCatching { whepClient?.setSCPlayerStateListener(null); whepClient?.stop() }

        val client = WhepClient(
            context = appContext,
            coroutineScope = scope,
            surfaceViewRenderer = renderer,
            sharedEglContext = eglBase!!.eglBaseContext
        )
        client.setSCPlayerStateListener { state, detail -> handleStateChange(state, detail) }
        client.setStatsListener(statsListener)
        client.setAudioEnabled(!isMuted)
        client.setOnFirstFrameRenderedListener { notifyFirstFrameRendered() }
        client.setOnFirstAudioFrameRenderedListener { notifyFirstAudioFrameRendered() }
        whepClient = client
        // Source.Url sets forceExactUrl to true, so the client receives the caller's URL with this
        // flag set.
        val config = if (forceExactUrl) {
            whepConfig.copy(forceExactUrl = true)
        } else {
            whepConfig
        }
        whepClient?.play(url, config)
    }

    private fun playInternal(url: String, forceExactUrl: Boolean = false) {
        android.util.Log.d(TAG, "playInternal protocol=$protocol url=$url forceExactUrl=$forceExactUrl")
        when (protocol) {
            PlaybackProtocol.RTMP -> playRtmp(url, forceExactUrl)
            PlaybackProtocol.WHEP -> playWhep(url, forceExactUrl)
            null -> throw IllegalStateException("Call setRenderView(...) before play")
        }
    }

    private fun buildPreparedUrl(): PreparedUrl {
        return when (val src = source) {
            is Source.Url -> PreparedUrl(src.url, forceExactUrl = true)
            is Source.StreamId -> {
                val cfg = AlleRixManager.config
                val vhost = src.vhost?.trim().orEmpty().ifBlank { cfg.vhost }
                if (vhost.isBlank()) {
                    throw IllegalStateException("vhost is blank")
                }
                val appName = src.appName?.trim().orEmpty().ifBlank { cfg.appName.ifBlank { cfg.appId } }
                if (appName.isBlank()) {
                    throw IllegalStateException("appName is blank")
                }
                val streamId = src.streamId.trim()
                if (streamId.isBlank()) {
                    throw IllegalArgumentException("streamId is blank")
                }
                // RTC mode builds an http URL, which playWhep receives.
                val scheme = if (liveMode == SellyLiveMode.RTMP) "rtmp" else "http"
                val baseUrl = "$scheme://$vhost/$appName/$streamId"
                val tokenValue = token?.takeIf { it.isNotBlank() }
                val params = buildMap {
                    if (tokenValue != null) put("token", tokenValue)
                    if (vhost.isNotBlank()) put("vhost", vhost)
                }
                val url = UrlParamAppender.appendParams(baseUrl, params)
                PreparedUrl(url, forceExactUrl = false)
            }
        }
    }

    /**
     * A Connecting state whose detail mentions reconnecting starts a reconnect phase. While that
     * phase lasts, Idle and Connecting are swallowed so the delegate does not see them flicker.
     * Playing, Failed or StoppedOrEnded ends the phase and is then mapped as usual.
     */
    private fun handleStateChange(state: SCPlayerState, detail: String?) {
        if (state == SCPlayerState.SCPlayerStateConnecting && isReconnectDetail(detail)) {
            updateReconnectState(true, detail)
            if (currentState != SellyPlayerState.Reconnecting) {
                updateState(SellyPlayerState.Reconnecting, detail)
            }
            return
        }
        if (isReconnecting) {
            when (state) {
                SCPlayerState.SCPlayerStateIdle,
                SCPlayerState.SCPlayerStateConnecting -> return
                SCPlayerState.SCPlayerStatePlaying,
                SCPlayerState.SCPlayerStateFailed,
                SCPlayerState.SCPlayerStateStoppedOrEnded -> updateReconnectState(false, detail)
                else -> Unit
            }
        }
        val mapped = when (state) {
            SCPlayerState.SCPlayerStateIdle -> SellyPlayerState.Idle
            SCPlayerState.SCPlayerStateConnecting -> SellyPlayerState.Connecting
            SCPlayerState.SCPlayerStatePlaying -> SellyPlayerState.Playing
            SCPlayerState.SCPlayerStateFailed -> SellyPlayerState.Failed
            SCPlayerState.SCPlayerStateStoppedOrEnded -> SellyPlayerState.StoppedOrEnded
            SCPlayerState.SCPlayerStatePaused -> SellyPlayerState.Paused
        }
        updateState(mapped, detail)
    }

    /**
     * Every call notifies the delegate, repeats included. A Failed state also raises onError with
     * code "player_failed", using the detail text or a default message.
     */
    private fun updateState(state: SellyPlayerState, detail: String?) {
        currentState = state
        delegate?.playbackStateChanged(state)
        if (state == SellyPlayerState.Failed) {
            delegate?.onError(SellyLiveError("player_failed", detail ?: "playback failed"))
        }
    }

    /**
     * Repeated calls with the same value are ignored, so onReconnectStateChanged fires only on
     * real transitions.
     */
    private fun updateReconnectState(active: Boolean, detail: String?) {
        if (isReconnecting == active) return
        isReconnecting = active
        delegate?.onReconnectStateChanged(active, detail)
    }

    /**
     * Matching ignores case. For example, "ICE Restart attempt" and "Reconnecting 2/5" both count,
     * and a null detail never does.
     */
    private fun isReconnectDetail(detail: String?): Boolean {
        if (detail == null) return false
        return detail.contains("reconnect", ignoreCase = true) ||
            detail.contains("ice restart", ignoreCase = true)
    }

    private fun resetFirstFrameNotification() {
        firstFrameNotified = false
        firstAudioFrameNotified = false
    }

    /**
     * Fires once per play. The delegate call is posted to the main thread through the scope.
     */
    private fun notifyFirstFrameRendered() {
        if (firstFrameNotified) return
        firstFrameNotified = true
        scope.launch(Dispatchers.Main) {
            delegate?.onFirstVideoFrameRendered()
        }
    }

    private fun notifyFirstAudioFrameRendered() {
        if (firstAudioFrameNotified) return
        firstAudioFrameNotified = true
        scope.launch(Dispatchers.Main) {
            delegate?.onFirstAudioFrameRendered()
        }
    }

    /**
     * The live mode chooses the view type, which setRenderView later maps back to a protocol.
     */
    private fun createRenderView(context: Context, liveMode: SellyLiveMode): View =
        when (liveMode) {
            SellyLiveMode.RTMP -> AspectRatioSurfaceView(context)
            SellyLiveMode.RTC -> SurfaceViewRenderer(context)
        }

    /**
     * A source is either a complete URL, played exactly as given, or a stream id whose vhost and
     * appName can be taken from the config.
     */
    private sealed class Source {
        data class Url(val url: String) : Source()
        data class StreamId(val streamId: String, val vhost: String? = null, val appName: String? = null) : Source()
    }

    private enum class PlaybackProtocol { RTMP, WHEP }

    private data class PreparedUrl(
        val url: String,
        val forceExactUrl: Boolean
    )

    private data class VideoSize(
        val width: Int,
        val height: Int,
        val sarNum: Int,
        val sarDen: Int
    )

    companion object {
        private const val TAG = "SellyLiveVideoPlayer"

        fun initWithUrl(context: Context, url: String, xorKeyHex: String = ""): SellyLiveVideoPlayer {
            val mode = if (url.trim().lowercase(Locale.ROOT).startsWith("rtmp://")) {
                SellyLiveMode.RTMP
            } else {
                SellyLiveMode.RTC
            }
            return SellyLiveVideoPlayer(
                appContext = context.applicationContext,
                scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
                liveMode = mode,
                source = Source.Url(url),
                xorKeyHex = xorKeyHex
            )
        }

        fun initWithStreamId(
            context: Context,
            streamId: String,
            liveMode: SellyLiveMode? = null,
            vhost: String? = null,
            appName: String? = null,
            xorKeyHex: String = ""
        ): SellyLiveVideoPlayer {
            // When the caller gives no mode, the default mode from the config is used.
            val mode = liveMode ?: AlleRixManager.config.defaultLiveMode
            return SellyLiveVideoPlayer(
                appContext = context.applicationContext,
                scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
                liveMode = mode,
                source = Source.StreamId(streamId, vhost, appName),
                xorKeyHex = xorKeyHex
            )
        }
    }
}
