/*
 * Plays one on-demand URL through an RtmpPlayer and draws it on a surface view, turning the
 * player's callbacks into delegate calls on the main thread. ensurePlayer creates the player
 * lazily and wires its listeners. Preparing needs a live surface, so prepareAsync and play only
 * set pending flags until surfaceCreated fires. prepareInternal then resolves the source on an IO
 * thread and hands it to the player. The pending flags, renderReady and currentState are shared
 * between the public calls, the surface callback and the player listeners. release cancels the
 * scope, destroys the player and deletes any cache file, and the released flag stops late resolve
 * results from taking effect.
 */
package com.allerix.sellycloudsdk

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.allerix.sellycloudsdk.widget.AspectRatioSurfaceView

import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Only initWithUrl can build an instance, so the stored context is always the application context.
 */
class SellyVodPlayer private constructor(
    private val appContext: Context,
    private val url: String
) {
    var delegate: SellyVodPlayerDelegate? = null
    /**
     * When true, the prepared listener starts playback at once; when false, it starts only if
     * play() was called before preparation finished.
     */
    var autoPlay: Boolean = true

    /**
     * Main.immediate runs launches from the main thread without a re-dispatch, and SupervisorJob
     * keeps one failing child from cancelling the others; after release() cancels the scope, later
     * launches and their delegate calls never run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var player: RtmpPlayer? = null
    private var renderView: AspectRatioSurfaceView? = null
    /**
     * Mirrors whether the attached view currently has a surface; prepare is deferred while this is
     * false.
     */
    private var renderReady = false
    private var pendingPrepare = false
    /**
     * Set when play() is called before the player is prepared; the prepared listener consumes it,
     * and stop() and release() clear it.
     */
    private var pendingPlay = false
    private var isMuted = false
    /**
     * Only the player state listener and a resolve failure write this; isPlaying() reads it.
     */
    private var currentState: SellyPlayerState = SellyPlayerState.Idle

    // 每个实例独立的 UUID 前缀，传给源解析器
    private val instanceId = UUID.randomUUID().toString().take(8)

    // 标记是否已主动 release()，release 后的异步结果不再生效
    @Volatile
    private var released = false

    // 持有当前远端源的缓存文件引用，release() 时删除
    private var contentCacheFile: File? = null

    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            renderReady = true
            // The surface is attached before any deferred prepare runs, so the player always has
            // an output when preparation starts.
            ensurePlayer().setSurface(holder.surface)
            if (pendingPrepare) {
                pendingPrepare = false
                prepareInternal()
            }
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

        // The surface is detached so the player stops drawing to a dead surface; a later
        // surfaceCreated attaches the new one, but it will not prepare again unless prepareAsync
        // was deferred meanwhile.
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            renderReady = false
            player?.setSurface(null)
        }
    }

    fun attachRenderView(container: ViewGroup): View {
        val context = container.context
        val view = AspectRatioSurfaceView(context)
        // Any views already in the container are removed; inside a FrameLayout the view is also
        // centred.
        container.removeAllViews()
        val layoutParams = when (container) {
            is FrameLayout -> FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ).apply { gravity = Gravity.CENTER }
            else -> ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        container.addView(view, layoutParams)
        setRenderView(view)
        return view
    }

    /**
     * Only AspectRatioSurfaceView is accepted, because video-size updates are forwarded to it.
     */
    fun setRenderView(view: SurfaceView) {
        val renderView = view as? AspectRatioSurfaceView
            ?: throw IllegalArgumentException("Unsupported render view: ${view.javaClass.simpleName}")
        // Re-setting the same view returns early so the callback is not registered twice.
        if (this.renderView === renderView) return
        this.renderView?.holder?.removeCallback(surfaceCallback)
        this.renderView = renderView
        // Switching views means waiting for the new view's surfaceCreated before preparing.
        renderReady = false
        renderView.holder.addCallback(surfaceCallback)
    }

    fun prepareAsync() {
        ensurePlayer()
        if (!renderReady) {
            pendingPrepare = true
            return
        }
        prepareInternal()
    }

    fun play() {
        val player = ensurePlayer()
        if (player.isPrepared()) {
            player.start()
        } else {
            // The start is deferred to the prepared listener, even when autoPlay is false.
            pendingPlay = true
            prepareAsync()
        }
    }

    fun pause() { player?.pause() }

    fun stop() {
        // Clearing the flag means a prepare that finishes later will not start playback unless
        // autoPlay is set.
        pendingPlay = false
        player?.stop()
    }

    /**
     * Returns false both when no player exists yet and when the player rejects the seek.
     */
    fun seekTo(positionMs: Long): Boolean = player?.seekTo(positionMs) == true

    fun seekBy(deltaMs: Long): Boolean = player?.seekBy(deltaMs) == true

    fun getCurrentPositionMs(): Long = player?.getCurrentPosition() ?: 0L

    fun getDurationMs(): Long = player?.getDuration() ?: 0L

    fun getBufferedPercentage(): Int = player?.getBufferedPercentage() ?: 0

    fun setMuted(muted: Boolean) {
        // Stored so a player created later by ensurePlayer starts with the same mute setting.
        isMuted = muted
        player?.setMuted(muted)
    }

    fun isMuted(): Boolean = isMuted

    fun isPlaying(): Boolean = currentState == SellyPlayerState.Playing

    fun release() {
        // Set first so a resolve still running on the IO thread sees it when it returns.
        released = true
        renderView?.holder?.removeCallback(surfaceCallback)
        renderView = null
        renderReady = false
        pendingPrepare = false
        pendingPlay = false
        player?.destroy()
        player = null
        scope.cancel()
        // 删除本实例的缓存文件；用 runCatching 吞掉删除异常，不影响释放流程。
        runCatching {
            contentCacheFile?.delete()
        }
        contentCacheFile = null
    }

    private fun prepareInternal() {
        scope.launch {
            var cacheFile: File? = null
            try {
                val sourceType = VodSourceResolver.detectType(url)
                val isLocal = VodSourceResolver.isLocalSource(sourceType)

                // The reference is dropped before resolving, so a failed resolve leaves no file
                // for release() to delete.
                contentCacheFile = null

                // IO 线程解析源
                val resolved = withContext(Dispatchers.IO) {
                    val resolvedSource = VodSourceResolver.resolve(appContext, url, instanceId)
                    // Only a Url result carries a cache file; it is captured inside the IO block
                    // so every exit path below can delete it.
                    cacheFile = (resolvedSource as? ResolvedSource.Url)?.cacheFile
                    resolvedSource
                }
                // If release() ran during resolution, the new cache file is deleted here instead
                // of being kept by a released player.
                if (released) {
                    cacheFile?.let { runCatching { it.delete() } }
                    return@launch
                }

                contentCacheFile = cacheFile
                // The call is skipped when the player has already been destroyed.
                player?.prepareAsync(resolved, isLocal)
            } catch (e: CancellationException) {
                // 播放器被 release() 了，协程被取消属正常行为
                cacheFile?.let { runCatching { it.delete() } }
            } catch (e: Exception) {
                // 异常分支清掉缓存文件
                cacheFile?.let { runCatching { it.delete() } }
                // Errors raised after release() are swallowed after cleanup and never reach the
                // delegate.
                if (released) return@launch  // release() 后不再上报错误
                Log.e(TAG, "Source resolve failed: ${e.message}", e)
                currentState = SellyPlayerState.Failed
                delegate?.playbackStateChanged(SellyPlayerState.Failed)
                // Falls back to a fixed message when the exception carries none.
                val message = e.message ?: "无法解析播放地址"
                delegate?.onError(SellyLiveError("SOURCE_RESOLVE_FAILED", message))
            }
        }
    }

    private fun ensurePlayer(): RtmpPlayer {
        player?.let { return it }
        // Looping is forced off whatever forVod() sets; start waits for onPrepared (autoPlay / play()).
        val config = PlayerConfig.forVod().copy(looping = false, startOnPrepared = false)
        val player = RtmpPlayer(appContext, config)
        player.setMuted(isMuted)
        player.setSCPlayerStateListener { state, _ ->
            val mapped = mapState(state)
            // Only real state changes reach the delegate; repeated reports of the same state are
            // dropped.
            if (currentState != mapped) {
                currentState = mapped
                scope.launch { delegate?.playbackStateChanged(mapped) }
            }
        }
        player.setOnPreparedListener {
            // The duration is read when preparation completes and passed to onPrepared.
            val duration = player.getDuration()
            scope.launch { delegate?.onPrepared(duration) }
            // Starts playback for autoPlay or for a deferred play(), consuming the pending flag
            // either way.
            if (autoPlay || pendingPlay) {
                pendingPlay = false
                player.start()
            }
        }
        player.setOnFirstFrameRenderedListener {
            scope.launch { delegate?.onFirstVideoFrameRendered() }
        }
        player.setOnFirstAudioFrameRenderedListener {
            scope.launch { delegate?.onFirstAudioFrameRendered() }
        }
        player.setOnSeekCompleteListener {
            scope.launch { delegate?.onSeekComplete() }
        }
        player.setOnCompletionListener {
            scope.launch { delegate?.onCompletion() }
        }
        player.setOnBufferingUpdateListener { percent ->
            scope.launch { delegate?.onBufferingUpdate(percent) }
        }
        player.setOnErrorListener { what, extra ->
            scope.launch {
                // The numeric what code becomes the error code; currentState is left to the state
                // listener.
                delegate?.onError(
                    SellyLiveError(what.toString(), "IJK error: what=$what, extra=$extra")
                )
            }
        }
        // The full size, including the sample aspect ratio, goes to the render view for scaling,
        // while the delegate gets only width and height.
        player.setOnVideoSizeChangedListener { width, height, sarNum, sarDen ->
            renderView?.setVideoSize(width, height, sarNum, sarDen)
            // 通过 delegate 暴露原始视频宽高
            scope.launch { delegate?.onVideoSizeChanged(width, height) }
        }
        this.player = player
        return player
    }

    /**
     * Maps each engine state one-to-one onto the public state type.
     */
    private fun mapState(state: SCPlayerState): SellyPlayerState = when (state) {
        SCPlayerState.SCPlayerStateIdle -> SellyPlayerState.Idle
        SCPlayerState.SCPlayerStateConnecting -> SellyPlayerState.Connecting
        SCPlayerState.SCPlayerStatePlaying -> SellyPlayerState.Playing
        SCPlayerState.SCPlayerStatePaused -> SellyPlayerState.Paused
        SCPlayerState.SCPlayerStateStoppedOrEnded -> SellyPlayerState.StoppedOrEnded
        SCPlayerState.SCPlayerStateFailed -> SellyPlayerState.Failed
    }

    companion object {
        private const val TAG = "SellyVodPlayer"

        /**
         * 使用 URL 初始化点播播放器
         * @param url 点播地址
         */
        fun initWithUrl(context: Context, url: String): SellyVodPlayer {
            // applicationContext is stored so the player never holds on to an Activity context.
            return SellyVodPlayer(context.applicationContext, url)
        }
    }
}
