package com.allerix.sellycloudsdk

import android.util.Log
import com.pedro.encoder.input.video.CameraHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.HardwareVideoEncoderFactory
import org.webrtc.PeerConnection
import org.webrtc.RtpParameters
import org.webrtc.RtpSender
import org.webrtc.SimulcastVideoEncoderFactory
import org.webrtc.SoftwareVideoEncoderFactory
import org.webrtc.VideoCapturer
import org.webrtc.VideoEncoderFactory

class WhipClient {

    private val tag = "WhipClient"

    // 发布配置（支持用一次性 URL 覆盖）
    @Volatile
    private var overridePublishUrl: String? = null

    internal val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // WebRTC components
    private var peerConnection: PeerConnection? = null
    @Volatile
    internal var isPublishing = false
    @Volatile
    internal var userInitiatedStop = false
    private var currentCameraName: String? = null
    private var iceRestartJob: Job? = null

    private val iceRetryIntervalMs: Long = LiveRuntimeConfig.iceRetryIntervalMs
    private var idleTimeoutMs: Long = 0L
    private var enableSimulcastForTest: Boolean = false

    @Suppress("unused")
    fun publishWithUrl(url: String) {
        overridePublishUrl = url
        publish()
    }

    private fun createVideoEncoderFactory(eglCtx: EglBase.Context): VideoEncoderFactory {
        // 默认行为；测试开关开启后尝试 Simulcast 编码器工厂
        if (!enableSimulcastForTest) {
            return DefaultVideoEncoderFactory(eglCtx, /* enableIntelVp8Encoder = */ false, /* enableH264HighProfile = */ true)
        }
        return try {
            val primary = HardwareVideoEncoderFactory(eglCtx, false, true)
            val fallback = SoftwareVideoEncoderFactory()
            val simulcast = SimulcastVideoEncoderFactory(primary, fallback)
            simulcast
        } catch (t: Throwable) {
            Log.w(tag, "Simulcast encoder factory init failed, fallback to default: ${t.message}")
            DefaultVideoEncoderFactory(eglCtx, false, true)
        }
    }

    private fun configureSingleEncoding(sender: RtpSender, cfg: WhipConfig) {
        val params = sender.parameters
        val encs = params.encodings
        Log.d(tag, "Video sender encodings count: ${encs?.size ?: 0}")
        if (encs.isNullOrEmpty()) {
            Log.w(tag, "No encodings available; skip bitrate/fps config")
            return
        }
    val minBps = cfg.minBitrateKbps.takeIf { it > 0 }?.let { it * 1000 }
    val maxBps = cfg.maxBitrateKbps.takeIf { it > 0 }?.let { it * 1000 }
    val maxFps = cfg.fps.takeIf { it > 0 }
        encs.forEach { enc ->
            Log.d(tag, "Before config - encoding: maxFramerate=${enc.maxFramerate}, maxBitrate=${enc.maxBitrateBps}, minBitrate=${enc.minBitrateBps}")
            maxFps?.let { enc.maxFramerate = it }
            minBps?.let { enc.minBitrateBps = it }
            maxBps?.let { enc.maxBitrateBps = it }
            Log.d(tag, "After config - encoding: maxFramerate=${enc.maxFramerate}, maxBitrate=${enc.maxBitrateBps}, minBitrate=${enc.minBitrateBps}")
        }
        val result = sender.setParameters(params)
        Log.d(tag, "Video sender setParameters result: $result")
    }

    private fun applySimulcastSenderParameters(
        sender: RtpSender?,
        targetEncodings: List<RtpParameters.Encoding>
    ) {
        val s = sender ?: return
        try {
            val params = s.parameters
            val existing = params.encodings ?: return
            Log.d(tag, "applySimulcastSenderParameters existing enc size=${existing.size}")
            existing.forEachIndexed { index, enc ->
                val tpl = targetEncodings.getOrNull(index)
                if (tpl != null) {
                    enc.scaleResolutionDownBy = tpl.scaleResolutionDownBy
                    enc.maxBitrateBps = tpl.maxBitrateBps
                    enc.minBitrateBps = tpl.minBitrateBps
                    enc.maxFramerate = tpl.maxFramerate
                } else if (enc.scaleResolutionDownBy == null) {
                    enc.scaleResolutionDownBy = when (index) {
                        0 -> 1.0
                        1 -> 2.0
                        else -> 4.0
                    }
                }
                enc.scalabilityMode = tpl?.scalabilityMode ?: "L1T1"
            }
            val ok = s.setParameters(params)
            Log.d(tag, "applySimulcastSenderParameters result: $ok")
        } catch (e: Exception) {
            Log.w(tag, "applySimulcastSenderParameters failed", e)
        }
    }

    // 构造两层 Simulcast：h(1/3 分辨率, 约 1/3 码率), f(全分辨率, 全码率)
    private fun buildSimulcastEncodings(cfg: WhipConfig): List<RtpParameters.Encoding> {
        if (cfg.isAudioOnly) return emptyList()
        val baseMaxBps = cfg.maxBitrateKbps.takeIf { it > 0 }?.let { it * 1000 }
        val baseMinBps = cfg.minBitrateKbps.takeIf { it > 0 }?.let { it * 1000 }
    val fps = cfg.fps.takeIf { it > 0 }

        fun layer(rid: String, scale: Double, bitrateScale: Double): RtpParameters.Encoding {
            return RtpParameters.Encoding(rid, true, scale).apply {
                fps?.let { maxFramerate = it }
                baseMaxBps?.let { maxBitrateBps = (it * bitrateScale).toInt() }
                baseMinBps?.let { minBitrateBps = (it * bitrateScale).toInt() }
            }
        }
        return listOf(
            layer("h", 3.0, 0.33), // ~ W/3
            layer("f", 1.0, 1.0)
        )
    }

