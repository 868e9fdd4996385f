/*
 * Wraps one InteractiveCallClient per call behind an engine that callers configure before and
 * during a call. Settings such as canvases, mute flags, encoder config, frame interceptors and
 * audio route are stored on the engine and forwarded to the current client when one exists.
 * joinChannel first resolves a signaling URL from the proxy address, then builds a fresh client
 * from the stored settings. The private callListener takes client callbacks, keeps the peer map,
 * renderer maps, duration timer and screen-share flag up to date, and posts the resulting events
 * to the handler through the main looper. setupLocalVideo must come before joinChannel, and a
 * screen share requested before any client exists is held until local media is ready.
 */
package com.allerix.sellycloudsdk.interactive

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.pedro.encoder.input.video.CameraHelper
import com.allerix.sellycloudsdk.LiveRuntimeConfig
import com.allerix.sellycloudsdk.ProxyAddressResolver
import com.allerix.sellycloudsdk.stats.RtcStatsCollector
import java.net.URI
import org.webrtc.SurfaceViewRenderer

/**
 * 音视频引擎
 *
 * 提供基于 WebRTC 的音视频通信。
 *
 * ## 使用流程
 * 1) 创建实例并设置 [InteractiveRtcEngineEventHandler]
 * 2) 调用 setupLocalVideo / setupRemoteVideo 绑定渲染
 * 3) 调用 setClientRole 设置角色（可选）
 * 4) 调用 joinChannel 加入频道
 * 5) 通过事件回调处理状态变化
 */
