/*
 * Plays a remote stream through a receive-only WebRTC connection negotiated over WHEP. doPlay
 * turns the input URL into a WHEP endpoint, builds or reuses a PeerConnectionFactory, creates a
 * PeerConnection with receive-only transceivers and starts offer creation through
 * WhepCreateOfferObserver with the session id and endpoint. sendSdpWithRetry is the internal call
 * that POSTs an SDP and returns the answer text. Each play increments currentSessionId, so
 * callbacks from an older play can be recognised through isSessionValid. cleanup closes the
 * connection at once and frees the factory, audio module and local EglBase after a short delay,
 * while scheduleReconnect replays the last user play until stop or a deadline.
 */
package com.allerix.sellycloudsdk

import android.content.Context
import com.allerix.sellycloudsdk.stats.RtcStatsCollector
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.AudioTrack
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsReport
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * WHEP客户端 - 基于WebRTC的WHEP拉流
 *
 * 实现WebRTC WHEP拉流功能：
 * 1. 创建PeerConnection并设置RecvOnly模式
 * 2. 生成SDP Offer并发送到WHEP服务器
 * 3. 接收SDP Answer并建立连接
 * 4. 处理远程视频轨道并显示到SurfaceViewRenderer
 *
 * @property context Android上下文
 * @property coroutineScope 协程作用域，用于管理异步操作
 * @property surfaceViewRenderer 用于显示远程视频的渲染器，可以是外部传入的
 *
 * WHEP协议端点格式: /index/api/whep?app=<appName>&stream=<streamId>
 */
