package com.allerix.sellycloudsdk

import android.content.Context
import android.util.Log
import com.allerix.sellycloudsdk.stats.RtcStatsCollector
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerationAndroid
import org.webrtc.CameraEnumerator
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Publisher that negotiates with a WHIP endpoint using WebRTC and reports its state.
 */
class WhipClient(
    private val context: Context,
    private val ioDispatcher: CoroutineDispatcher,
    private val eventDispatcher: Executor,
    private val sharedEglContext: EglBase.Context? = null,
) {

    private var peerConnection: PeerConnection? = null
    private var videoTrack: VideoTrack? = null

    private val extraPreviewSinks = mutableSetOf<SurfaceViewRenderer>()

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others in this scope.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + ioDispatcher)

    private var statsCollector: RtcStatsCollector? = null
    private var iceRestartJob: Job? = null

    // EGL context used to initialize preview renderers
    private var eglBase: EglBase? = null

    /**
     * Add an additional preview sink (e.g., local SurfaceViewRenderer)
     * Automatically initializes the renderer.
     */
    fun addPreviewSink(renderer: SurfaceViewRenderer) {
        try {
            // Initialize EGL context if not already done (needed for SurfaceViewRenderer)
            if (eglBase == null) {
                // The EGL context is created once, on the first sink, and reused for every later
                // renderer; when a shared context is given it is built on top of that one.
                eglBase = if (sharedEglContext != null) {
                    EglBase.create(sharedEglContext)
                } else {
                    EglBase.create()
                }
            }

            // SurfaceViewRenderer must be initialized after the EGL context is ready
            // and before adding the sink
            try {
                // A failure here is only logged, so a renderer that was already initialized still
                // gets configured and attached below.
                renderer.init(eglBase!!.eglBaseContext, null)
                Log.d(TAG, "Initialized SurfaceViewRenderer for preview sink")
            } catch (e: Exception) {
                // Already initialized or failed, continue anyway
                Log.d(TAG, "SurfaceViewRenderer already initialized or init failed: ${e.message}")
            }

            configurePreviewRenderer(renderer)

            // Adding the same renderer again reapplies configuration and transform, but never
            // attaches it to the track a second time.
            if (extraPreviewSinks.contains(renderer)) {
                applyPreviewTransform()
                return
            }
            // The renderer is recorded even when no video track exists yet.
            extraPreviewSinks.add(renderer)

            // If video track already exists, add sink immediately (dynamic binding)
            videoTrack?.let { track ->
                try {
                    track.addSink(renderer)
                    Log.d(TAG, "Added preview sink to video track")
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to add sink to video track: ${e.message}")
                }
            }

            applyPreviewTransform()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to add preview sink", e)
        }
    }

    /** Remove preview sink */
    fun removePreviewSink(renderer: SurfaceViewRenderer) {
        try {
            // Removing from the set first keeps it out of the set even if detaching from the track
            // throws.
            extraPreviewSinks.remove(renderer)
            videoTrack?.let { track ->
                try {
                    track.removeSink(renderer)
                } catch (_: Exception) {
                    // Ignore if sink was not added or already removed
                }
            }
        } catch (_: Exception) {
            // No-op: best-effort detach
        }
    }

    private fun configurePreviewRenderer(renderer: SurfaceViewRenderer) {
        try {
            renderer.setEnableHardwareScaler(true)
            renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        } catch (_: Exception) {
            // Ignore renderer configuration failures
        }
    }

    /**
     * Expose available camera formats, keyed by device name.
     */
    fun listCameraFormats(): Map<String, List<CameraEnumerationAndroid.CaptureFormat>> {
        val enumerator: CameraEnumerator = if (Camera2Enumerator.isSupported(context)) {
            Camera2Enumerator(context)
        } else {
            Camera1Enumerator(true)
        }
        return buildMap {
            enumerator.deviceNames.forEach { deviceId ->
                val formats = enumerator.getSupportedFormats(deviceId)!!
                // Formats are ascending by pixel count, then max fps, then min fps; 640x480
                // (307200) comes before 1280x720 (921600).
                put(
                    deviceId,
                    formats.sortedWith(
                        compareBy<CameraEnumerationAndroid.CaptureFormat> { it.width * it.height }
                            .thenBy { it.framerate.max }
                            .thenBy { it.framerate.min }
                    )
                )
            }
        }
    }

    /**
     * Start stats collection if not already running
     */
    private fun startStatsCollection() {
        // Repeated calls keep the first collector instead of starting a second one.
        if (statsCollector != null) return
        statsCollector = RtcStatsCollector(coroutineScope).apply {
            // The lambda reads peerConnection on each call, so the collector always sees the
            // current connection, including null.
            start({ peerConnection }, object : RtcStatsCollector.Listener {
                override fun onStats(report: RtcStatsCollector.RtcStatsSnapshot) {
                    // bitrate_kbps is the uplink total, e.g. 1200 video + 64 audio = 1264.
                    val extras = mapOf(
                        "protocol" to "whip",
                        "fps" to report.uplink.fps,
                        "rtt_ms" to report.rttMs,
                        "bitrate_kbps" to (report.uplink.videoBitrateKbps + report.uplink.audioBitrateKbps),
                        "video_bitrate_kbps" to report.uplink.videoBitrateKbps,
                        "audio_bitrate_kbps" to report.uplink.audioBitrateKbps,
                        "width" to report.uplink.width,
                        "height" to report.uplink.height,
                        "video_codec" to report.uplink.videoCodec,
                        "audio_codec" to report.uplink.audioCodec,
                    )
                    // Every stats snapshot is reported as a Publishing state with the "stats" tag.
                    dispatchState(LiveState.Publishing, "stats", extras)
                }
            })
        }
    }

    /**
     * Stop stats collection if running
     */
    private fun stopStatsCollection() {
        statsCollector?.stop()
        // Clearing the field lets startStatsCollection create a fresh collector later.
        statsCollector = null
    }

    private fun mapErrorToFriendlyMessage(e: Exception): String {
        // Lowercasing makes matching case-insensitive; a null message becomes empty and falls
        // through to the default.
        val msg = e.message?.lowercase().orEmpty()
        // Checks are substring matches and the first one wins, so a message containing both
        // "timeout" and "401" maps to the timeout text.
        return when {
            msg.contains("unknownhostexception") -> "无法解析服务器地址"
            msg.contains("sockettimeout") || msg.contains("timeout") -> "连接超时"
            msg.contains("connectexception") || msg.contains("failed to connect") -> "无法连接到服务器"
            msg.contains("401") || msg.contains("unauthorized") -> "鉴权失败，请检查推流密钥"
            msg.contains("403") || msg.contains("forbidden") -> "服务器拒绝访问"
            msg.contains("404") -> "WHIP端点不存在"
            msg.contains("ice") && msg.contains("fail") -> "ICE连接失败，请检查网络"
            else -> e.message ?: "未知错误"
        }
    }

    // 选择出的捕获参数
    private data class CaptureDecision(val width: Int, val height: Int, val fps: Int, val reason: String)

    private data class CaptureState(val width: Int, val height: Int, val fps: Int)

    companion object {
        private const val TAG = "WhipClient"
    }
}