class InteractiveRtcEngine private constructor(
    private val rtcConfig: InteractiveRtcEngineConfig
) {

    /**
     * Application context, handed to each InteractiveCallClient that joinChannel creates.
     */
    private val appContext: Context = rtcConfig.context.applicationContext
    /**
     * Main-looper handler: listener events are posted through it, and the duration timer ticks on
     * it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var eventHandler: InteractiveRtcEngineEventHandler? = null

    /**
     * Set at the end of joinChannel and cleared by leaveChannel. While it is null, setters only
     * store their value, and joinChannel replays most of those values into the next client.
     */
    private var callClient: InteractiveCallClient? = null
    private var localCanvas: InteractiveVideoCanvas? = null
    /**
     * userId to renderer for remote views the caller registered. Entries come from
     * setupRemoteVideo, or are moved over from pendingRenderers when that peer joins.
     */
    private val remoteCanvasByUserId: MutableMap<String, SurfaceViewRenderer> = mutableMapOf()
    /**
     * peerId to userId. Every write here maps a peer ID to itself, so reverse lookups by userId
     * only match when callers use peer IDs as user IDs.
     */
    private val peerIdToUserId: MutableMap<String, String> = mutableMapOf()
    /**
     * Renderers registered for a userId with no known peer yet. They are attached when
     * onRemoteParticipantJoined reports a matching peer ID.
     */
    private val pendingRenderers: MutableMap<String, SurfaceViewRenderer> = mutableMapOf()

    private var currentCallId: String? = null
    private var currentUserId: String? = null
    /**
     * Survives leaveChannel, so state events that arrive after leaving can still carry a user ID
     * through effectiveUserId.
     */
    private var lastUserId: String? = null
    private var currentCallType: CallType = rtcConfig.defaultCallType

    private var localVideoEnabled = true
    private var receiveAllRemoteVideo = true
    /**
     * Per-user mute sets. They are reapplied to peers as they join and cleared by leaveChannel.
     */
    private val mutedRemoteVideoUserIds = mutableSetOf<String>()
    private var receiveAllRemoteAudio = true
    private val mutedRemoteAudioUserIds = mutableSetOf<String>()

    private var localAudioEnabled = true
    private var publishLocalAudio = true

    private var clientRole: Int = ClientRole.BROADCASTER
    private var videoEncoderConfig: InteractiveVideoEncoderConfig = InteractiveVideoEncoderConfig()
    private var routeToSpeaker = true

    /**
     * Set by onLocalMediaReady and cleared by maybeReportLeave, so onLeaveChannel fires at most
     * once per join.
     */
    private var hasJoinedChannel = false
    /**
     * Seconds counted since local media became ready. It is reset both when the timer starts and
     * when it stops.
     */
    private var durationSeconds = 0L
    private var durationRunnable: Runnable? = null

    private var captureFrameInterceptor: CaptureVideoFrameInterceptor? = null
    private var renderFrameInterceptor: RenderVideoFrameInterceptor? = null

    /**
     * Volatile, so a read in isScreenSharing sees writes made on another thread.
     */
    @Volatile
    private var screenSharing = false
    /**
     * Request parked by startScreenShare when no client exists. onLocalMediaReady consumes it;
     * stopScreenShare and leaveChannel drop it.
     */
    private var pendingScreenShare: ScreenShareRequest? = null

    companion object {
        private const val TAG = "InteractiveRtcEngine"

        /**
         * 创建实例
         */
        fun create(config: InteractiveRtcEngineConfig): InteractiveRtcEngine {
            // The constructor is private, so this is the only way to get an engine.
            return InteractiveRtcEngine(config)
        }

        /**
         * 销毁实例
         */
        fun destroy(engine: InteractiveRtcEngine?) {
            // Accepts null and then does nothing.
            engine?.destroy()
        }
    }

    /**
     * 设置事件回调
     */
    fun setEventHandler(handler: InteractiveRtcEngineEventHandler?) {
        eventHandler = handler
    }

    /**
     * 启用/禁用本地视频采集和发送
     */
    fun enableLocalVideo(enable: Boolean) {
        // Stored so that joinChannel can apply it to the next client.
        localVideoEnabled = enable
        callClient?.setLocalVideoEnabled(enable)
        // The caller's own userId is reported through onRemoteVideoEnabled, called directly on the
        // caller's thread rather than posted. Both branches pass enable, and currentUserId is null
        // outside a call.
        if (!enable) {
            eventHandler?.onRemoteVideoEnabled(false, currentUserId)
        } else {
            eventHandler?.onRemoteVideoEnabled(true, currentUserId)
        }
    }

    /**
     * 按 userId 设置是否接收远端视频
     */
    fun muteRemoteVideoStream(userId: String, muted: Boolean) {
        // The set is kept so that onRemoteParticipantJoined can reapply the mute to a peer that
        // joins later. The client receives the userId as its peer key.
        if (muted) {
            mutedRemoteVideoUserIds.add(userId)
        } else {
            mutedRemoteVideoUserIds.remove(userId)
        }
        callClient?.setRemoteVideoEnabled(userId, !muted)
    }

    /**
     * 设置是否接收所有远端视频
     */
    fun muteAllRemoteVideoStreams(muted: Boolean) {
        // Replayed by joinChannel on the next client. The per-user video set is tracked on its own
        // and is not changed here.
        receiveAllRemoteVideo = !muted
        callClient?.setAllRemoteVideoEnabled(!muted)
    }

    /**
     * 按 userId 设置是否接收远端音频
     */
    fun muteRemoteAudioStream(userId: String, muted: Boolean) {
        if (muted) {
            mutedRemoteAudioUserIds.add(userId)
        } else {
            mutedRemoteAudioUserIds.remove(userId)
        }
        callClient?.setRemoteAudioEnabled(userId, !muted)
    }

    /**
     * 设置是否接收所有远端音频
     */
    fun muteAllRemoteAudioStreams(muted: Boolean) {
        // Not replayed by joinChannel. It reaches peers that join later through
        // remoteAudioAllowed, which also checks the per-user set.
        receiveAllRemoteAudio = !muted
        callClient?.setAllRemoteAudioEnabled(!muted)
    }

    /**
     * 启用/禁用本地音频采集和发送
     */
    fun enableLocalAudio(enable: Boolean) {
        localAudioEnabled = enable
        callClient?.setLocalAudioEnabled(enable)
        // Like enableLocalVideo, this reports the caller's own userId directly on the caller's
        // thread.
        eventHandler?.onRemoteAudioEnabled(enable, currentUserId)
    }

    /**
     * 设置采集视频帧拦截器
     */
    fun setCaptureVideoFrameInterceptor(interceptor: CaptureVideoFrameInterceptor?) {
        captureFrameInterceptor = interceptor
        // If the interceptor returns null, the original frame is used. After clearing (null), the
        // wrapper stays installed and passes every frame through unchanged.
        callClient?.setCaptureVideoFrameInterceptor { frame ->
            interceptor?.onCaptureVideoFrame(frame) ?: frame
        }
    }

    /**
     * 设置渲染视频帧拦截器
     */
    fun setRenderVideoFrameInterceptor(interceptor: RenderVideoFrameInterceptor?) {
        renderFrameInterceptor = interceptor
        // Clearing the interceptor passes null, so the client renders every frame again.
        callClient?.setRenderVideoFrameInterceptor(interceptor?.let { i ->
            { frame, peerId -> i.onRenderVideoFrame(frame, peerId) }
        })
    }

    /**
     * 开始屏幕共享
     *
     * 尚未加入频道时，请求会被保存，待本地媒体就绪后再启动。
     *
     * @param resultCode 屏幕录制授权的结果码
     * @param data 屏幕录制授权返回的 Intent
     * @param width 可选分辨率宽度
     * @param height 可选分辨率高度
     * @param fps 可选帧率
     * @return 是否成功触发
     */
    fun startScreenShare(
        resultCode: Int,
        data: Intent,
        width: Int? = null,
        height: Int? = null,
        fps: Int? = null
    ): Boolean {
        // Built up front so the same request can be parked if needed.
        val request = ScreenShareRequest(resultCode, data, width, height, fps)
        val client = callClient
        // With no client yet, the request is parked and true is returned. That means queued, not
        // started. A later call overwrites an earlier parked request.
        if (client == null) {
            pendingScreenShare = request
            return true
        }
        // If the start fails, false is returned and the sharing flag and any parked request stay
        // as they were.
        val ok = client.startScreenShare(resultCode, data, width, height, fps)
        if (ok) {
            screenSharing = true
            pendingScreenShare = null
        }
        return ok
    }

    /**
     * 停止屏幕共享
     */
    fun stopScreenShare(): Boolean {
        // The parked request is cleared first so it can never start later. With no client, this
        // returns true.
        pendingScreenShare = null
        val ok = callClient?.stopScreenShare() ?: true
        if (ok) screenSharing = false
        return ok
    }

    /**
     * 当前是否处于屏幕共享状态
     */
    fun isScreenSharing(): Boolean {
        return screenSharing
    }

    /**
     * 通过信令通道发送消息
     *
     * @param message 消息内容
     * @param toUserId 目标用户
     * @param callback 回调，失败时参数为异常
     */
    fun sendMessage(
        message: String,
        toUserId: String? = null,
        callback: ((Throwable?) -> Unit)? = null
    ) {
        // With no client, the callback gets an IllegalStateException at once on the caller's
        // thread, and the message is not queued.
        val client = callClient
        if (client != null) {
            client.sendMessage(message, toUserId, callback)
        } else {
            callback?.invoke(IllegalStateException("call client not ready"))
        }
    }

    /**
     * 续期 token
     *
     * @param newToken 新 token
     * @param expiresAtSec token 到期时间（秒，可选）
     */
    fun renewToken(newToken: String, expiresAtSec: Long? = null) {
        // Does nothing without a client; the token is not stored for a later join.
        callClient?.renewToken(newToken, expiresAtSec)
    }

    /**
     * 设置角色
     *
     * @param role 角色
     */
    fun setClientRole(role: Int) {
        // Only stored.
        clientRole = role
    }

    /**
     * 设置视频编码参数
     */
    fun setVideoEncoderConfiguration(config: InteractiveVideoEncoderConfig) {
        // Also read by joinChannel for the call config's width, height and fps, and reapplied to
        // the new client.
        videoEncoderConfig = config
        callClient?.applyVideoEncoderConfig(config)
    }

    /**
     * 设置默认音频路由到扬声器
     */
    fun setDefaultAudioRoutetoSpeakerphone(enable: Boolean) {
        routeToSpeaker = enable
        callClient?.setDefaultAudioRouteToSpeaker(enable)
    }

    /**
     * 设置本地视频渲染
     */
    fun setupLocalVideo(canvas: InteractiveVideoCanvas) {
        localCanvas = canvas
    }

    /**
     * 设置远端视频渲染
     */
    fun setupRemoteVideo(canvas: InteractiveVideoCanvas) {
        // Registered under the userId. The matching peer is found by scanning peerIdToUserId
        // values. For example, calling this for "u1" before u1 joins parks the view in
        // pendingRenderers, and the later join for "u1" moves and attaches it.
        remoteCanvasByUserId[canvas.userId] = canvas.view
        val peerId = peerIdToUserId.entries.firstOrNull { it.value == canvas.userId }?.key
        if (peerId != null) {
            callClient?.attachRemoteRenderer(peerId, canvas.view)
        } else {
            pendingRenderers[canvas.userId] = canvas.view
        }
    }

    /**
     * 清除远端视频渲染
     */
    fun clearRemoteVideo(userId: String) {
        // Removed from both maps. A detach happens only if the view was registered and its peer is
        // known, so removing a view that was only pending never calls the client.
        val view = remoteCanvasByUserId.remove(userId)
        pendingRenderers.remove(userId)
        val peerId = peerIdToUserId.entries.firstOrNull { it.value == userId }?.key
        if (view != null && peerId != null) {
            callClient?.detachRemoteRenderer(peerId, view)
        }
    }

    /**
     * 加入频道
     *
     * @param token 鉴权 token（传 null 使用默认 token）
     * @param callId 频道号
     * @param userId 用户 ID
     * @param options 频道媒体选项
     */
    fun joinChannel(
        token: String?,
        callId: String,
        userId: String,
        options: InteractiveChannelMediaOptions,
        tokenSecret: String? = null,
        tokenExpiresAtSec: Long? = null,
        tokenTtlSeconds: Long = 600L
    ) {
        // Throws before any state changes if no local canvas was set.
        val local = localCanvas ?: throw IllegalStateException("setupLocalVideo must be called before joinChannel")

        // Rejoining first leaves the old call. That clears the peer map, mute sets, pending
        // renderers and any parked screen share.
        if (callClient != null) {
            leaveChannel()
        }

        // Set before URL resolution, so these IDs stay set even when resolution fails and no
        // client is created.
        currentCallId = callId
        currentUserId = userId
        lastUserId = userId
        currentCallType = options.callType

        val signalingUrl = resolveSignalingUrl()
        // On failure, the error is posted to the handler and no client is created.
        if (signalingUrl == null) {
            mainHandler.post {
                eventHandler?.onError("signaling_unavailable", "信令地址解析失败，请检查代理地址配置")
            }
            return
        }

        // A null token falls back to rtcConfig.defaultToken. The camera always starts on the front
        // side, and the size and fps come from the current encoder config.
        val config = InteractiveCallConfig(
            signalingUrl = signalingUrl,
            appId = rtcConfig.appId,
            callId = callId,
            selfUserId = userId,
            callType = options.callType,
            authToken = token ?: rtcConfig.defaultToken,
            tokenExpiresAtSec = tokenExpiresAtSec,
            tokenSecret = tokenSecret,
            tokenTtlSeconds = tokenTtlSeconds,
            cameraFacing = CameraHelper.Facing.FRONT,
            videoWidth = videoEncoderConfig.width,
            videoHeight = videoEncoderConfig.height,
            videoFps = videoEncoderConfig.fps
        )

        // The client is started with the local view, then the stored settings are replayed.
        // callClient is assigned last, so any listener callback that runs before that assignment
        // sees it as null; for example, a parked screen share would not start.
        val client = InteractiveCallClient(appContext, config, callListener)
        client.start(local.view)
        client.applyVideoEncoderConfig(videoEncoderConfig)
        client.setLocalVideoEnabled(localVideoEnabled)
        client.setAllRemoteVideoEnabled(receiveAllRemoteVideo)
        client.setLocalAudioEnabled(localAudioEnabled)
        client.setPublishLocalAudio(publishLocalAudio)
        client.setDefaultAudioRouteToSpeaker(routeToSpeaker)
        // Interceptors are installed only when set. Unlike the public setter, nothing is installed
        // when one is null.
        captureFrameInterceptor?.let { interceptor ->
            client.setCaptureVideoFrameInterceptor { frame ->
                interceptor.onCaptureVideoFrame(frame) ?: frame
            }
        }
        renderFrameInterceptor?.let { interceptor ->
            client.setRenderVideoFrameInterceptor { frame, peerId ->
                interceptor.onRenderVideoFrame(frame, peerId)
            }
        }
        callClient = client
    }

    /**
     * 离开频道
     */
    fun leaveChannel() {
        // The old client stops sharing and leaves with reason "client_leave" but is not destroyed
        // here. onLeaveChannel is reported only when the listener later sees Idle or Failed.
        callClient?.stopScreenShare()
        callClient?.leave("client_leave")
        // Runs before peerIdToUserId is cleared, so detach can still find each peer ID. Encoder
        // config, enable flags, interceptors and the local canvas persist into the next join.
        cleanupRemoteRenderers()
        callClient = null
        currentCallId = null
        currentUserId = null
        peerIdToUserId.clear()
        pendingRenderers.clear()
        mutedRemoteVideoUserIds.clear()
        mutedRemoteAudioUserIds.clear()
        pendingScreenShare = null
        screenSharing = false
    }

    /**
     * 切换摄像头
     */
    fun switchCamera() {
        callClient?.switchCamera()
    }

    /**
     * 销毁引擎
     */
    fun destroy() {
        // The client is captured before leaveChannel nulls the field, so it can still be destroyed
        // after leaving.
        val client = callClient
        leaveChannel()
        client?.destroy()
        callClient = null
        localCanvas = null
    }

    private fun cleanupRemoteRenderers() {
        // The keys are copied first because clearRemoteVideo removes entries from this same map
        // while the loop runs.
        remoteCanvasByUserId.keys.toList().forEach { userId ->
            clearRemoteVideo(userId)
        }
    }

    private fun resolveSignalingUrl(): String? {
        // A blank proxy address means no signaling URL can be built.
        val proxy = LiveRuntimeConfig.proxyAddress
        if (proxy.isBlank()) {
            Log.e(TAG, "proxyAddress is blank; signaling url cannot be resolved.")
            return null
        }
        // runCatching turns any exception from the resolver into null, which is then treated like
        // a blank result.
        val realIp = runCatching {
            ProxyAddressResolver.resolveRealIp(proxy, ProxyAddressResolver.StreamMode.SIGNALING)
        }.getOrNull()
        if (realIp.isNullOrBlank()) {
            Log.e(TAG, "Failed to resolve real IP from proxy")
            return null
        }
        // Prefix and suffix are trimmed, and a blank one falls back to the config default.
        val prefix = rtcConfig.signalingUrlPrefix.trim().ifBlank { InteractiveRtcEngineConfig.DEFAULT_SIGNALING_URL_PREFIX }
        val suffix = rtcConfig.signalingUrlSuffix.trim().ifBlank { InteractiveRtcEngineConfig.DEFAULT_SIGNALING_URL_SUFFIX }
        val (host, port) = parseHostPort(realIp)
        return prefix + formatHostPort(host, port) + suffix
    }

    /**
     * 拆分主机与可选端口，支持 URI、[IPv6]:port 和 host:port 形式
     */
    private fun parseHostPort(input: String): Pair<String, Int?> {
        val trimmed = input.trim()
        if (trimmed.isBlank()) return trimmed to null

        // URI form. java.net.URI reports a missing port as -1, mapped here to null. A null host
        // keeps the whole input, and a parse failure returns the input with no port.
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

        // Bracketed form. end > 1 requires at least one character inside the brackets. For
        // example, "[::1]:443" gives ("::1", 443), and a non-numeric port gives a null port.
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

        // Splits only when there is exactly one colon, so a bare IPv6 address such as "fe80::1" is
        // not cut apart. A non-numeric suffix keeps the whole string as the host.
        val lastColon = trimmed.lastIndexOf(':')
        val hasSingleColon = lastColon > 0 && trimmed.indexOf(':') == lastColon
        if (hasSingleColon) {
            val port = trimmed.substring(lastColon + 1).toIntOrNull()
            if (port != null) {
                return trimmed.substring(0, lastColon) to port
            }
        }

        return trimmed to null
    }

    private fun formatHostPort(host: String, port: Int?): String {
        if (host.isBlank()) return host
        // Brackets are added only for hosts that contain ':' and are not already bracketed.
        // URI.getHost returns IPv6 literals with brackets already present.
        val needsBrackets = host.contains(":") && !host.startsWith("[")
        val hostPart = if (needsBrackets) "[$host]" else host
        return if (port != null) "$hostPart:$port" else hostPart
    }

    private fun startDurationTimer() {
        // Stops any earlier timer so only one runnable is ever scheduled. The first tick fires
        // after 1000 ms and reports 1.
        stopDurationTimer()
        durationSeconds = 0L
        durationRunnable = object : Runnable {
            override fun run() {
                durationSeconds += 1
                eventHandler?.onDuration(durationSeconds)
                // Reschedules only while a runnable is stored. stopDurationTimer also removes any
                // queued callback.
                if (durationRunnable != null) {
                    mainHandler.postDelayed(this, 1000L)
                }
            }
        }
        mainHandler.postDelayed(durationRunnable!!, 1000L)
    }

    /**
     * Returns the elapsed count before resetting it; maybeReportLeave reports that value.
     */
    private fun stopDurationTimer(): Long {
        durationRunnable?.let { mainHandler.removeCallbacks(it) }
        durationRunnable = null
        val total = durationSeconds
        durationSeconds = 0L
        return total
    }

    /**
     * Called from onLocalMediaReady. Without a client, or if the start fails, the request stays
     * parked.
     */
    private fun maybeStartPendingScreenShare() {
        val request = pendingScreenShare ?: return
        val ok = callClient?.startScreenShare(
            request.resultCode,
            request.data,
            request.width,
            request.height,
            request.fps
        ) ?: false
        if (ok) {
            screenSharing = true
            pendingScreenShare = null
        }
    }

    /**
     * The guard stops a second onLeaveChannel when both Idle and Failed arrive. The total is
     * truncated to Int.
     */
    private fun maybeReportLeave() {
        if (!hasJoinedChannel) return
        hasJoinedChannel = false
        val total = stopDurationTimer()
        mainHandler.post {
            eventHandler?.onLeaveChannel(total.toInt())
        }
    }

    /**
     * Falls back to the last joined user after leaveChannel has nulled currentUserId.
     */
    private fun effectiveUserId(): String? {
        return currentUserId ?: lastUserId
    }

    /**
     * Both the global flag and the per-user set must allow the audio.
     */
    private fun remoteAudioAllowed(userId: String): Boolean {
        return receiveAllRemoteAudio && !mutedRemoteAudioUserIds.contains(userId)
    }

    /**
     * Copies one direction's stats and attaches the snapshot's round-trip time.
     */
    private fun RtcStatsCollector.DirectionStats.toStreamStats(
        userId: String,
        rtt: Double?
    ): InteractiveStreamStats {
        return InteractiveStreamStats(
            userId = userId,
            width = width,
            height = height,
            fps = fps,
            videoCodec = videoCodec,
            audioCodec = audioCodec,
            videoBitrateKbps = videoBitrateKbps,
            audioBitrateKbps = audioBitrateKbps,
            rttMs = rtt,
            packetLossRate = packetLossRate,
            framesDecoded = framesDecoded
        )
    }

    /**
     * Engine state is changed directly inside these callbacks; only the calls to the event handler
     * go through mainHandler.
     */
    private val callListener = object : InteractiveCallClient.Listener {
        override fun onLocalMediaReady() {
            hasJoinedChannel = true
            // Remembers the user ID for state events that arrive after leaving.
            lastUserId = currentUserId ?: lastUserId
            // Missing IDs are reported as empty strings.
            val channelId = currentCallId ?: ""
            val userId = effectiveUserId() ?: ""
            // The timer starts and any parked screen share is tried before join success is posted,
            // and the reported elapsed value is always 0.
            startDurationTimer()
            maybeStartPendingScreenShare()
            mainHandler.post {
                eventHandler?.onJoinChannelSuccess(channelId, userId, 0)
            }
        }

        override fun onRemoteParticipantJoined(peerId: String) {
            // The peer ID is mapped to itself, so every later event uses the peer ID as the user
            // ID.
            peerIdToUserId[peerId] = peerId
            // A renderer parked for this ID is moved to the registered map and attached.
            pendingRenderers.remove(peerId)?.let { renderer ->
                remoteCanvasByUserId[peerId] = renderer
                callClient?.attachRemoteRenderer(peerId, renderer)
            }
            // Video checks only the per-user set here, while audio also checks the receive-all
            // flag.
            val videoEnabled = !mutedRemoteVideoUserIds.contains(peerId)
            callClient?.setRemoteVideoEnabled(peerId, videoEnabled)
            callClient?.setRemoteAudioEnabled(peerId, remoteAudioAllowed(peerId))
            mainHandler.post {
                eventHandler?.onUserJoined(peerId, 0)
            }
        }

        override fun onRemoteParticipantLeft(peerId: String, code: Int) {
            // Falls back to the peer ID if the peer was never mapped. The renderer is detached
            // before the map entries are removed.
            val userId = peerIdToUserId.remove(peerId) ?: peerId
            remoteCanvasByUserId[userId]?.let { renderer ->
                callClient?.detachRemoteRenderer(peerId, renderer)
            }
            remoteCanvasByUserId.remove(userId)
            pendingRenderers.remove(userId)
            mainHandler.post {
                eventHandler?.onUserLeave(userId, code)
            }
        }

        override fun onStateChanged(state: InteractiveCallClient.CallState) {
            // Disconnecting is reported as Reconnecting with SIGNAL_RETRYING, and Idle is reported
            // as Disconnected with CLIENT_LEAVE.
            val connectionState = when (state) {
                InteractiveCallClient.CallState.Idle -> InteractiveConnectionState.Disconnected
                InteractiveCallClient.CallState.Connecting -> InteractiveConnectionState.Connecting
                is InteractiveCallClient.CallState.Connected -> InteractiveConnectionState.Connected
                InteractiveCallClient.CallState.Disconnecting -> InteractiveConnectionState.Reconnecting
                is InteractiveCallClient.CallState.Failed -> InteractiveConnectionState.Failed
            }
            val userId = effectiveUserId()
            val reason = when (state) {
                InteractiveCallClient.CallState.Connecting -> ConnectionReason.SIGNAL_CONNECTING
                is InteractiveCallClient.CallState.Connected -> ConnectionReason.SIGNAL_CONNECTED
                InteractiveCallClient.CallState.Disconnecting -> ConnectionReason.SIGNAL_RETRYING
                is InteractiveCallClient.CallState.Failed -> ConnectionReason.SIGNAL_FAILED
                InteractiveCallClient.CallState.Idle -> ConnectionReason.CLIENT_LEAVE
            }
            mainHandler.post {
                eventHandler?.onConnectionStateChanged(connectionState, reason, userId)
            }
            // Idle and Failed both end the leave report. Posts run in order, so for Failed the
            // handler gets the state change, then onLeaveChannel, then onError with the state's
            // reason.
            if (state is InteractiveCallClient.CallState.Idle) {
                maybeReportLeave()
            }
            if (state is InteractiveCallClient.CallState.Failed) {
                maybeReportLeave()
                mainHandler.post {
                    eventHandler?.onError("call_failed", state.reason)
                }
            }
        }

        override fun onError(message: String) {
            mainHandler.post {
                eventHandler?.onError("client_error", message)
            }
        }

        override fun onLocalStats(stats: RtcStatsCollector.RtcStatsSnapshot) {
            // Local stats come from the uplink side. The userId is empty outside a call.
            val localUserId = currentUserId ?: ""
            val mapped = stats.uplink.toStreamStats(localUserId, stats.rttMs)
            mainHandler.post {
                eventHandler?.onLocalVideoStats(mapped)
            }
        }

        override fun onRemoteStats(peerId: String, stats: RtcStatsCollector.RtcStatsSnapshot) {
            // A peer not yet seen is recorded, mapped to itself.
            val userId = peerIdToUserId[peerId] ?: peerId
            if (!peerIdToUserId.containsKey(peerId)) {
                peerIdToUserId[peerId] = userId
            }
            val mapped = stats.downlink.toStreamStats(userId, stats.rttMs)
            mainHandler.post {
                eventHandler?.onRemoteVideoStats(mapped)
            }
        }

        override fun onRemoteVideoEnabled(peerId: String, enabled: Boolean) {
            val userId = peerIdToUserId[peerId] ?: peerId
            mainHandler.post {
                eventHandler?.onRemoteVideoEnabled(enabled, userId)
            }
        }

        override fun onRemoteAudioEnabled(peerId: String, enabled: Boolean) {
            val userId = peerIdToUserId[peerId] ?: peerId
            mainHandler.post {
                eventHandler?.onRemoteAudioEnabled(enabled, userId)
            }
        }

        override fun onStreamStateChanged(peerId: String, state: RemoteState, code: Int, message: String?) {
            val userId = peerIdToUserId[peerId] ?: peerId
            // The sharing flag is cleared only when the caller's own stream reports a message
            // containing "screen_share_stopped".
            if (userId == currentUserId && message.orEmpty().contains("screen_share_stopped")) {
                screenSharing = false
            }
            mainHandler.post {
                eventHandler?.onStreamStateChanged(userId, state, code, message)
            }
        }

        override fun onMessage(from: String, message: String) {
            mainHandler.post {
                eventHandler?.onMessageReceived(message, from)
            }
        }

        override fun onTokenWillExpire(secondsRemaining: Long, tokenExpiresAt: Long) {
            // The token is read from the client when the event arrives, and is null if no client
            // exists.
            val token = callClient?.peekCurrentToken()
            mainHandler.post {
                eventHandler?.onTokenWillExpire(token, tokenExpiresAt)
            }
        }

        override fun onTokenExpired(tokenExpiresAt: Long) {
            val token = callClient?.peekCurrentToken()
            mainHandler.post {
                eventHandler?.onTokenExpired(token, tokenExpiresAt)
            }
        }
    }

    /**
     * 角色类型
     */
    object ClientRole {
        /** 主播 */
        const val BROADCASTER = 1
        /** 观众 */
        const val AUDIENCE = 2
    }

    /**
     * 连接状态变化原因
     */
    object ConnectionReason {
        /**
         * These values are passed as the reason argument of onConnectionStateChanged, chosen in
         * onStateChanged.
         */
        const val SIGNAL_CONNECTING = 0
        const val SIGNAL_CONNECTED = 1
        const val SIGNAL_RETRYING = 2
        const val SIGNAL_FAILED = 3
        const val ICE_RETRYING = 4
        const val ICE_FAILED = 5
        const val CLIENT_LEAVE = 6
        const val TOKEN_EXPIRED = 7
    }

    /**
     * Holds the arguments of a startScreenShare call deferred until local media is ready.
     */
    private data class ScreenShareRequest(
        val resultCode: Int,
        val data: Intent,
        val width: Int?,
        val height: Int?,
        val fps: Int?
    )
}