class WhepClient(
    private val context: Context,
    internal val coroutineScope: CoroutineScope,
    internal val surfaceViewRenderer: SurfaceViewRenderer,
    /**
     * 可选共享 EGL 上下文。外部传入时，应与 surfaceViewRenderer 的 init 使用同一个 context，
     * 以避免跨线程/多 GL 上下文导致的渲染问题。
     */
    private val sharedEglContext: EglBase.Context? = null
) {

    /**
     * Only read inside the coroutine that dispatchState posts to Main, so states always reach it
     * on the main thread, whatever thread raised them.
     */
    private var scPlayerStateListener: SCPlayerStateListener? = null
    private var onFirstFrameRenderedListener: (() -> Unit)? = null
    /**
     * Reset by every doPlay. It makes notifyFirstFrameRendered fire at most once per play, and
     * addOneShotFirstFrameListener installs nothing once it is set.
     */
    private var hasFirstFrameRendered: Boolean = false

    /** 首帧音频渲染监听器 */
    private var onFirstAudioFrameRenderedListener: (() -> Unit)? = null
    /**
     * Can be set from two sources: the audio device module's track-start callback and the stats
     * polling job. Whichever reaches notifyFirstAudioFrameRendered first wins, and the other is
     * ignored.
     */
    private var hasFirstAudioFrameRendered: Boolean = false
    /**
     * While non-null, startFirstAudioFrameMonitor refuses to start a second poller. The job's
     * completion handler clears it only if it still points at that same job.
     */
    private var firstAudioFrameJob: Job? = null
    /**
     * With 200 ms between polls, the monitor issues at most about five stats queries a second
     * while it waits for the first audio bytes.
     */
    private val firstAudioFramePollIntervalMs = 200L
    /**
     * Holds at most one collector. startStatsCollection returns early while it is set, and both
     * cleanup paths stop it and set it back to null.
     */
    private var statsCollector: RtcStatsCollector? = null

    /** WebRTC统计事件监听 */
    private var statsListener: ((RtcStatsCollector.RtcStatsSnapshot) -> Unit)? = null

    // EGL context resolution: use shared context if provided; otherwise lazily create a local one
    private var localEglBase: EglBase? = null
    /**
     * A local EglBase is created only when no shared context was given. It is recorded in
     * localEglBase so cleanup() can release it, and made anew once cleanup() has let it go.
     */
    private val eglContext: EglBase.Context
        get() = sharedEglContext ?: run {
            // The encoder and decoder factories both read eglContext. The first read creates the
            // base and stores it, and the second read reuses it, so both factories share one local
            // context.
            val base = localEglBase ?: EglBase.create()
            localEglBase = base
            base.eglBaseContext
        }

    companion object {
        private const val TAG = "WhepClient"

        // 全局WebRTC初始化状态
        @Volatile
        private var isWebRtcInitialized = false

        @Volatile
        private var isInitializing = false
    }

    /**
     * Created lazily in doPlay, only when null, so a reconnect (which runs cleanupPreviousSession
     * but not cleanup) reuses the same factory. cleanup nulls it and disposes it later.
     */
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    /**
     * Recorded only after the factory was built successfully with it. If factory creation throws,
     * the module is released at once instead, so the delayed release in cleanup only frees a
     * module the factory used.
     */
    private var audioDeviceModule: AudioDeviceModule? = null
    // 远程音视频轨
    internal var remoteVideoTrack: VideoTrack? = null
    /**
     * Both remote tracks are only read and cleared in this class. Before dropping the audio
     * reference, each cleanup path disables the track.
     */
    internal var remoteAudioTrack: AudioTrack? = null
    /**
     * True only after attachVideoTrackToRenderer has added a sink. The cleanup paths use it to
     * decide whether a sink removal must be posted to Main, and setVideoEnabled(true) uses it to
     * decide whether to attach again.
     */
    internal var isVideoTrackAttached = false
    // 代理sink，转发远端视频帧到渲染器
    private var proxyVideoSink: ProxyVideoSink? = null

    // 远端 track 关闭开关（用于 setVideoEnabled/setAudioEnabled）
    @Volatile
    internal var remoteVideoEnabled: Boolean = true

    @Volatile
    internal var remoteAudioEnabled: Boolean = true

    // 缓存最后一次 play 配置（用于 setVideoEnabled(true) 时重新 attach）
    private var lastConfig: WhepConfig? = null

    // 用户主动 play 的上下文（用于自动重连）
    private var lastPlayUrl: String? = null
    /**
     * lastPlayUrl and lastPlayConfig are what scheduleReconnect replays. Only stopInternal clears
     * them; cleanup after a failure leaves them set, so a later reconnect can still use them.
     */
    private var lastPlayConfig: WhepConfig? = null
    /**
     * At most one reconnect is pending at a time: scheduleReconnect returns without doing anything
     * while this is non-null.
     */
    private var reconnectJob: Job? = null
    /**
     * Counts reconnect attempts in the current run for the log line. A user play or
     * resetReconnectState sets it back to 0, while a reconnect-driven doPlay keeps counting.
     */
    private var reconnectAttempt: Int = 0
    /**
     * 0 means no deadline yet. The first scheduleReconnect after a user play sets it, and
     * reconnect-driven plays keep it, so all attempts share one time budget.
     */
    private var reconnectDeadlineMs: Long = 0

    /**
     * Set by stopInternal and cleared by every doPlay. scheduleReconnect checks it both before
     * scheduling and again after its delay.
     */
    @Volatile
    private var userInitiatedStop: Boolean = false

    /**
     * A negative or zero value never arms a reconnect deadline, because scheduleReconnect requires
     * idleTimeoutMs > 0. Reconnects then continue until stop.
     */
    private var idleTimeoutMs: Long = 60_000L
    /**
     * Default wait before each reconnect attempt when scheduleReconnect is called without a delay.
     */
    internal val iceRetryIntervalMs: Long = 3_000L
    /**
     * Set while a reconnect is in flight. cleanupPreviousSession clears it, and doPlay sets it
     * again right afterwards for reconnects, so it holds into the new session until
     * resetReconnectState.
     */
    internal var reconnectPending: Boolean = false

    fun setSCPlayerStateListener(listener: SCPlayerStateListener?) {
        scPlayerStateListener = listener
    }

    fun setOnFirstFrameRenderedListener(listener: (() -> Unit)?) {
        onFirstFrameRenderedListener = listener
    }

    fun setOnFirstAudioFrameRenderedListener(listener: (() -> Unit)?) {
        onFirstAudioFrameRenderedListener = listener
    }

    fun setStatsListener(listener: ((RtcStatsCollector.RtcStatsSnapshot) -> Unit)?) {
        statsListener = listener
    }

    /**
     * Null restores the 60 s default. The value only matters when a new deadline is computed; a
     * deadline already set for the current reconnect run keeps its old value.
     */
    fun setIdleTimeoutMs(timeoutMs: Long?) {
        idleTimeoutMs = timeoutMs ?: 60_000L
    }

    // 会话ID,用于标识每次play调用
    @Volatile
    private var currentSessionId = 0L

    // 会话是否仍为当前会话（期间可能已再次 play）
    internal fun isSessionValid(id: Long): Boolean = currentSessionId == id

    // 一次性首帧监听器
    private var currentFirstFrameListener: EglRenderer.FrameListener? = null

    /**
     * dispatchState reads the listener only when its posted Main block runs, so a listener set on
     * the main thread in the same turn as construction still receives this Idle state.
     */
    init {
        dispatchState(SCPlayerState.SCPlayerStateIdle, "WhepClient initialized")
    }

    /**
     * 开始WHEP拉流（使用默认配置）
     *
     * @param url WHEP服务器地址（可以是RTMP、HTTP、HTTPS格式，会自动转换为WHEP端点）
     */
    fun play(url: String) {
        // Uses a default WhepConfig, so URL mapping, retries and timeouts all take that config's
        // default values.
        play(url, WhepConfig())
    }

    /**
     * 开始WHEP拉流（自定义配置）
     *
     * @param config WHEP配置参数
     */
    fun play(url: String, config: WhepConfig) {
        // A user play: passing isReconnect = false starts a fresh reconnect run with zero attempts
        // and no deadline.
        doPlay(url, config, isReconnect = false)
    }

    /**
     * The order matters here. Flags are reset and any pending reconnect is cancelled before the
     * old session is torn down, and the session id is bumped only after that teardown. All heavy
     * work then runs in one IO coroutine.
     */
    private fun doPlay(url: String, config: WhepConfig, isReconnect: Boolean) {
        // Clearing the stop flag lets scheduleReconnect work again for this play.
        userInitiatedStop = false
        lastPlayUrl = url
        lastPlayConfig = config
        // When doPlay is called from the reconnect job itself, this cancels that same job. The
        // rest of doPlay has no suspension point, so it still runs to the end, and the field is
        // freed for the next schedule.
        cancelReconnectJob()
        if (!isReconnect) {
            reconnectAttempt = 0
            reconnectDeadlineMs = 0
        }
        // The first-frame flags and the audio monitor belong to the previous play, so they are
        // reset here before its connection is closed.
        hasFirstFrameRendered = false
        hasFirstAudioFrameRendered = false
        stopFirstAudioFrameMonitor()

        // 停止之前的连接
        cleanupPreviousSession()

        // cleanupPreviousSession has just cleared reconnectPending, so it is set again to mark the
        // new session as a reconnect.
        if (isReconnect) {
            reconnectPending = true
        }

        // 生成新的会话ID
        currentSessionId++
        val sessionId = currentSessionId

        // The session id is captured by value. Observers created below carry it, so a later play,
        // which increments currentSessionId, makes their isSessionValid check false.
        coroutineScope.launch(Dispatchers.IO) {
            try {
                // 优先转换 URL，再打印开始日志
                val effectiveUrl = buildFinalWhepUrl(url, config)
                android.util.Log.d(
                    TAG,
                    "Starting WHEP play from: $effectiveUrl (orig=$url) [session=$sessionId]"
                )
                // Stored for setVideoEnabled(true), which reattaches with this config. It is
                // written from the IO coroutine, not the caller's thread.
                lastConfig = config

                // 确保 WebRTC 初始化（使用 WebRtcInitializer 的版本）
                WebRtcInitializer.ensureInitialized(context)
                isWebRtcInitialized = true

                // 创建PeerConnectionFactory
                if (peerConnectionFactory == null) {
                    // The audio device module is built before the factory so its track-start
                    // callback is wired in. If it cannot be built, the builder is left without an
                    // audio device module.
                    val adm = createAudioDeviceModule()
                    val builder = PeerConnectionFactory.builder()
                        .setVideoEncoderFactory(
                            DefaultVideoEncoderFactory(
                                eglContext,
                                true,  // enableIntelVp8Encoder
                                true   // enableH264HighProfile
                            )
                        )
                        .setVideoDecoderFactory(
                            DefaultVideoDecoderFactory(eglContext)
                        )
                    if (adm != null) {
                        builder.setAudioDeviceModule(adm)
                    }

                    // If creation throws, the module is released at once and the factory stays
                    // null, which sends the session into the Failed branch below.
                    peerConnectionFactory = try {
                        builder.createPeerConnectionFactory().also {
                            // 保存 ADM 以便后续释放（仅在创建成功时记录）
                            audioDeviceModule = adm
                        }
                    } catch (e: Exception) {
                        adm?.release()
                        android.util.Log.w(TAG, "createPeerConnectionFactory failed: ${e.message}")
                        null
                    }
                }

                // Failed is posted before cleanup runs. Because dispatchState only posts to Main,
                // the listener may see it after cleanup has already finished.
                peerConnectionFactory ?: run {
                    android.util.Log.e(TAG, "Failed to create PeerConnectionFactory")
                    dispatchState(SCPlayerState.SCPlayerStateFailed, "创建WebRTC工厂失败")
                    cleanup()
                    return@launch
                }

                // 创建PeerConnection配置
                val rtcConfig = PeerConnection.RTCConfiguration(emptyList()).apply {
                    // 使用Unified Plan
                    sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN

                    // 关闭CPU overuse检测
                    enableCpuOveruseDetection = false

                    // 持续收集候选
                    continualGatheringPolicy =
                        PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY

                    // 启用TCP候选
                    tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
                }

                // 创建PeerConnection
                peerConnection = peerConnectionFactory?.createPeerConnection(
                    rtcConfig,
                    PeerObserver(this@WhepClient, sessionId, config)
                )

                // Same Failed-then-cleanup path as a missing factory. Nothing else has been
                // created for this session yet.
                peerConnection ?: run {
                    android.util.Log.e(TAG, "Failed to create peer connection")
                    dispatchState(SCPlayerState.SCPlayerStateFailed, "创建WebRTC连接失败")
                    cleanup()
                    return@launch
                }

                // 预添加只收的视频/音频收发器
                try {
                    // Two RECV_ONLY transceivers put a video and an audio section into the offer
                    // without any local track. If adding them throws, this is only logged, and
                    // offer creation goes ahead with just the constraints below.
                    peerConnection!!.addTransceiver(
                        MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                        RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY)
                    )
                    peerConnection!!.addTransceiver(
                        MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                        RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY)
                    )
                } catch (e: Exception) {
                    android.util.Log.w(TAG, "addTransceiver failed or not supported: ${e.message}")
                }

                // 设置媒体约束
                val mediaConstraints = MediaConstraints().apply {
                    // Both constraints are mandatory and passed to createOffer together with the
                    // observer.
                    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
                    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                }

                // 创建Offer
                val pc = peerConnection!!
                // createOffer returns at once. The rest of the exchange continues in
                // WhepCreateOfferObserver, which gets the session id, config, this connection and
                // the rewritten endpoint.
                pc.createOffer(WhepCreateOfferObserver(sessionId, config, pc, this@WhepClient, effectiveUrl), mediaConstraints)

            } catch (e: Exception) {
                // Any exception in this coroutine, including one from URL building, runs cleanup
                // and then reports Failed with the exception message.
                android.util.Log.e(TAG, "Error in WHEP play", e)
                cleanup()
                dispatchState(SCPlayerState.SCPlayerStateFailed, e.message)
            }
        }
    }

    /**
     * Callable from any thread, because the listener always runs on Main. An exception thrown by
     * the listener is logged and does not reach the caller.
     */
    internal fun dispatchState(state: SCPlayerState, detail: String? = null) {
        coroutineScope.launch(Dispatchers.Main) {
            try {
                scPlayerStateListener?.onPlayerState(state, detail)
            } catch (e: Exception) {
                android.util.Log.w(TAG, "dispatch player state error: ${e.message}")
            }
        }
    }

    /**
     * Fires the listener on the calling thread at most once per play. An exception from the
     * listener is logged, and the flag stays set.
     */
    internal fun notifyFirstFrameRendered() {
        if (hasFirstFrameRendered) 
            return
        hasFirstFrameRendered = true
        try {
            onFirstFrameRenderedListener?.invoke()
        } catch (e: Exception) {
            android.util.Log.w(TAG, "dispatch first frame error: ${e.message}")
        }
    }

    /**
     * Reachable from the audio device callback thread and from the polling job on Default. If the
     * listener throws, the stop call is skipped, but the poller breaks out of its loop on its own
     * after calling this.
     */
    private fun notifyFirstAudioFrameRendered() {
        if (hasFirstAudioFrameRendered) 
            return
        hasFirstAudioFrameRendered = true
        try {
            onFirstAudioFrameRenderedListener?.invoke()
            stopFirstAudioFrameMonitor()
        } catch (e: Exception) {
            android.util.Log.w(TAG, "dispatch first audio frame error: ${e.message}")
        }
    }

    /**
     * The collector gets a lambda, not a fixed reference, so every report reads the current
     * peerConnection. statsListener is also read per report, so a listener set later still
     * receives snapshots.
     */
    internal fun startStatsCollection() {
        if (statsCollector != null) {
            return
        }
        val collector = RtcStatsCollector(coroutineScope)
        collector.start({ peerConnection }, object : RtcStatsCollector.Listener {
            override fun onStats(report: RtcStatsCollector.RtcStatsSnapshot) {
                statsListener?.invoke(report)
            }
        })
        statsCollector = collector
    }

    /**
     * Called by both cleanup paths, so a new play starts without a collector until
     * startStatsCollection is called again.
     */
    private fun stopStatsCollection() {
        statsCollector?.stop()
        statsCollector = null
    }

    /**
     * Any previous one-shot listener is removed first, so at most one is registered. A scale of
     * 1.0f makes the renderer hand a full-size bitmap to onFrame, which is called on the
     * renderer's thread.
     */
    internal fun addOneShotFirstFrameListener() {
        removeFirstFrameListener()
        if (hasFirstFrameRendered) return
        try {
            val listener = object : EglRenderer.FrameListener {
                override fun onFrame(bitmap: android.graphics.Bitmap?) {
                    try {
                        surfaceViewRenderer.removeFrameListener(this)
                    } catch (e: Exception) {
                        android.util.Log.w(TAG, "Error removing frame listener: ${e.message}")
                    }
                    // The listener removes itself on its first frame, which is what makes it
                    // one-shot, and then moves the notification to Main.
                    currentFirstFrameListener = null

                    coroutineScope.launch(Dispatchers.Main) {
                        firstFrameRendered(this@WhepClient)
                    }
                }
            }
            currentFirstFrameListener = listener
            surfaceViewRenderer.addFrameListener(listener, 1.0f, null)
        } catch (e: Exception) {
            android.util.Log.w(TAG, "addOneShotFirstFrameListener failed: ${e.message}")
        }
    }

    /**
     * Does nothing when no one-shot listener is registered. A failure to remove the listener is
     * logged, and the field is cleared anyway.
     */
    private fun removeFirstFrameListener() {
        currentFirstFrameListener?.let { listener ->
            try {
                surfaceViewRenderer.removeFrameListener(listener)
            } catch (e: Exception) {
                android.util.Log.w(TAG, "Error removing first frame listener: ${e.message}")
            }
            currentFirstFrameListener = null
        }
    }

    /**
     * Built from the application context. Its track-start callback is one of the two sources of
     * the first-audio notification. Returns null when building fails, which doPlay handles by not
     * setting a module.
     */
    private fun createAudioDeviceModule(): AudioDeviceModule? {
        return try {
            JavaAudioDeviceModule.builder(context.applicationContext)
                .setAudioTrackStateCallback(object : JavaAudioDeviceModule.AudioTrackStateCallback {
                    override fun onWebRtcAudioTrackStart() {
                        notifyFirstAudioFrameRendered()
                    }

                    override fun onWebRtcAudioTrackStop() {
                        // 暂不处理停止事件，保留回调
                    }
                })
                .createAudioDeviceModule()
        } catch (e: Exception) {
            android.util.Log.w(TAG, "createAudioDeviceModule failed: ${e.message}")
            null
        }
    }

    /**
     * Polls inbound audio stats until bytes arrive. For example, a first poll with bytesReceived 0
     * waits 200 ms; a next poll with 1200 calls notifyFirstAudioFrameRendered and ends the loop.
     * While audio is disabled it waits without querying.
     */
    internal fun startFirstAudioFrameMonitor() {
        if (hasFirstAudioFrameRendered || firstAudioFrameJob != null) return

        val job = coroutineScope.launch(Dispatchers.Default) {
            while (isActive) {
                // The loop stops for good once cleanup has set the connection to null.
                val pc = peerConnection ?: break
                if (!remoteAudioEnabled) {
                    delay(firstAudioFramePollIntervalMs)
                    continue
                }
                val hasData = try {
                    // A null result, zero bytes and any query error are all treated as no data
                    // yet.
                    queryInboundAudioBytes(pc)?.let { it > 0L } ?: false
                } catch (_: Throwable) {
                    false
                }
                if (hasData) {
                    notifyFirstAudioFrameRendered()
                    break
                }
                delay(firstAudioFramePollIntervalMs)
            }
        }
        // Clears the field only if it still holds this job, so an older poller finishing late
        // cannot wipe out a newer one.
        job.invokeOnCompletion {
            if (this.firstAudioFrameJob == job) {
                this.firstAudioFrameJob = null
            }
        }
        firstAudioFrameJob = job
    }

    /**
     * Cancelling is cooperative: a poll that is already running completes, and the loop then ends
     * at its next delay or isActive check.
     */
    private fun stopFirstAudioFrameMonitor() {
        firstAudioFrameJob?.cancel()
        firstAudioFrameJob = null
    }

    /**
     * Returns bytesReceived from the first inbound-rtp entry whose kind, or whose mediaType when
     * kind is absent, is audio and which has a numeric value. Entries without either field are
     * skipped. Returns null if no entry matches.
     */
    private suspend fun queryInboundAudioBytes(pc: PeerConnection): Long? {
        val report = getStats(pc)
        for (stats in report.statsMap.values) {
            if (stats.type != "inbound-rtp") continue
            val kind =
                stats.members["kind"] as? String ?: stats.members["mediaType"] as? String ?: continue
            if (kind != "audio") continue
            val bytes = (stats.members["bytesReceived"] as? Number)?.toLong()
            if (bytes != null) {
                return bytes
            }
        }
        return null
    }

    /**
     * Bridges the callback-based getStats into a suspend call. If pc.getStats itself throws, the
     * coroutine resumes with that exception, but only while it is still waiting.
     */
    private suspend fun getStats(pc: PeerConnection): RTCStatsReport =
        suspendCancellableCoroutine { cont ->
            try {
                pc.getStats(WhepStatsCallback(cont))
            } catch (t: Throwable) {
                if (cont.isActive) cont.resumeWithException(t)
            }
        }

    /**
     * Makes retryCount + 1 attempts in total and waits only between attempts. For example,
     * retryCount 2 with retryDelayMs 1000 means up to three POSTs and two 1000 ms waits, then "".
     * A negative retryCount makes no request at all.
     */
    internal suspend fun sendSdpWithRetry(
        url: String,
        sdp: SessionDescription?,
        config: WhepConfig
    ): String {
        var attempt = 0
        while (attempt <= config.retryCount) {
            val resp = sendSdp(url, sdp, config)
            if (resp.isNotEmpty()) return resp
            attempt++
            if (attempt <= config.retryCount) {
                android.util.Log.w(
                    TAG,
                    "WHEP sendSdp empty/failed, retry ${attempt}/${config.retryCount} after ${config.retryDelayMs}ms"
                )
                delay(config.retryDelayMs)
            }
        }
        return ""
    }


    /**
     * Appends CRLF only when the text does not already end with it. For example, text ending in a
     * bare "\n" ends up with "\n\r\n".
     */
    private fun ensureCrlf(text: String): String {
        // SDP 行尾要求 CRLF
        if (text.endsWith("\r\n")) return text
        return text + "\r\n"
    }

    // 仅保留 H.264 负载，并将 fmtp 固定为 Baseline（42e01f）profile
    private fun preferH264BaselineOnly(sdp: String): String {
        val lines = sdp.split("\r\n").toMutableList()
        // Find video m-line index
        val videoMIdx = lines.indexOfFirst { it.startsWith("m=video") }
        if (videoMIdx == -1) return ensureCrlf(sdp)
        val mediaParts = lines[videoMIdx].split(" ")
        if (mediaParts.size <= 3) return ensureCrlf(sdp)
        
        // Collect payload types from mline
        val pts = mediaParts.drop(3)
        // Keep only payloads whose rtpmap is H264
        val h264Pts = mutableListOf<String>()
        for (pt in pts) {
            val rtpmap = lines.firstOrNull { it.startsWith("a=rtpmap:$pt") } ?: continue
            if (rtpmap.contains("H264", ignoreCase = true)) {
                h264Pts.add(pt)
            }
        }
        if (h264Pts.isEmpty()) return ensureCrlf(sdp)
        
        // Rewrite m-line to only include H264 pts, preserving port and proto
        val newMediaLine =
            (mediaParts.take(3) + h264Pts).joinToString(" ")
        lines[videoMIdx] = newMediaLine
        
        // Enforce fmtp lines for kept H264 payloads (42e01f + packetization-mode=1 + level-asymmetry-allowed=1)
        val desiredProfile = "42e01f"
        for (pt in h264Pts) {
            val fmtpIdx = lines.indexOfFirst { it.startsWith("a=fmtp:$pt") }
            val newParams = upsertH264Fmtp(
                existing =
                    if (fmtpIdx != -1)
                        lines[fmtpIdx]
                            .substringAfter("a=fmtp:$pt ")
                            .trim()
                    else null,
                profileLevelId = desiredProfile
            )
            val newFmtpLine = "a=fmtp:$pt $newParams"
            if (fmtpIdx != -1) {
                lines[fmtpIdx] = newFmtpLine
            } else {
                // If missing, insert after the rtpmap line for that pt
                val rtpmapIdx = lines.indexOfFirst { it.startsWith("a=rtpmap:$pt") }
                if (rtpmapIdx != -1) {
                    lines.add(rtpmapIdx + 1, newFmtpLine)
                } else {
                    lines.add(newFmtpLine)
                }
            }
        }
        
        // Remove rtpmap/fmtp lines of payloads that were not kept
        val toRemove = mutableListOf<Int>()
        lines.forEachIndexed { idx, line ->
            when {
                line.startsWith("a=rtpmap:") -> {
                    val pt = line.substringAfter("a=rtpmap:")
                        .substringBefore(" ")
                    if (pt !in h264Pts) toRemove.add(idx)
                }
                line.startsWith("a=fmtp:") -> {
                    val pt = line.substringAfter("a=fmtp:")
                        .substringBefore(" ")
                    if (pt !in h264Pts) toRemove.add(idx)
                }
            }
        }
        toRemove.sortedDescending().forEach { lines.removeAt(it) }
        
        return ensureCrlf(lines.joinToString("\r\n"))
    }

    private fun upsertH264Fmtp(existing: String?, profileLevelId: String): String {
        val params = linkedMapOf<String, String>()
        if (existing != null) {
            existing.split(";").forEach { tok ->
                val kv = tok.trim()
                if (kv.isNotEmpty()) {
                    val eq = kv.indexOf("=")
                    if (eq > 0) {
                        val k = kv.substring(0, eq).trim()
                        val v = kv.substring(eq + 1).trim()
                        params[k] = v
                    } else {
                        params[kv] = ""
                    }
                }
            }
        }
        params["profile-level-id"] = profileLevelId
        params["packetization-mode"] = "1"
        params["level-asymmetry-allowed"] = "1"
        return params.entries.joinToString(";") { (k, v) -> if (v.isEmpty()) k else "$k=$v" }
    }

    /**
     * 发送SDP到WHEP服务器
     *
     * WHEP协议流程：
     * 1. POST到/whep端点，Content-Type为application/sdp，body包含SDP offer
     * 2. 服务器返回200/201响应，response body包含SDP answer
     *
     * @param url 完整的WHEP端点URL
     * @param sdp Session Description对象
     * @return WHEP服务器返回的SDP answer，失败返回空字符串
     */
    private fun sendSdp(url: String, sdp: SessionDescription?, config: WhepConfig): String {
        // WHEP端点地址已经是完整的URL，直接使用即可
        android.util.Log.d(TAG, "Sending SDP to WHEP server: $url")

        // Blocking HTTP call on the caller's thread, which can take up to connectTimeoutMs plus
        // readTimeoutMs per attempt. Every failure returns "", which is the value sendSdpWithRetry
        // retries on.
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/sdp")
                setRequestProperty("Accept", "application/sdp")
                setRequestProperty("User-Agent", "Android-WHEP-Client/1.0")
                // One request per connection: the connection is closed after the answer, and each
                // retry opens a new one.
                setRequestProperty("Connection", "close")
                doOutput = true
                doInput = true
                useCaches = false
                // 超时配置
                connectTimeout = config.connectTimeoutMs
                readTimeout = config.readTimeoutMs
            }

            // 写入SDP Offer到请求体
            val bodyText = ensureCrlf(sdp?.description ?: "")
            if (config.verboseSdpLog) {
                val preview = bodyText.take(256)
                android.util.Log.d(TAG, "SDP Offer being sent (trimmed): ${preview}...")
            }

            // Log Content-Type and Content-Length
            val contentLength = bodyText.toByteArray(Charsets.UTF_8).size
            android.util.Log.d(TAG, "Request Content-Type: application/sdp, Content-Length: $contentLength")

            // Writing the body sends the request. use closes the stream before the response is
            // read.
            connection.outputStream.use { outputStream ->
                outputStream.write(bodyText.toByteArray(Charsets.UTF_8))
                outputStream.flush()
            }

            // 读取响应
            val responseCode = connection.responseCode
            val responseMessage = connection.responseMessage

            android.util.Log.d(TAG, "WHEP server response: $responseCode $responseMessage")

            // Only 200 and 201 return an answer. 404 and 500 get their own log lines, and every
            // other code reads the error body for the log. Each of these non-success cases returns
            // "".
            when (responseCode) {
                HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED -> {
                    // 成功，读取SDP Answer
                    val answerSdp = BufferedReader(
                        InputStreamReader(connection.inputStream, Charsets.UTF_8),
                        DEFAULT_BUFFER_SIZE
                    ).use { reader ->
                        reader.readText()
                    }

                    if (config.verboseSdpLog) {
                        val answerPreview = answerSdp.take(256)
                        android.util.Log.d(TAG, "WHEP SDP answer (trimmed): ${answerPreview}...")
                    } else {
                        android.util.Log.d(
                            TAG,
                            "WHEP SDP response received, length: ${answerSdp.length}"
                        )
                    }

                    // 验证响应不为空
                    if (answerSdp.trim().isEmpty()) {
                        android.util.Log.e(TAG, "Received empty SDP answer from server")
                        return ""
                    }

                    answerSdp
                }

                HttpURLConnection.HTTP_NOT_FOUND -> {
                    android.util.Log.e(TAG, "WHEP endpoint not found (404). Check the URL: $url")
                    ""
                }

                HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                    android.util.Log.e(
                        TAG,
                        "Server internal error (500). Server may not support WHEP or have issues"
                    )
                    ""
                }

                else -> {
                    // 读取错误信息
                    val errorStream = connection.errorStream
                    val errorMessage = if (errorStream != null) {
                        BufferedReader(InputStreamReader(errorStream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE).use { reader ->
                            reader.readText()
                        }
                    } else {
                        "No error details available"
                    }
                    android.util.Log.e(
                        TAG,
                        "WHEP HTTP error: $responseCode $responseMessage"
                    )
                    android.util.Log.e(TAG, "Error response: $errorMessage")
                    ""
                }
            }
        } catch (e: java.net.SocketTimeoutException) {
            android.util.Log.e(TAG, "Network timeout connecting to WHEP server: $url", e)
            ""
        } catch (e: java.net.ConnectException) {
            android.util.Log.e(TAG, "Cannot connect to WHEP server: $url", e)
            ""
        } catch (e: java.net.UnknownHostException) {
            android.util.Log.e(TAG, "Unknown host: $url", e)
            ""
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Unexpected error sending SDP to WHEP server: $url", e)
            ""
        } finally {
            // Runs on every path, including the early return for an empty answer, so each
            // connection is disconnected.
            try {
                connection?.disconnect()
            } catch (e: Exception) {
                android.util.Log.w(TAG, "Error disconnecting: ${e.message}")
            }
        }
    }

    /**
     * 停止WHEP拉流
     *
     * 关闭PeerConnection并释放所有连接资源
     */
    fun stop() {
        // The user-facing stop: reports StoppedOrEnded with reason "end play", then releases
        // everything.
        stopInternal(emitState = true, reason = "end play")
    }

    /**
     * Stops reconnecting for good: sets the stop flag, cancels the reconnect job and forgets the
     * last URL and config, so scheduleReconnect returns early. emitState is false on the
     * reconnect-timeout path, which has already reported Failed.
     */
    private fun stopInternal(emitState: Boolean, reason: String?) {
        android.util.Log.d(TAG, "Stopping WHEP client")
        userInitiatedStop = true
        resetReconnectState()
        lastPlayUrl = null
        lastPlayConfig = null
        if (emitState) {
            dispatchState(SCPlayerState.SCPlayerStateStoppedOrEnded, reason)
        }
        cleanup()
    }

    /**
     * 清理之前的会话
     */
    private fun cleanupPreviousSession() {
        try {
            cancelReconnectJob()
            stopStatsCollection()

            // 记录要移除的track和sink（用于在主线程中执行）
            val trackToRemove = remoteVideoTrack
            val sinkToRemove = proxyVideoSink
            val wasAttached = isVideoTrackAttached

            // 重置状态
            isVideoTrackAttached = false
            remoteVideoTrack = null
            // The audio track is disabled before its reference is dropped.
            remoteAudioTrack?.setEnabled(false)
            remoteAudioTrack = null
            proxyVideoSink = null

            // Close is called before dispose. An error from either one is logged and does not stop
            // the rest of the teardown.
            peerConnection?.let {
                android.util.Log.d(TAG, "Closing previous PeerConnection before new play")
                try {
                    it.close()
                    it.dispose()
                } catch (e: Exception) {
                    android.util.Log.w(TAG, "Error closing previous PeerConnection: ${e.message}")
                }
            }
            peerConnection = null

            // Cleared here; doPlay sets it again right after this call when the new play is a
            // reconnect.
            reconnectPending = false

            // 在主线程中移除sink
            if (wasAttached && trackToRemove != null) {
                // Removing the sink needs the main thread, and the fields are already null. The
                // captured track and sink are therefore handed over to removePreviousVideoTrack.
                coroutineScope.launch(Dispatchers.Main) {
                    removePreviousVideoTrack(this@WhepClient, sinkToRemove, trackToRemove)
                }
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error in cleanupPreviousSession", e)
        }
    }

    /**
     * 清理所有资源
     */
    internal fun cleanup() {
        // Runs before the try, so the reconnect state is always reset. A later scheduleReconnect
        // then starts a fresh deadline.
        resetReconnectState()
        try {
            android.util.Log.d(TAG, "Starting WhepClient cleanup")
            stopStatsCollection()
            stopFirstAudioFrameMonitor()

            // 移除一次性首帧监听器
            removeFirstFrameListener()

            // 记录要移除的track和sink（用于在主线程中执行）
            val trackToRemove = remoteVideoTrack
            val sinkToRemove = proxyVideoSink
            val wasAttached = isVideoTrackAttached

            // 重置状态
            isVideoTrackAttached = false
            remoteVideoTrack = null
            remoteAudioTrack?.setEnabled(false)
            remoteAudioTrack = null
            proxyVideoSink = null

            // Resetting the enable flags, and dropping lastConfig, means the next play does not
            // inherit setVideoEnabled or setAudioEnabled choices from this one.
            remoteVideoEnabled = true
            remoteAudioEnabled = true
            lastConfig = null

            // 立即关闭PeerConnection
            peerConnection?.close()
            peerConnection?.dispose()
            peerConnection = null

            // 在主线程中移除sink（异步，不阻塞后续操作）
            if (wasAttached && trackToRemove != null) {
                // Sink removal goes to Main with the captured track and sink, because the fields
                // were cleared above.
                coroutineScope.launch(Dispatchers.Main) {
                    removeVideoTrack(this@WhepClient, sinkToRemove, trackToRemove)
                }
            }

            // 延迟释放 WebRTC 工厂和相关资源 (NonCancellable: the owner may cancel the scope right after stop).
            // The fields are cleared now, so a play within the delay builds its own and the delayed
            // release frees only these.
            val factory = peerConnectionFactory
            val adm = audioDeviceModule
            val egl = localEglBase
            peerConnectionFactory = null
            audioDeviceModule = null
            localEglBase = null
            // The factory is disposed before the audio module and the local EglBase are released,
            // since the factory was built with both of them.
            coroutineScope.launch(Dispatchers.IO + NonCancellable) {
                try {
                    // 延迟 100ms 后释放
                    delay(100)

                    factory?.dispose()
                    android.util.Log.d(TAG, "PeerConnectionFactory disposed")

                    adm?.release()
                    android.util.Log.d(TAG, "AudioDeviceModule released")

                    // 释放本地EglBase（若存在）
                    egl?.release()
                    android.util.Log.d(TAG, "Local EglBase released")
                } catch (e: Exception) {
                    android.util.Log.e(TAG, "Error in delayed cleanup", e)
                }
            }

            android.util.Log.d(TAG, "WhepClient cleanup initiated")

        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error during WHEP cleanup", e)
        }
    }

    /**
     * 将远端视频轨添加到渲染器
     */
    internal fun attachVideoTrackToRenderer(videoTrack: VideoTrack?, config: WhepConfig) {
        try {
            videoTrack?.let { track ->
                if (config.enableProxyVideoSink) {
                    val proxy = proxyVideoSink ?: ProxyVideoSink().also { proxyVideoSink = it }
                    proxy.setTarget(surfaceViewRenderer)
                    track.addSink(proxy)
                } else {
                    track.addSink(surfaceViewRenderer)
                }
                isVideoTrackAttached = true

                android.util.Log.d(TAG, "Remote video track added to SurfaceViewRenderer successfully")
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error attaching video track to renderer", e)
        }
    }

    /**
     * 从渲染器移除远端视频轨
     */
    internal fun detachVideoTrackFromRenderer() {
        try {
            val proxy = proxyVideoSink
            if (proxy != null) {
                remoteVideoTrack?.removeSink(proxy)
                // 关键：解绑渲染目标，避免后续复用导致旧引用被回调
                proxy.setTarget(null)
                proxyVideoSink = null
            } else {
                // 兼容直接 attach 场景（未启用代理时）
                remoteVideoTrack?.removeSink(surfaceViewRenderer)
            }
            isVideoTrackAttached = false

            android.util.Log.d(TAG, "Remote video track detached from SurfaceViewRenderer")
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error detaching video track from renderer", e)
        }
    }

    /**
     * 设置视频拉流开关
     * - false：禁用 remote track + attach 移除（不影响 WHEP/SDP 进行中的 session）
     * - true：启用 + attach（Renderer 仍在则直接恢复渲染）
     */
    fun setVideoEnabled(enable: Boolean) {
        remoteVideoEnabled = enable
        remoteVideoTrack?.setEnabled(enable)

        if (!enable) {
            detachVideoTrackFromRenderer()
            return
        }

        val track = remoteVideoTrack ?: return
        if (!isVideoTrackAttached) {
            val cfg = lastConfig ?: WhepConfig()
            attachVideoTrackToRenderer(track, cfg)
        }
    }

    /**
     * 音频拉流开关
     * 关闭时禁用音频Track
     */
    fun setAudioEnabled(enable: Boolean) {
        remoteAudioEnabled = enable
        remoteAudioTrack?.let { track ->
            track.setEnabled(enable)
            if (enable && !hasFirstAudioFrameRendered) {
                startFirstAudioFrameMonitor()
            }
        }
    }

    /**
     * Only cancels and forgets the job; the attempt count and deadline are left as they are.
     */
    private fun cancelReconnectJob() {
        reconnectJob?.cancel()
        reconnectJob = null
    }

    /**
     * Returns all reconnect bookkeeping to the state after a fresh user play: no job, zero
     * attempts, no deadline and no pending flag.
     */
    internal fun resetReconnectState() {
        cancelReconnectJob()
        reconnectAttempt = 0
        reconnectDeadlineMs = 0
        reconnectPending = false
    }

    /**
     * Example: with idleTimeoutMs 60000, the first call at time T sets the deadline to T+60000,
     * and each attempt runs 3000 ms after it is scheduled. An attempt whose delay ends after
     * T+60000 reports Failed and stops instead.
     */
    internal fun scheduleReconnect(reason: String, delayMs: Long = iceRetryIntervalMs) {
        if (userInitiatedStop) return
        val url = lastPlayUrl ?: return
        val cfg = lastPlayConfig ?: return
        if (reconnectJob != null) return

        if (reconnectDeadlineMs == 0L && idleTimeoutMs > 0) {
            reconnectDeadlineMs = System.currentTimeMillis() + idleTimeoutMs
        }

        val job = coroutineScope.launch(Dispatchers.IO) {
            // Pending and Connecting are reported before the wait, so the listener learns about
            // the reconnect right away.
            reconnectPending = true
            dispatchState(SCPlayerState.SCPlayerStateConnecting, "ice restarting")
            if (delayMs > 0) {
                delay(delayMs)
            }
            // Checked again after the wait, because stopInternal may have run while this job was
            // waiting.
            if (userInitiatedStop) return@launch

            val now = System.currentTimeMillis()
            if (reconnectDeadlineMs > 0 && now > reconnectDeadlineMs) {
                dispatchState(SCPlayerState.SCPlayerStateFailed, "reconnect timeout")
                stopInternal(emitState = false, reason = "reconnect timeout")
                return@launch
            }

            // Incremented before doPlay, which keeps the count because isReconnect is true.
            reconnectAttempt += 1
            android.util.Log.w(TAG, "WHEP reconnect attempt $reconnectAttempt (reason=$reason)")
            doPlay(url, cfg, isReconnect = true)
        }

        // Stored before the handler is added: a job that already ended (doPlay may run before this
        // line) then clears the field at once instead of leaving it set for ever.
        reconnectJob = job
        // The identity check keeps a finished older job from clearing the field after a newer job
        // has been stored there.
        job.invokeOnCompletion {
            if (reconnectJob === job) {
                reconnectJob = null
            }
        }
    }

    private fun buildFinalWhepUrl(input: String, cfg: WhepConfig): String {
        if (cfg.forceExactUrl) return input

        // Computed once and used by both the proxy branch and the RTMP branch; the HTTP branch
        // keeps the input's own query.
        val extraQuery = extractExtraQuery(input)

        // Optional: resolve the real IP through the configured proxy address
        try {
            // When a proxy address is configured and resolves, the endpoint host is replaced with
            // the resolved address. App and stream are taken from the first two path segments of
            // the input, falling back to the config values.
            val proxyAddress = LiveRuntimeConfig.proxyAddress
            if (proxyAddress.isNotBlank()) {
                val realIp =
                    ProxyAddressResolver.resolveRealIp(proxyAddress, ProxyAddressResolver.StreamMode.RTC)
                if (!realIp.isNullOrEmpty()) {
                    val app = extractAppFromRtmp(input) ?: cfg.appName
                    val stream = extractStreamFromRtmp(input) ?: cfg.streamName
                    val base = "http://$realIp/index/api/whep?app=$app&stream=$stream"
                    return appendExtraQuery(base, extraQuery)
                }
            }
        } catch (e: Exception) {
            // Any failure in proxy resolution falls back to the local mapping below.
            android.util.Log.w(TAG, "代理解析失败，回退: ${e.message}")
        }

        // No proxy: keep host:port from input; map HTTP(S) /live/ to /whep/, RTMP to the WHEP API endpoint
        return try {
            val lower = input.lowercase()
            when {
                lower.startsWith("http://") || lower.startsWith("https://") ->
                    if (lower.contains("/whep")) input else input.replace("/live/", "/whep/")
                lower.startsWith("rtmp://") -> {
                    val uri = URI(input)
                    // 从原始input保留IP:PORT，并从path中提取app/stream
                    val hostPort =
                        (uri.host ?: "") + if (uri.port != -1) ":" + uri.port else ""
                    val parts = uri.path?.trim('/')?.split('/') ?: emptyList()
                    val app = parts.getOrNull(0) ?: cfg.appName
                    val stream = parts.getOrNull(1) ?: cfg.streamName
                    val base = "http://$hostPort/index/api/whep?app=$app&stream=$stream"
                    appendExtraQuery(base, extraQuery)
                }
                else -> input
            }
        } catch (e: Exception) {
            android.util.Log.w(TAG, "WHEP URL 本地转换失败，使用原始输入: ${e.message}")
            // A URI parse error leaves the input unchanged as the endpoint.
            input
        }
    }

    /**
     * Returns the first path segment. For example, "/live/cam1" gives "live". Returns null when
     * the URI has no path or cannot be parsed.
     */
    private fun extractAppFromRtmp(url: String): String? {
        return try {
            val uri = URI(url)
            val parts = uri.path?.trim('/')
                ?.split('/') ?: return null; parts.getOrNull(0)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns the second path segment, for example "cam1" for "/live/cam1". Returns null when
     * there is none or the URI cannot be parsed.
     */
    private fun extractStreamFromRtmp(url: String): String? {
        return try {
            val uri = URI(url)
            val parts = uri.path?.trim('/')
                ?.split('/') ?: return null; parts.getOrNull(1)
        } catch (_: Exception) {
            null
        }
    }

    private fun replaceHostKeepingPath(url: String, ip: String): String? {
        return try {
            val uri = URI(url)
            val scheme = uri.scheme ?: "http"
            val (host, portOverride) = parseHostPort(ip)
            if (host.isBlank()) return null
            val port = portOverride ?: uri.port
            // 直接用 IP 与路径重建 URL（未指定端口时沿用原始URL端口）
            URI(
                scheme,
                uri.userInfo,
                host,
                port,
                uri.path,
                uri.query,
                uri.fragment
            ).toString()
        } catch (e: Exception) {
            android.util.Log.w(TAG, "replaceHostKeepingPath failed: ${e.message}")
            null
        }
    }

    /**
     * Keeps the raw, still-encoded query minus app and stream, and drops parts whose key is blank
     * or that have no "=". For example, "app=x&stream=y&a=1&flag" gives "a=1". An unparseable URL
     * gives "".
     */
    private fun extractExtraQuery(input: String): String {
        val rawQuery = runCatching { URI(input).rawQuery }.getOrNull().orEmpty()
        if (rawQuery.isBlank()) return ""
        return rawQuery.split("&")
            .filter { part ->
                val key = part.substringBefore("=", missingDelimiterValue = "")
                key.isNotBlank() && key != "app" && key != "stream"
            }
            .joinToString("&")
    }

    /**
     * Uses "&" when the base already has a query, which the WHEP bases built above always do.
     */
    private fun appendExtraQuery(baseUrl: String, extraQuery: String): String {
        if (extraQuery.isBlank()) return baseUrl
        val separator = if (baseUrl.contains("?")) "&" else "?"
        return "$baseUrl$separator$extraQuery"
    }

    private fun parseHostPort(input: String): Pair<String, Int?> {
        val trimmed = input.trim()
        if (trimmed.isBlank()) return "" to null
        if (trimmed.contains("://")) {
            return try {
                val uri = URI(trimmed)
                val host = uri.host ?: trimmed
                val port = if (uri.port >= 0) uri.port else null
                host to port
            } catch (_: Exception) {
                trimmed to null
            }
        }
        if (trimmed.startsWith("[")) {
            val end = trimmed.indexOf(']')
            if (end > 1) {
                val host = trimmed.substring(1, end)
                val port = if (end + 1 < trimmed.length && trimmed[end + 1] == ':') {
                    trimmed.substring(end + 2).toIntOrNull()
                } else {
                    null
                }
                return host to port
            }
        }
        val lastColon = trimmed.lastIndexOf(':')
        if (lastColon > 0 && trimmed.indexOf(':') == lastColon) {
            val portStr = trimmed.substring(lastColon + 1)
            val port = portStr.toIntOrNull()
            if (port != null) {
                return trimmed.substring(0, lastColon) to port
            }
        }
        return trimmed to null
    }

}
