/*
 * Wraps an IjkMediaPlayer to play RTMP streams or already resolved sources, building a new native
 * player on every prepare and reporting progress through SCPlayerState callbacks and separate
 * listener lambdas. A prepare either goes straight to startPrepareSource, or first asks
 * ProxyAddressResolver for an address inside a main-thread coroutine and rebuilds the RTMP URL
 * around it. Native info, error and completion events set shared flags (isPrepared, isPlaying,
 * retryCount, isReconnecting) and lastDispatchedState, and later decisions read these back. When
 * reconnect and latency chasing are both off, the player is treated as VOD: a polling coroutine
 * watches the position for stalls, and a network listener shortens its failure timeout. destroy
 * has to come last, because it cancels the scope that the proxy lookup, reconnect delay and stall
 * polling all run on.
 */
package com.allerix.sellycloudsdk

import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * RTMP 直播流播放器
 *
 * 功能：
 * - 播放RTMP直播流
 * - 播放控制（start/stop/pause）
 * - Surface管理
 * - 错误处理
 * - 代理地址解析支持
 *
 * @param context 上下文
 * @param playerConfig 播放器配置（默认rtmp直播配置）
 */
class RtmpPlayer(
    private val context: Context,
    private val playerConfig: PlayerConfig = PlayerConfig.forRtmpLive()
) {
    /**
     * Info codes for latency chasing events are compared with the onInfo what value. The VOD stall
     * timings are in milliseconds, and MEDIA_ERROR_IO is the error code reported when a VOD stall
     * times out.
     */
    companion object {
        private const val TAG = "RtmpPlayer"
        private const val MEDIA_INFO_CHASING_START = 10110
        private const val MEDIA_INFO_CHASING_END = 10111
        private const val MEDIA_INFO_CHASING_RELOAD_REQUIRED = 10112
        /**
         * For 2500 ms after any seekTo, the stall check resets instead of measuring, so buffering
         * after a seek is not counted as a stall.
         */
        private const val VOD_SEEK_BUFFERING_GRACE_MS = 2500L
        private const val VOD_STALL_CHECK_INTERVAL_MS = 500L
        /**
         * A stall is timed from the first tick that shows no progress. After 2000 ms it reports
         * Connecting. It fails after 8000 ms when the network was last reported lost, or after
         * 15000 ms otherwise.
         */
        private const val VOD_STALL_ENTER_CONNECTING_MS = 2000L
        private const val VOD_STALL_FAIL_WHEN_NETWORK_LOST_MS = 8_000L
        private const val VOD_STALL_FAIL_UNKNOWN_MS = 15_000L
        /**
         * The position must grow by at least 80 ms between two 500 ms ticks to count as progress.
         */
        private const val VOD_POSITION_ADVANCE_THRESHOLD_MS = 80L
        private const val MEDIA_ERROR_IO = -1004
    }
    /**
     * Replaced by a new instance on every startPrepareSource, and set to null by release and
     * failVodPlayback. Public methods use a safe call or return a default while it is null.
     */
    private var mediaPlayer: IjkMediaPlayer? = null

    // 播放状态
    private var isPrepared = false
    private var isPlaying = false

    // Surface引用
    private var surface: Surface? = null
    private var isMuted = false

    // 视频尺寸监听器
    private var onVideoSizeChangedListener: ((Int, Int, Int, Int) -> Unit)? = null

    // 协程作用域
    private val playerScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // 回调
    private var scPlayerStateListener: SCPlayerStateListener? = null
    /**
     * Written by dispatchState before the listener runs. The stall check reads it so Playing is
     * re-sent only after a Connecting. failVodPlayback reads it so it reports nothing once Failed
     * or StoppedOrEnded has been dispatched.
     */
    private var lastDispatchedState: SCPlayerState? = null
    private var onFirstFrameRenderedListener: (() -> Unit)? = null
    /**
     * Reset at each prepare and by release, so the first-frame callbacks fire once per prepared
     * source.
     */
    private var hasFirstFrameRendered = false
    private var onFirstAudioFrameRenderedListener: (() -> Unit)? = null
    private var hasFirstAudioFrameRendered = false
    private var onPreparedListener: (() -> Unit)? = null
    private var onSeekCompleteListener: (() -> Unit)? = null
    private var onCompletionListener: (() -> Unit)? = null
    private var onErrorListener: ((Int, Int) -> Unit)? = null
    private var onBufferingUpdateListener: ((Int) -> Unit)? = null
    private var onLatencyChasingUpdateListener: ((SellyLatencyChasingUpdate) -> Unit)? = null
    private var onLatencyChasingReloadRequiredListener: ((Long) -> Unit)? = null
    /**
     * Limits the reload-required callback to once per prepare; startPrepareSource resets it.
     */
    private var latencyChasingReloadNotified = false

    // 重连相关
    private var currentUrl: String = ""
    /**
     * performReconnect increments it, and it is compared with playerConfig.maxRetryCount before
     * each reconnect. A new prepare, reconnect() and info code 10006 each reset it to zero.
     */
    private var retryCount = 0
    private var isReconnecting = false
    private var shouldAutoStart = false
    private var reconnectJob: Job? = null
    private var proxyJob: Job? = null
    // Set for a source prepared through a context (content or resource URI), which a reconnect
    // opens the same way; null for a plain URL.
    private var currentSource: ResolvedSource? = null
    /**
     * The elapsedRealtime of the last seekTo, measured against VOD_SEEK_BUFFERING_GRACE_MS by the
     * stall check.
     */
    private var lastSeekElapsedMs: Long = 0L
    private var vodStallMonitorJob: Job? = null
    /**
     * Zero means no stall is being timed. Otherwise it holds the elapsedRealtime of the first tick
     * that saw no progress.
     */
    private var vodStallStartElapsedMs: Long = 0L
    private var vodLastPositionMs: Long = 0L
    private var isLocalSourcePlayback = false
    /**
     * Becomes true on the first network callback of either kind. Until then networkAvailableHint
     * is ignored, so no stall is blamed on network loss before the manager has reported anything.
     */
    private var hasNetworkSignal = false
    private var networkAvailableHint = true
    private var networkListenerRegistered = false
    /**
     * Registered only for remote VOD playback. Both callbacks record the latest network state, and
     * while that playback is prepared and playing they report Connecting. The restored case also
     * clears the stall timer, so a new stall is timed afresh. The stall check later turns this
     * Connecting back into Playing once the position advances.
     */
    private val networkStateListener = object : NetworkStateManager.NetworkStateListener {
        override fun onNetworkAvailable() {
            hasNetworkSignal = true
            networkAvailableHint = true
            if (!isVodPlaybackConfig() || isLocalSourcePlayback || !isPrepared || !isPlaying) {
                return
            }
            vodStallStartElapsedMs = 0L
            dispatchState(SCPlayerState.SCPlayerStateConnecting, "network restored")
        }

        override fun onNetworkLost() {
            hasNetworkSignal = true
            networkAvailableHint = false
            if (!isVodPlaybackConfig() || isLocalSourcePlayback || !isPrepared || !isPlaying) {
                return
            }
            dispatchState(SCPlayerState.SCPlayerStateConnecting, "network lost")
        }
    }

    init {

        // 在播放器生命周期开始时，显式调用原生分析开始
        IjkMediaPlayer.loadLibrariesOnce(null)
        IjkMediaPlayer.native_profileBegin("libijkplayer.so")

        // No state listener can be set yet at this point, so this only seeds lastDispatchedState
        // with Idle.
        dispatchState(SCPlayerState.SCPlayerStateIdle)
        Log.d(TAG, "RtmpPlayer initialized")
    }

    /**
     * 设置播放器状态监听器
     */
    fun setSCPlayerStateListener(listener: SCPlayerStateListener?) {
        this.scPlayerStateListener = listener
    }

    /**
     * Records the state first, so guards that read lastDispatchedState see it even if the listener
     * throws. Listener exceptions are logged and swallowed so they cannot break the native
     * callback that triggered them.
     */
    private fun dispatchState(state: SCPlayerState, detail: String? = null) {
        lastDispatchedState = state
        try {
            scPlayerStateListener?.onPlayerState(state, detail)
        } catch (e: Exception) {
            Log.w(TAG, "dispatch player state error: ${e.message}")
        }
    }

    fun setOnFirstFrameRenderedListener(listener: (() -> Unit)?) {
        onFirstFrameRenderedListener = listener
    }

    /**
     * Guarded by hasFirstFrameRendered, so rendering-start events after the first are ignored
     * until the next prepare or release resets the flag.
     */
    private fun notifyFirstFrameRendered() {
        if (hasFirstFrameRendered) return
        hasFirstFrameRendered = true
        try {
            onFirstFrameRenderedListener?.invoke()
        } catch (e: Exception) {
            Log.w(TAG, "dispatch first frame error: ${e.message}")
        }
    }

    fun setOnFirstAudioFrameRenderedListener(listener: (() -> Unit)?) {
        onFirstAudioFrameRenderedListener = listener
    }

    private fun notifyFirstAudioFrameRendered() {
        if (hasFirstAudioFrameRendered) return
        hasFirstAudioFrameRendered = true
        try {
            onFirstAudioFrameRenderedListener?.invoke()
        } catch (e: Exception) {
            Log.w(TAG, "dispatch first audio frame error: ${e.message}")
        }
    }

    /**
     * 设置播放器事件监听器
     */
    fun setOnPreparedListener(listener: (() -> Unit)?) = run { onPreparedListener = listener }
    fun setOnSeekCompleteListener(listener: (() -> Unit)?) = run { onSeekCompleteListener = listener }
    fun setOnCompletionListener(listener: (() -> Unit)?) = run { onCompletionListener = listener }
    fun setOnErrorListener(listener: ((Int, Int) -> Unit)?) = run { onErrorListener = listener }
    fun setOnBufferingUpdateListener(listener: ((Int) -> Unit)?) = run { onBufferingUpdateListener = listener }
    fun setOnLatencyChasingUpdateListener(listener: ((SellyLatencyChasingUpdate) -> Unit)?) =
        run { onLatencyChasingUpdateListener = listener }
    fun setOnLatencyChasingReloadRequiredListener(listener: ((Long) -> Unit)?) =
        run { onLatencyChasingReloadRequiredListener = listener }

    /**
     * Builds a snapshot from the native player. Each query is wrapped in runCatching, so a failing
     * or null player yields false for the flags and -1 for the cache durations instead of throwing
     * into the info callback.
     */
    private fun notifyLatencyChasingUpdate(player: IjkMediaPlayer?, latencyMs: Long) {
        val speed = resolveChasingSpeed(player, latencyMs)
        val tier = deriveChasingTier(latencyMs)
        val buffering = runCatching { player?.isBuffering() }.getOrNull() ?: false
        val firstFrame = runCatching { player?.hasFirstFrameRendered() }.getOrNull() ?: false
        val videoCachedMs = runCatching { player?.getVideoCachedDuration() }.getOrNull() ?: -1L
        val audioCachedMs = runCatching { player?.getAudioCachedDuration() }.getOrNull() ?: -1L
        onLatencyChasingUpdateListener?.invoke(
            SellyLatencyChasingUpdate(
                speed = speed,
                tier = tier,
                latencyMs = latencyMs,
                buffering = buffering,
                firstFrameRendered = firstFrame,
                videoCachedMs = videoCachedMs,
                audioCachedMs = audioCachedMs
            )
        )
    }

    /**
     * Prefers the speed the native player reports, unless it reports no speed-up while the latency
     * table asks for one. At 5000 ms latency the table gives 1.4, so a reported 1.0 returns 1.4
     * and a reported 1.5 returns 1.5. At 1500 ms latency a reported 0.9 is kept.
     */
    private fun resolveChasingSpeed(player: IjkMediaPlayer?, latencyMs: Long): Float {
        val derived = deriveChasingSpeed(latencyMs)
        val reported = runCatching { player?.getSpeed(1.0f) }.getOrNull()
        return when {
            reported == null -> derived
            reported <= 1.0f && derived > 1.0f -> derived
            else -> reported
        }
    }

    /**
     * Steps at 2000, 4000 and 7000 ms. For example, 4000 ms gives 1.4 and 3999 ms gives 1.2.
     */
    private fun deriveChasingSpeed(latencyMs: Long): Float {
        return when {
            latencyMs >= 7_000L -> 1.6f
            latencyMs >= 4_000L -> 1.4f
            latencyMs >= 2_000L -> 1.2f
            else -> 1.0f
        }
    }

    /**
     * Uses the same thresholds as deriveChasingSpeed to give tiers 0 to 3; 7500 ms is tier 3.
     */
    private fun deriveChasingTier(latencyMs: Long): Int {
        return when {
            latencyMs >= 7_000L -> 3
            latencyMs >= 4_000L -> 2
            latencyMs >= 2_000L -> 1
            else -> 0
        }
    }

    /**
     * 设置渲染Surface
     *
     * @param surface 渲染目标Surface
     */
    fun setSurface(surface: Surface?) {
        this.surface = surface
        // Applies to the current player right away. startPrepareSource also applies the stored
        // surface to every player it creates.
        mediaPlayer?.setSurface(surface)
        Log.d(TAG, "Surface set: ${surface != null}")
    }

    /**
     * 静音开关：
     * 底层同时设置媒体播放器的左右声道音量。
     */
    fun setMuted(muted: Boolean) {
        isMuted = muted
        try {
            // startPrepareSource reapplies the same mute value to every new player.
            mediaPlayer?.setVolume(if (muted) 0f else 1f, if (muted) 0f else 1f)
        } catch (e: Exception) {
            Log.w(TAG, "setMuted failed: ${e.message}")
        }
    }

    /**
     * 设置视频尺寸变化监听器
     *
     * @param listener 监听器 (width, height, sarNum, sarDen)
     */
    fun setOnVideoSizeChangedListener(listener: ((Int, Int, Int, Int) -> Unit)?) {
        onVideoSizeChangedListener = listener
        // Installed on the current player here. startPrepareSource installs an equivalent callback
        // on each new player, and both read the field, so the latest listener survives a
        // re-prepare.
        mediaPlayer?.setOnVideoSizeChangedListener { _, width, height, sarNum, sarDen ->
            onVideoSizeChangedListener?.invoke(width, height, sarNum, sarDen)
        }
    }

    /**
     * Seek to a position.
     */
    fun seekTo(positionMs: Long): Boolean {
        // Returns false when no player exists or the native call throws.
        val player = mediaPlayer ?: return false
        return try {
            // Starts the seek grace window and clears any running stall timer before seeking, so
            // the VOD stall check does not treat the pause after a seek as a stall.
            lastSeekElapsedMs = SystemClock.elapsedRealtime()
            vodStallStartElapsedMs = 0L
            player.seekTo(positionMs)
            true
        } catch (e: Exception) {
            Log.w(TAG, "seekTo failed: ${e.message}")
            false
        }
    }

    fun seekBy(deltaMs: Long): Boolean {
        val player = mediaPlayer ?: return false
        return try {
            val current = player.getCurrentPosition()
            // Clamped at zero: at position 3000 a delta of -5000 seeks to 0. Delegating to seekTo
            // applies the grace window as well.
            val target = (current + deltaMs).coerceAtLeast(0L)
            seekTo(target)
        } catch (e: Exception) {
            Log.w(TAG, "seekBy failed: ${e.message}")
            false
        }
    }

    fun getCurrentPosition(): Long {
        return mediaPlayer?.getCurrentPosition() ?: 0L
    }

    fun getDuration(): Long {
        return mediaPlayer?.getDuration() ?: 0L
    }

    /**
     * The ratio of cached video duration to total duration: 60000 ms total with 15000 ms cached
     * returns 25. A non-positive duration, as on live streams, gives 0, and the result is clamped
     * to 0..100.
     */
    fun getBufferedPercentage(): Int {
        val player = mediaPlayer ?: return 0
        val duration = player.getDuration()
        if (duration <= 0L) return 0
        val cached = player.getVideoCachedDuration()
        val percent = ((cached.toDouble() / duration.toDouble()) * 100.0).toInt()
        return percent.coerceIn(0, 100)
    }

    /**
     * 准备播放（异步），支持代理地址解析
     *
     * 该方法会异步将流地址替换为代理地址(如存在), 再执行播放准备。
     * 准备完成后会触发 onPrepared 回调。
     *
     * @param url 播放源地址(RTMP)
     */
    fun prepareAsync(url: String) {
        prepareAsync(url, forceExactUrl = false)
    }

    /**
     * 准备播放（异步），提供是否严格使用原始地址的选项。
     *
     * @param url 原始播放地址（未经处理）
     * @param forceExactUrl 是否跳过远程代理替换流程，直接使用原始 RTMP 地址
     */
    fun prepareAsync(url: String, forceExactUrl: Boolean) {
        Log.i(TAG, "prepareAsync called with url: $url forceExactUrl=$forceExactUrl")
        // Clears currentSource so a later reconnect reopens this URL rather than an earlier
        // context URI. Also cancels a proxy lookup still pending from an earlier call.
        currentUrl = url
        currentSource = null
        proxyJob?.cancel()
        retryCount = 0
        isLocalSourcePlayback = false

        // A blank proxy address, or forceExactUrl, sends the URL straight to startPrepareSource.
        val platformProxyAddress = LiveRuntimeConfig.proxyAddress

        if (!forceExactUrl && platformProxyAddress.isNotBlank()) {
            Log.d(TAG, "使用代理地址模式, proxy: $platformProxyAddress")
            // The proxy path prepares later, inside a coroutine on the main dispatcher. The direct
            // path prepares before this call returns. A later prepare, stop or release cancels it
            // while it is still pending.
            proxyJob = playerScope.launch {
                try {
                    // A null result falls back to the original URL. An exception does the same
                    // through the catch below.
                    val proxyIp = ProxyAddressResolver.resolveRealIp(
                        proxyBaseUrl = platformProxyAddress,
                        mode = ProxyAddressResolver.StreamMode.RTMP
                    )

                    val finalPlayUrl = if (proxyIp != null) {
                        val appName = extractAppFromRtmp(url)
                        val streamId = extractStreamFromRtmp(url)
                        val query = runCatching { URI(url).rawQuery }.getOrNull().orEmpty()
                        val suffix = if (query.isNotBlank()) "?$query" else ""
                        // A name that is missing leaves no segment rather than the text "null".
                        "rtmp://$proxyIp/" + listOfNotNull(appName, streamId).joinToString("/") + suffix
                    } else {
                        Log.w(TAG, "代理解析失败，使用原始URL: $url")
                        url
                    }

                    Log.d(TAG, "最终播放地址: $finalPlayUrl")
                    // Stored so that reconnects reuse the proxied URL.
                    currentUrl = finalPlayUrl
                    startPrepareSource(ResolvedSource.Url(finalPlayUrl))
                } catch (e: Exception) {
                    Log.e(TAG, "代理解析异常，使用原始URL", e)
                    // currentUrl still holds the original URL here, since it was set before the
                    // launch.
                    startPrepareSource(ResolvedSource.Url(url))
                }
            }
        } else {
            if (forceExactUrl) {
                Log.d(TAG, "forceExactUrl=true，直接使用原始RTMP地址: $url")
            } else {
                Log.d(TAG, "直接播放: $url")
            }
            startPrepareSource(ResolvedSource.Url(url))
        }
    }

    fun prepareAsync(source: ResolvedSource, isLocalSource: Boolean) {
        Log.i(TAG, "prepareAsync called with resolved source: $source, isLocal=$isLocalSource")
        // currentSource stays set, so every reconnect reopens a ContextUri through the context.
        // currentUrl holds only the URI's text, which reconnect() checks for emptiness.
        currentUrl = when (source) {
            is ResolvedSource.Url -> source.url
            is ResolvedSource.ContextUri -> source.uri.toString()
        }
        currentSource = source
        retryCount = 0
        // Local sources skip network listener registration, and the stall check reports them as
        // local stalls.
        isLocalSourcePlayback = isLocalSource
        startPrepareSource(source)
    }

    /**
     * Every prepare, including each reconnect attempt, tears down the old player and builds a new
     * one. Listeners are attached before setDataSource and prepareAsync, so events from
     * preparation reach them. On an exception, the same retry rules as in the native error
     * listener apply.
     */
    private fun startPrepareSource(source: ResolvedSource) {
        hasFirstFrameRendered = false
        hasFirstAudioFrameRendered = false
        latencyChasingReloadNotified = false
        try {
            // 释放旧的播放器实例
            release()

            dispatchState(SCPlayerState.SCPlayerStateIdle, "initializing player")

            // 创建新的播放器实例
            // Kept at once, so a failure below still leaves it to release().
            val player = IjkMediaPlayer().also { mediaPlayer = it }

            // 设置Surface
            surface?.let { player.setSurface(it) }
            try {
                // A failure to set the volume is ignored, so it never stops the prepare.
                player.setVolume(if (isMuted) 0f else 1f, if (isMuted) 0f else 1f)
            } catch (e: Exception) { }

            // 🔧 应用统一的播放器配置（使用 PlayerConfig）
            Log.d(TAG, "🔧 应用播放器配置...")
            // Applies the PlayerConfig options to the new player before the listeners and the data
            // source are set.
            playerConfig.applyTo(player)

            // 设置事件监听器
            player.setOnPreparedListener {
                // Sets the stall baseline from the prepared position. isPlaying is set later, by
                // markPlaying or start.
                isPrepared = true
                vodStallStartElapsedMs = 0L
                vodLastPositionMs = player.getCurrentPosition()
                onPreparedListener?.invoke()
            }

            player.setOnBufferingUpdateListener { _, percent ->
                val normalizedPercent = normalizeBufferingPercent(percent)
                onBufferingUpdateListener?.invoke(normalizedPercent)
            }

            player.setOnSeekCompleteListener {
                onSeekCompleteListener?.invoke()
            }

            player.setOnInfoListener { mp, what, extra ->

                Log.d(TAG, "onInfo: what=$what, extra=$extra")
                // extra means latency only for the chasing codes; the other codes ignore this
                // value.
                val latencyMs = extra.toLong()
                when (what) {
                    IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                        Log.i(TAG, "onInfo: First video frame rendered.")
                        // Fires the one-shot first-frame callback and marks playing, which
                        // dispatches Playing unless code 10006 has already done so.
                        notifyFirstFrameRendered()
                        markPlaying("first frame rendered")
                    }
                    IMediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                        Log.d(TAG, "onInfo: Buffering start...")
                    }
                    IMediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                        Log.d(TAG, "onInfo: Buffering end.")
                    }
                    IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START -> {
                        Log.i(TAG, "onInfo: First audio frame rendered.")
                        notifyFirstAudioFrameRendered()
                    }
                    IMediaPlayer.MEDIA_INFO_AUDIO_DECODED_START -> {
                        Log.i(TAG, "onInfo: First audio frame decoded.")
                    }
                    // Handled like the first frame for state purposes. It also resets retryCount,
                    // so each successful connection after a reconnect restores the full retry
                    // budget.
                    10006 -> {
                        markPlaying("stream found")
                        retryCount = 0
                    }
                    MEDIA_INFO_CHASING_START -> {
                        Log.i(TAG, "onInfo: Chasing start. latencyMs=$latencyMs")
                        notifyLatencyChasingUpdate(mp as? IjkMediaPlayer, latencyMs)
                    }
                    MEDIA_INFO_CHASING_END -> {
                        Log.i(TAG, "onInfo: Chasing end. latencyMs=$latencyMs")
                        notifyLatencyChasingUpdate(mp as? IjkMediaPlayer, latencyMs)
                    }
                    MEDIA_INFO_CHASING_RELOAD_REQUIRED -> {
                        Log.w(TAG, "onInfo: Chasing reload required. latencyMs=$latencyMs")
                        // The listener receives the latency; no reload is started here.
                        if (!latencyChasingReloadNotified) {
                            latencyChasingReloadNotified = true
                            onLatencyChasingReloadRequiredListener?.invoke(latencyMs)
                        }
                    }
                }
                // Returning true marks every info event as handled.
                true
            }

            player.setOnErrorListener { _, what, extra ->
                val errorMsg = "RtmpPlayer Player error: what=$what, extra=$extra"
                Log.e(TAG, "❌ $errorMsg")

                // 自动重连：检查是否启用重连、是否超过最大重试次数
                if (playerConfig.enableReconnect && !isReconnecting && retryCount < playerConfig.maxRetryCount) {
                    Log.i(TAG, "🔄RtmpPlayer Preparing to reconnect. Retries: $retryCount/${playerConfig.maxRetryCount}")
                    dispatchState(SCPlayerState.SCPlayerStateConnecting, "reconnecting $retryCount/${playerConfig.maxRetryCount}")
                    performReconnect()
                } else {
                    Log.w(TAG, "RtmpPlayer Not reconnecting or retries exhausted.")
                    // In the VOD configuration enableReconnect is false, so every native error
                    // lands here and ends through failVodPlayback.
                    if (isVodPlaybackConfig()) {
                        failVodPlayback(errorMsg, what, extra)
                    } else {
                        isReconnecting = false
                        dispatchState(SCPlayerState.SCPlayerStateFailed, errorMsg)
                        onErrorListener?.invoke(what, extra)
                    }
                }
                // Returning true reports the error to the native player as handled.
                true
            }

            player.setOnCompletionListener {
                Log.i(TAG, "RtmpPlayer onCompletion")
                // Stops the stall monitor and clears the flags. Dispatching StoppedOrEnded makes
                // later failVodPlayback calls return early.
                isPlaying = false
                isPrepared = false
                stopVodStallMonitor()
                dispatchState(SCPlayerState.SCPlayerStateStoppedOrEnded, "completed")
                onCompletionListener?.invoke()
            }

            player.setOnVideoSizeChangedListener { _, width, height, sarNum, sarDen ->
                onVideoSizeChangedListener?.invoke(width, height, sarNum, sarDen)
            }

            // 设置数据源
            when (source) {
                is ResolvedSource.Url -> player.setDataSource(source.url)
                is ResolvedSource.ContextUri -> player.setDataSource(context, source.uri)
            }

            // 异步准备播放
            player.prepareAsync()
            // Registration happens after prepareAsync and only for remote VOD. The flag keeps
            // repeated prepares from adding the listener twice.
            registerNetworkListenerIfNeeded()

            // Connecting is reported once prepareAsync has been requested, not when it completes.
            dispatchState(SCPlayerState.SCPlayerStateConnecting, "connecting")

        } catch (e: Exception) {
            val errorMsg = "准备播放失败: ${e.message}"
            Log.e(TAG, "❌ $errorMsg", e)

            // 异常也视为需要重连的情况
            if (playerConfig.enableReconnect && !isReconnecting && retryCount < playerConfig.maxRetryCount) {
                performReconnect()
                dispatchState(SCPlayerState.SCPlayerStateConnecting, "reconnecting $retryCount/${playerConfig.maxRetryCount}")
            } else {
                isReconnecting = false
                dispatchState(SCPlayerState.SCPlayerStateFailed, errorMsg)
            }
        }
    }

    /**
     * Called from both the first-frame and the 10006 info events. Only a call made while isPlaying
     * is false dispatches Playing and starts the stall monitor; later calls only make sure
     * isPrepared is set.
     */
    private fun markPlaying(detail: String) {
        // 尚未标记播放时，补齐就绪与播放状态并派发 Playing
        if (!isPlaying) {
            isPrepared = true
            isPlaying = true
            startVodStallMonitorIfNeeded()
            dispatchState(SCPlayerState.SCPlayerStatePlaying, detail)
            return
        }
        if (!isPrepared) {
            isPrepared = true
        }
    }

    /**
     * Every VOD-only path (stall monitor, network listener, failVodPlayback) checks this first.
     */
    private fun isVodPlaybackConfig(): Boolean {
        // Treated as VOD when both reconnect and latency chasing are disabled.
        return !playerConfig.enableLatencyChasing && !playerConfig.enableReconnect
    }

    /**
     * A positive reported value is clamped, so 150 becomes 100.
     */
    private fun normalizeBufferingPercent(reportedPercent: Int): Int {
        if (reportedPercent > 0) {
            return reportedPercent.coerceIn(0, 100)
        }
        return getBufferedPercentage()
    }

    private fun registerNetworkListenerIfNeeded() {
        // Skipped for local sources, for non-VOD configs and when the listener is already
        // registered.
        if (isLocalSourcePlayback || !isVodPlaybackConfig() || networkListenerRegistered) return
        runCatching {
            NetworkStateManager.getInstance().addNetworkStateListener(networkStateListener)
            networkListenerRegistered = true
        }.onFailure { e ->
            Log.w(TAG, "register network listener failed: ${e.message}")
        }
    }

    private fun unregisterNetworkListenerIfNeeded() {
        if (!networkListenerRegistered) return
        runCatching {
            NetworkStateManager.getInstance().removeNetworkStateListener(networkStateListener)
        }.onFailure { e ->
            Log.w(TAG, "unregister network listener failed: ${e.message}")
        }
        // The flag is cleared even when removal fails, so a later registration tries again.
        networkListenerRegistered = false
    }

    /**
     * Polls every 500 ms on the main dispatcher. An active job is left running, so repeated start
     * or markPlaying calls never stack monitors. A new job resets the baseline position and the
     * stall timer.
     */
    private fun startVodStallMonitorIfNeeded() {
        if (!isVodPlaybackConfig()) return
        if (vodStallMonitorJob?.isActive == true) return
        vodLastPositionMs = getCurrentPosition()
        vodStallStartElapsedMs = 0L
        vodStallMonitorJob = playerScope.launch {
            while (isActive) {
                delay(VOD_STALL_CHECK_INTERVAL_MS)
                evaluateVodPlaybackStall()
            }
        }
    }

    private fun stopVodStallMonitor() {
        vodStallMonitorJob?.cancel()
        vodStallMonitorJob = null
        vodStallStartElapsedMs = 0L
    }

    /**
     * Example with ticks showing no progress from t=1000 ms: the tick at 1000 records the stall
     * start, and every tick from 3000 reports Connecting. Playback fails at the tick at 16000
     * (15000 ms), or at 9000 if the network was last reported lost. Timing starts at the first
     * tick without progress, so a real stall can run up to one interval longer before it is
     * noticed.
     */
    private fun evaluateVodPlaybackStall() {
        // Outside prepared, playing VOD the timer is cleared and the baseline refreshed, so
        // resuming does not compare against a stale position.
        if (!isVodPlaybackConfig() || !isPrepared || !isPlaying) {
            vodStallStartElapsedMs = 0L
            vodLastPositionMs = getCurrentPosition()
            return
        }

        val now = SystemClock.elapsedRealtime()
        if (now - lastSeekElapsedMs < VOD_SEEK_BUFFERING_GRACE_MS) {
            vodStallStartElapsedMs = 0L
            vodLastPositionMs = getCurrentPosition()
            return
        }

        val position = getCurrentPosition()
        // Compared with the previous tick, not with the stall start: over a 500 ms interval at
        // normal speed the position grows well past 80 ms.
        val advanced = position - vodLastPositionMs >= VOD_POSITION_ADVANCE_THRESHOLD_MS
        vodLastPositionMs = position

        if (advanced) {
            // Only a Connecting state is turned back into Playing, so a tick with progress does
            // not re-send Playing each time.
            if (lastDispatchedState == SCPlayerState.SCPlayerStateConnecting) {
                dispatchState(SCPlayerState.SCPlayerStatePlaying, "playback resumed")
            }
            vodStallStartElapsedMs = 0L
            return
        }

        if (vodStallStartElapsedMs == 0L) {
            vodStallStartElapsedMs = now
            return
        }

        val stalledForMs = now - vodStallStartElapsedMs
        // Once the 2000 ms threshold has passed, Connecting is dispatched again on every tick,
        // with a detail naming the current cause.
        if (stalledForMs >= VOD_STALL_ENTER_CONNECTING_MS) {
            dispatchState(
                SCPlayerState.SCPlayerStateConnecting,
                if (isLocalSourcePlayback) {
                    "local playback stall"
                } else if (isVodNetworkUnavailable()) {
                    "network lost"
                } else {
                    "buffering stall"
                }
            )
        }

        // Evaluated again on every tick. A network loss reported partway through a stall lowers
        // the limit to 8000 ms, counted from the stall start.
        val failThreshold = if (isVodNetworkUnavailable()) {
            VOD_STALL_FAIL_WHEN_NETWORK_LOST_MS
        } else {
            VOD_STALL_FAIL_UNKNOWN_MS
        }
        if (stalledForMs >= failThreshold) {
            failVodPlayback(
                if (isLocalSourcePlayback) {
                    "local playback stalled ${stalledForMs}ms"
                } else if (isVodNetworkUnavailable()) {
                    "network lost timeout ${stalledForMs}ms"
                } else {
                    "playback stalled ${stalledForMs}ms"
                }
            )
        }
    }

    /**
     * Does nothing after Failed or StoppedOrEnded has been dispatched. It tears down the native
     * player directly and sets mediaPlayer to null, so start does nothing and seekTo returns false
     * until a new prepare.
     */
    private fun failVodPlayback(detail: String, errorWhat: Int = MEDIA_ERROR_IO, errorExtra: Int = 0) {
        if (!isVodPlaybackConfig()) return
        if (lastDispatchedState == SCPlayerState.SCPlayerStateStoppedOrEnded) return
        if (lastDispatchedState == SCPlayerState.SCPlayerStateFailed) return
        Log.e(TAG, "VOD playback failure: $detail")
        stopVodStallMonitor()
        isReconnecting = false
        shouldAutoStart = false
        isPlaying = false
        isPrepared = false
        // The state is dispatched before onErrorListener runs, and both happen before the native
        // player is stopped.
        dispatchState(SCPlayerState.SCPlayerStateFailed, detail)
        onErrorListener?.invoke(errorWhat, errorExtra)
        runCatching { mediaPlayer?.stop() }
        runCatching { mediaPlayer?.release() }
        mediaPlayer = null
    }

    /**
     * True only for remote sources after at least one network callback, when the latest callback
     * was a loss.
     */
    private fun isVodNetworkUnavailable(): Boolean {
        return !isLocalSourcePlayback && hasNetworkSignal && !networkAvailableHint
    }

    /**
     * 执行重连逻辑：延迟后重新准备并播放
     */
    private fun performReconnect() {
        // While a reconnect is pending, a second request changes nothing.
        if (isReconnecting) return

        isReconnecting = true
        retryCount++
        shouldAutoStart = isPlaying
        Log.i(TAG, "🔄 开始重连，第 $retryCount 次尝试，最大重试次数: ${playerConfig.maxRetryCount}")

        reconnectJob = playerScope.launch {
            try {
                // Waits retryDelayMs on the main dispatcher. A cancel during the delay throws
                // here, and the isActive check below then returns without reporting.
                delay(playerConfig.retryDelayMs)
                // Reopens the context URI when one was prepared, otherwise currentUrl.
                startPrepareSource(currentSource ?: ResolvedSource.Url(currentUrl))
            } catch (e: Exception) {
                if (!isActive) return@launch  // cancelled by stop(), release() or destroy()
                Log.e(TAG, "❌ 重连过程中发生异常", e)
                isReconnecting = false
                dispatchState(SCPlayerState.SCPlayerStateFailed, "重连异常: ${e.message}")
            }
        }
    }

    /**
     * 开始播放
     *
     * 如果播放器已准备完成，调用start()开始播放。
     */
    fun start() {
        // Until onPrepared or markPlaying has set isPrepared, this does nothing and dispatches no
        // state.
        if (isPrepared && mediaPlayer != null) {
            try {
                Log.i(TAG, "RtmpPlayer start() called")
                mediaPlayer?.start()
                isPlaying = true
                startVodStallMonitorIfNeeded()
                dispatchState(SCPlayerState.SCPlayerStatePlaying)
            } catch (e: Exception) {
                dispatchState(SCPlayerState.SCPlayerStateFailed, "开始播放失败: ${e.message}")
            }
        }
    }

    /**
     * 暂停播放
     *
     * 暂停正在播放的视频。
     */
    fun pause() {
        // Only a playing player is paused. Stopping the stall monitor keeps paused time from
        // counting as a stall.
        if (isPlaying) {
            Log.i(TAG, "pause() called")
            mediaPlayer?.pause()
            isPlaying = false
            stopVodStallMonitor()
            dispatchState(SCPlayerState.SCPlayerStatePaused)
        }
    }

    /**
     * 停止播放
     *
     * 停止播放但不释放资源。
     */
    fun stop() {
        Log.i(TAG, "RtmpPlayer stop() called")
        shouldAutoStart = false  // 手动停止时不自动播放
        // Pending reconnect and proxy jobs are cancelled first, so neither can prepare a new
        // player after the stop.
        reconnectJob?.cancel()
        proxyJob?.cancel()
        // A playing player is stopped and reports StoppedOrEnded. Any other (paused, prepared or
        // still preparing) is released with no state dispatched, so a later play prepares again.
        if (isPlaying) {
            mediaPlayer?.stop()
            isPlaying = false
            isPrepared = false
            stopVodStallMonitor()
            dispatchState(SCPlayerState.SCPlayerStateStoppedOrEnded, "stopped")
        } else {
            release()
        }
    }

    /**
     * 手动触发重连
     *
     * 重新准备并播放当前URL。
     */
    fun reconnect() {
        Log.i(TAG, "reconnect() called manually")
        // Ignored while a reconnect is pending, or before any prepare has set currentUrl.
        // retryCount restarts, so performReconnect counts this as attempt 1.
        if (!isReconnecting && currentUrl.isNotEmpty()) {
            retryCount = 0
            shouldAutoStart = isPlaying
            performReconnect()
        }
    }

    /**
     * 释放播放器资源
     *
     * 释放MediaPlayer实例及其占用的资源。
     */
    fun release() {
        // Can be called repeatedly; with no player it only cancels jobs and resets flags. The
        // network listener stays registered, since only destroy removes it.
        Log.d(TAG, "RtmpPlayer release() called")
        // A reconnect or proxy lookup still pending would bring back a player after this.
        reconnectJob?.cancel()
        proxyJob?.cancel()
        isReconnecting = false
        shouldAutoStart = false
        hasFirstFrameRendered = false
        hasFirstAudioFrameRendered = false
        stopVodStallMonitor()
        val player = mediaPlayer
        if (player != null) {
            // The native stop is called only while playing. Errors from stop and release are
            // swallowed, so the flags below are always reset.
            if (isPlaying) {
                player.runCatching { stop() }
            }
            player.runCatching { release() }
        }
        mediaPlayer = null
        isPlaying = false
        isPrepared = false  // 重置状态
    }

    /**
     * 销毁播放器
     *
     * 调用release方法。
     */
    fun destroy() {
        // The finally block unregisters the network listener, cancels the scope and ends the
        // native profile even if release throws. After that, proxy prepares, reconnects and stall
        // checks no longer run.
        Log.i(TAG, "RtmpPlayer destroy() called")
        try {
            release()
        } finally {
            unregisterNetworkListenerIfNeeded()
            playerScope.cancel()
            runCatching { IjkMediaPlayer.native_profileEnd() }
        }
    }

    /**
     * 判断是否正在播放
     *
     * @return true表示正在播放
     */
    fun isPlaying(): Boolean = isPlaying

    /**
     * 判断播放器是否已准备完成
     *
     * @return true表示已准备完成
     */
    fun isPrepared(): Boolean = isPrepared

    /**
     * 判断是否正在重连
     *
     * @return true表示正在重连中
     */
    fun isReconnecting(): Boolean = isReconnecting

    /**
     * 从RTMP地址中提取应用名
     *
     * @param url RTMP地址
     * @return 应用名，如果解析失败返回null
     */
    private fun extractAppFromRtmp(url: String): String? {
        return try {
            // RTMP格式: rtmp://host.example/app/stream
            val uri = java.net.URI(url)
            val path = uri.path?.trim('/') ?: return null
            val pathSegments = path.split('/')
            pathSegments.getOrNull(0)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 从RTMP地址中提取流名称
     *
     * @param url RTMP地址
     * @return 流名称（应用名之后的全部路径段），如果解析失败返回null
     */
    private fun extractStreamFromRtmp(url: String): String? {
        // Returns every segment after the app name: the path /live/a/b gives "a/b". A path with
        // only one segment gives null through ifEmpty.
        return try {
            // RTMP格式: rtmp://host.example/app/stream
            val uri = java.net.URI(url)
            val path = uri.path?.trim('/') ?: return null
            val pathSegments = path.split('/')
            pathSegments.drop(1).joinToString("/").ifEmpty { null }
        } catch (e: Exception) {
            null
        }
    }
}