    internal fun startIceRestartLoop() {
        if (userInitiatedStop || !isPublishing) {
            return
        }
        if (iceRestartJob != null) {
            return
        }
        val deadline = if (idleTimeoutMs > 0) System.currentTimeMillis() + idleTimeoutMs else 0L
        iceRestartJob = coroutineScope.launch(Dispatchers.IO) {
            var reconnectingNotified = false
            while (isActive && isPublishing && !userInitiatedStop) {
                val now = System.currentTimeMillis()
                if (deadline > 0 && now > deadline) {
                    dispatchState(LiveState.Failed, "ice restart timeout", mapOf("protocol" to "whip"))
                    stop()
                    return@launch
                }
                try {
                    peerConnection?.restartIce()
                } catch (e: Exception) {
                    Log.w(tag, "restartIce failed: ${e.message}")
                }
                if (!reconnectingNotified) {
                    dispatchState(LiveState.Reconnecting, "ice restarting", mapOf("protocol" to "whip"))
                    reconnectingNotified = true
                }
                delay(iceRetryIntervalMs)
            }
        }.also { job ->
            job.invokeOnCompletion { throwable ->
                if (throwable != null) {
                    Log.w(tag, "ICE restart job completed with error: ${throwable.message}")
                }
                iceRestartJob = null
            }
        }
    }

    internal fun cancelIceRestartLoop() {
        iceRestartJob?.cancel()
        iceRestartJob = null
    }

    @Suppress("SameParameterValue")
    private fun buildFinalWhipUrl(): String {
        val (appBase, appExtra) = splitAppNameAndExtraQuery(config.appName)
        val finalApp = appBase
        val appendQuery = appExtra
        val token = config.streamKey.takeIf { it.isNotBlank() }
        val vhostParam = config.host.takeIf { it.isNotBlank() }

        // 先尝试解析代理地址
        val proxyAddr = LiveRuntimeConfig.proxyAddress
        if (proxyAddr.isNotBlank()) {
            try {
                val resolvedIp = ProxyAddressResolver.resolveRealIp(proxyAddr, ProxyAddressResolver.StreamMode.RTC)
                if (!resolvedIp.isNullOrEmpty()) {
                    return buildWhipUrlWithHost(resolvedIp, finalApp, appendQuery, token, vhostParam)
                }
            } catch (e: Exception) {
                Log.w(tag, "代理解析失败: ${e.message}")
            }
        }

        // 使用原始地址
        val hostOnly = config.host.takeIf { it.isNotBlank() } ?: return ""
        return buildWhipUrlWithHost(hostOnly, finalApp, appendQuery, token, vhostParam)
    }

    private fun buildWhipUrlWithHost(
        host: String,
        appName: String,
        appendQuery: String,
        token: String?,
        vhostParam: String?
    ): String {
        val base = "http://" + host + "/index/api/whip" +
                "?app=" + appName +
                "&stream=" + config.streamName
        val withAppendQuery = if (appendQuery.isNotBlank()) "$base&$appendQuery" else base
        if (token.isNullOrBlank()) return withAppendQuery
        val params = buildMap {
            put("token", token)
            vhostParam?.let { put("vhost", it) }
        }
        return UrlParamAppender.appendParams(withAppendQuery, params)
    }

    private fun splitAppNameAndExtraQuery(appName: String): Pair<String, String> {
        val idx = appName.indexOf('&')
        if (idx <= 0) return appName to ""
        val app = appName.substring(0, idx)
        val extra = appName.substring(idx + 1)
        val isAuthExtra = extra.contains("token=") || extra.contains("vhost=")
        return if (isAuthExtra) app to extra else appName to ""
    }

    private fun createVideoCapturer(eventsHandler: CameraVideoCapturer.CameraEventsHandler): VideoCapturer? {
        return try {
            val facing = config.facing
            val enumerator = ensureCameraEnumerator() ?: return null
            val deviceNames = enumerator.deviceNames

            // 根据配置选择摄像头，创建失败时尝试下一个同朝向的设备
            for (deviceName in deviceNames) {
                if (enumerator.isBackFacing(deviceName) && facing == CameraHelper.Facing.BACK) {
                    val capturer = enumerator.createCapturer(deviceName, eventsHandler)
                    if (capturer != null) {
                        currentCameraName = deviceName
                        updateStreamRotationForOrientation()
                        Log.d(tag, "Selected back-facing camera: ${enumerator.getSupportedFormats(currentCameraName)}")
                        return capturer
                    }
                }
            }

            for (deviceName in deviceNames) {
                if (enumerator.isFrontFacing(deviceName) && facing == CameraHelper.Facing.FRONT) {
                    val capturer = enumerator.createCapturer(deviceName, eventsHandler)
                    if (capturer != null) {
                        currentCameraName = deviceName
                        updateStreamRotationForOrientation()
                        Log.d(tag, "Selected front-facing camera: ${enumerator.getSupportedFormats(currentCameraName)}")
                        return capturer
                    }
                }
            }

            Log.e(tag, "No camera capturer could be created")
            null

        } catch (e: Exception) {
            Log.e(tag, "Error creating video capturer", e)
            null
        }
    }
}
