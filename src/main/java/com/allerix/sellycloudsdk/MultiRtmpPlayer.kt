/*
 * Runs several RTMP playback sessions side by side, each keyed by a stream id and holding its own
 * IjkMediaPlayer, surface, state flags and coroutine scope. Callers add a stream, attach a surface
 * whenever one exists, call prepareAsync, and call start once the listener reports the stream
 * prepared. prepareAsync may rewrite the URL host through the proxy resolver on the session's
 * main-thread scope, then builds a fresh player whose callbacks forward to the listener. The
 * playing and prepared flags are tracked here rather than read back from the player, and the
 * sessions map has no locking.
 */
package com.allerix.sellycloudsdk

import android.content.Context
import android.util.Log
import android.view.Surface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * 多路 RTMP 拉流播放器管理：
 * 为每个 streamId 维护独立的 IjkMediaPlayer 实例，支持同时拉流与回放。
 */
internal class MultiRtmpPlayer(
    private val context: Context,
    private val listener: MultiRtmpPlayerListener,
    private val defaultConfig: PlayerConfig = PlayerConfig.forRtmpLive()
) {

    interface MultiRtmpPlayerListener {
        fun onPlayerPrepared(streamId: String)
        fun onPlayerStarted(streamId: String)
        fun onPlayerError(streamId: String, error: String)
        fun onPlayerCompleted(streamId: String)
        fun onPlayerBuffering(streamId: String, percent: Int)
        fun onPlayerInfo(streamId: String, what: Int, extra: Int)
    }

    /**
     * Per-stream state: isPrepared is set by the prepared callback, and isPlaying only by start,
     * pause and stop. The scope belongs to the session, so release can cancel a prepare that is
     * still pending without touching other streams.
     */
    private data class Session(
        val id: String,
        var url: String?,
        var config: PlayerConfig,
        var surface: Surface? = null,
        var mediaPlayer: IjkMediaPlayer? = null,
        var isPrepared: Boolean = false,
        var isPlaying: Boolean = false,
        val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    )

    private val sessions = mutableMapOf<String, Session>()
    private val managerScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    companion object {
        private const val TAG = "MultiRtmpPlayer"
        @Volatile
        private var libsLoaded = false
    }

    init {
        // The flag is checked twice: once without the lock, and again inside it. This loads the
        // native libraries once per process, even when several instances are built at once.
        // @Volatile makes the write visible to other threads.
        if (!libsLoaded) synchronized(MultiRtmpPlayer::class.java) {
            if (!libsLoaded) {
                IjkMediaPlayer.loadLibrariesOnce(null)
                IjkMediaPlayer.native_profileBegin("libijkplayer.so")
                libsLoaded = true
            }
        }
    }

    /** 添加拉流通道（未准备/播放，等待 Surface 与准备调用） */
    fun addStream(streamId: String, url: String, config: PlayerConfig? = null): Boolean {
        // A duplicate id returns false and leaves the existing session's url and config unchanged.
        if (sessions.containsKey(streamId)) return false
        sessions[streamId] = Session(streamId, url, config ?: defaultConfig)
        return true
    }

    /** 在 Surface 可用后设置 */
    fun setSurface(streamId: String, surface: Surface?) {
        // Unknown ids are ignored. The surface is stored so that a player created later in
        // startPrepareInternal picks it up, and passing null detaches the current one.
        sessions[streamId]?.let { s ->
            s.surface = surface
            s.mediaPlayer?.setSurface(surface)
        }
    }

    /** 异步准备播放器 */
    fun prepareAsync(streamId: String) {
        // A missing session is reported through the listener rather than thrown.
        val session = sessions[streamId] ?: run {
            listener.onPlayerError(streamId, "Session not found")
            return
        }

        // 检查RTMP代理配置
        session.scope.launch {
            val proxyAddress = LiveRuntimeConfig.proxyAddress

            val urlToPlay = if (proxyAddress.isNotBlank()) {
                // 使用代理解析真实IP
                try {
                    val realIp = ProxyAddressResolver.resolveRealIp(
                        proxyAddress,
                        ProxyAddressResolver.StreamMode.RTMP
                    )
                    if (realIp != null) {
                        session.url?.replaceFirst(Regex("^rtmp://[^/]+"), "rtmp://$realIp")
                    } else {
                        // 代理解析失败，回退原始URL
                        Log.w(TAG, "代理解析失败，回退原始URL: ${session.url}")
                        session.url
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "代理解析异常，回退原始URL", e)
                    session.url
                }
            } else {
                // 未配置代理，使用原始URL
                session.url
            }

            // This covers a session without a url, and a null result from the rewrite.
            if (urlToPlay.isNullOrEmpty()) {
                listener.onPlayerError(streamId, "Empty url")
                return@launch
            }

            startPrepareInternal(session, urlToPlay)
        }
    }

    /** 实际准备播放器的内部方法 */
    private fun startPrepareInternal(session: Session, url: String) {
        try {
            session.mediaPlayer?.let { mp ->
                if (session.isPlaying) mp.stop()
                mp.release()
            }
            session.isPlaying = false
            session.isPrepared = false
            // Any earlier player is released first, so calling prepareAsync again restarts the
            // stream instead of leaking a second native player. The new one is stored before its
            // setup, so a failure there still leaves it to release().
            IjkMediaPlayer().also { session.mediaPlayer = it }.apply {
                session.config.applyTo(this)

                setOnPreparedListener {
                    session.isPrepared = true
                    listener.onPlayerPrepared(session.id)
                }

                setOnInfoListener { _, what, extra ->
                    when (what) {
                        // Buffering is reported only as 0 at the start and 100 at the end, with no
                        // values in between.
                        IMediaPlayer.MEDIA_INFO_BUFFERING_START -> listener.onPlayerBuffering(session.id, 0)
                        IMediaPlayer.MEDIA_INFO_BUFFERING_END -> listener.onPlayerBuffering(session.id, 100)
                        else -> listener.onPlayerInfo(session.id, what, extra)
                    }
                    // Returning true tells the player the info was handled.
                    true
                }

                setOnErrorListener { _, what, extra ->
                    listener.onPlayerError(session.id, "播放错误: what=$what, extra=$extra")
                    true
                }

                setOnCompletionListener {
                    listener.onPlayerCompleted(session.id)
                }

                // Surface 可在准备后再设，此处为有则设
                session.surface?.let { setSurface(it) }
                setDataSource(url)
                prepareAsync()
            }
        } catch (e: Exception) {
            listener.onPlayerError(session.id, "准备播放失败: ${e.message}")
        }
    }

    fun start(streamId: String) {
        sessions[streamId]?.let { s ->
            if (s.isPrepared && !s.isPlaying) {
                try {
                    s.mediaPlayer?.start()
                    s.isPlaying = true
                    listener.onPlayerStarted(streamId)
                } catch (e: Exception) {
                    listener.onPlayerError(streamId, "开始播放失败: ${e.message}")
                }
            }
        }
    }

    fun pause(streamId: String) {
        sessions[streamId]?.let { s ->
            if (s.isPlaying) {
                // isPrepared stays true here, so a later start resumes the same player.
                s.mediaPlayer?.pause()
                s.isPlaying = false
            }
        }
    }

    fun stop(streamId: String) {
        sessions[streamId]?.let { s ->
            if (s.isPlaying) {
                // Only a playing stream is stopped. A prepared stream that was never started keeps
                // its flags.
                s.mediaPlayer?.stop()
                s.isPlaying = false
                s.isPrepared = false
            }
        }
    }

    /** 释放指定 streamId 的播放器 */
    fun release(streamId: String) {
        // Removing the entry first frees the id for addStream. Cancelling the scope stops a
        // prepare coroutine that has not yet created its player.
        sessions.remove(streamId)?.let { s ->
            s.scope.cancel()
            s.mediaPlayer?.let { mp ->
                try { if (s.isPlaying) mp.stop() } catch (_: Exception) {}
                mp.release()
            }
        }
    }

    /** 释放全部播放器 */
    fun releaseAll() {
        // Each session has its own try block, so an exception on one stream does not stop the loop
        // over the rest.
        sessions.forEach { (_, s) ->
            try {
                s.scope.cancel()
                s.mediaPlayer?.let { mp ->
                    if (s.isPlaying) mp.stop()
                    mp.release()
                }
            } catch (_: Exception) {}
        }
        sessions.clear()
        managerScope.cancel()
    }

    fun isPlaying(streamId: String): Boolean = sessions[streamId]?.isPlaying ?: false
    fun isPrepared(streamId: String): Boolean = sessions[streamId]?.isPrepared ?: false
    fun hasStream(streamId: String): Boolean = sessions.containsKey(streamId)
    /**
     * This is the map's live key view, so it changes as streams are added or released.
     */
    fun currentStreams(): Set<String> = sessions.keys
}
