package com.allerix.sellycloudsdk

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.CameraEnumerator
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpSender
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class WhipClient {
    
    companion object {
        private const val TAG = "WhipClient"
    }

    // 核心WebRTC组件
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var eglBase: EglBase? = null
    private val localPreviewRenderer: SurfaceViewRenderer? = null
    
    // 媒体组件
    private var videoCapturer: VideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null
    private var videoTrack: VideoTrack? = null
    private var audioTrack: AudioTrack? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var videoSender: RtpSender? = null
    private var audioSender: RtpSender? = null
    
    // 状态管理
    private var currentCameraName: String? = null
    private var cameraEnumerator: CameraEnumerator? = null
    @Volatile private var isPreviewing = false
    private val previewStarting = AtomicBoolean(false)
    @Volatile internal var isPublishing = false
    @Volatile internal var userInitiatedStop = false
    @Volatile private var captureVideoEnabled = false
    @Volatile private var sendVideoEnabled = false
    @Volatile private var sendAudioEnabled = false
    @Volatile private var isCaptureRunning = false
    private val extraPreviewSinks = mutableSetOf<SurfaceViewRenderer>()
    
    // 配置状态
    private var idleTimeoutMs: Long = 0L
    @Volatile private var lastWhipUrl: String = ""
    
    /**
     * Opus 优先：
     * 将 audio m-line 的 payload 顺序重排，把 Opus 的编解码 ID 移至最前。
     */
    internal fun preferOpusPriority(sdp: String): String {
        // Splits on CRLF only, so an SDP using bare LF line endings is seen as one line and comes
        // back unchanged apart from the trailing CRLF.
        val lines = sdp.split("\r\n").toMutableList()
        val mAudioIndex = lines.indexOfFirst { it.startsWith("m=audio") }
        if (mAudioIndex == -1) return ensureCrlf(sdp)

        // 找到 rtpmap 中的 opus 编解码 ID
        val payloadToCodec = mutableMapOf<String, String>()
        // Collects rtpmap lines from every media section, not just audio, so payload types are
        // matched by number alone.
        for (line in lines) {
            if (line.startsWith("a=rtpmap:")) {
                val parts = line.substringAfter("a=rtpmap:").split(" ")
                if (parts.size >= 2) {
                    val pt = parts[0].trim()
                    val codec = parts[1].substringBefore("/").trim()
                    payloadToCodec[pt] = codec
                }
            }
        }
        val opusPayloads = payloadToCodec.filterValues { it.equals("opus", ignoreCase = true) }.keys.toMutableSet()
        // Every early return still goes through ensureCrlf, so the result always ends in CRLF.
        if (opusPayloads.isEmpty()) return ensureCrlf(sdp)

        // 解析当前 m-line 行：m=audio <port> RTP/SAVPF <pt list>
        val mParts = lines[mAudioIndex].split(" ")
        // 可能没有足够字段时直接返回
        if (mParts.size <= 3) return ensureCrlf(sdp)

        val header = mParts.take(3)
        val payloads = mParts.drop(3)

        // 重排，把 opus payloads 放前面
        val reordered = mutableListOf<String>()
        // Opus payloads move to the front and keep their relative order; the contains checks also
        // drop repeated payload numbers. Example: "m=audio 9 UDP/TLS/RTP/SAVPF 103 111 9" with 111
        // as opus becomes "... 111 103 9".
        for (pt in payloads) {
            if (opusPayloads.contains(pt) && !reordered.contains(pt)) reordered.add(pt)
        }
        for (pt in payloads) {
            if (!reordered.contains(pt)) reordered.add(pt)
        }
        lines[mAudioIndex] = (header + reordered).joinToString(" ")
        return ensureCrlf(lines.joinToString("\r\n"))
    }

    /**
     * 合并现有 H264 fmtp 参数，并强制写入 profile-level-id、packetization-mode 与 level-asymmetry-allowed。
     */
    private fun upsertH264Fmtp(existing: String?, profileLevelId: String): String {
        // 现有 params 解析
        val map = mutableMapOf<String, String>()
        // With null input, the result holds only the three forced keys.
        if (existing != null) {
            for (token in existing.split(";")) {
                val kv = token.trim()
                if (kv.isEmpty()) continue
                val idx = kv.indexOf("=")
                if (idx > 0) {
                    val k = kv.substring(0, idx).trim()
                    val v = kv.substring(idx + 1).trim()
                    // A repeated key keeps its first position, but the later value wins.
                    map[k] = v
                } else {
                    // A bare flag is kept, but the join writes it back as "flag=".
                    map[kv] = ""
                }
            }
        }
        // The map keeps insertion order, so existing keys stay in place and new ones are appended.
        // Example: "packetization-mode=0;foo" with "42e01f" gives
        // "packetization-mode=1;foo=;profile-level-id=42e01f;level-asymmetry-allowed=1".
        map["profile-level-id"] = profileLevelId
        map["packetization-mode"] = "1"
        map["level-asymmetry-allowed"] = "1"
        return map.entries.joinToString(";") { "${it.key}=${it.value}" }
    }

    /**
     * Appends at most one CRLF and does not normalise other line endings.
     */
    internal fun ensureCrlf(sdp: String): String = if (sdp.endsWith("\r\n")) sdp else sdp + "\r\n"

    internal fun logNegotiatedCodec() {
        // Only logs, so any failure is caught and never reaches the caller.
        try {
            val localDesc = peerConnection?.localDescription
            val remoteDesc = peerConnection?.remoteDescription
            
            localDesc?.let { desc ->
                val localVideoCodec = extractVideoCodecFromSdp(desc.description)
                Log.d(TAG, "Local video codec: $localVideoCodec")
            }
            
            remoteDesc?.let { desc ->
                val remoteVideoCodec = extractVideoCodecFromSdp(desc.description)
                Log.d(TAG, "Remote video codec: $remoteVideoCodec")
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error logging negotiated codec", e)
        }
    }
    
    private fun extractVideoCodecFromSdp(sdp: String): String {
        val lines = sdp.split("\r\n")
        val videoLine = lines.find { it.startsWith("m=video") }
        
        if (videoLine != null) {
            val parts = videoLine.split(" ")
            if (parts.size > 3) {
                val mediaFormats = parts.drop(3)
                // The first listed payload is the preferred one, so its rtpmap name is reported as
                // the codec.
                val firstPayloadType = mediaFormats[0]
                
                // Find the rtpmap for this payload type
                val rtpmapLine = lines.find { it.startsWith("a=rtpmap:$firstPayloadType") }
                return rtpmapLine?.substringAfter(" ")?.substringBefore("/") ?: "Unknown"
            }
        }
        return "Unknown"
    }
    
    internal fun sendSdp(whipUrl: String, sdp: SessionDescription?): String {
        // A null offer returns "" without touching isPublishing.
        if (sdp == null) return ""
        var response = ""
        try {
            Log.d(TAG, "Sending SDP to: $whipUrl")
            val url = URL(whipUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/sdp")
            connection.doOutput = true
            connection.connectTimeout = 10000 // 10秒连接超时
            connection.readTimeout = 10000    // 10秒读取超时
            
            val outputStream = connection.outputStream
            outputStream.write(sdp.description.toByteArray())
            outputStream.flush()
            
            val responseCode = connection.responseCode
            // Only 200 and 201 are read; any other status, or an exception, returns "" and clears
            // isPublishing.
            if (responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                response = reader.readText()
                reader.close()
                Log.d(TAG, "SDP response length: ${response.length}")
            } else {
                Log.e(TAG, "HTTP error: $responseCode ${connection.responseMessage}")
                isPublishing = false
            }
        } catch (e: Exception) {
            isPublishing = false
            Log.e(TAG, "Error sending SDP", e)
        }
        return response
    }
    
    
    /**
     * 停止推流但保持预览
     */
    fun stopPublishingKeepPreview() {
        Log.d(TAG, "Stopping publishing but keeping preview")
        // Set before teardown so that later state handling can tell this stop came from the user.
        userInitiatedStop = true
        isPublishing = false
        lastWhipUrl = ""
        cancelIceRestartLoop()
        stopStatsCollection()
        
        try {
            // 释放音频相关资源
            audioTrack?.dispose()
            audioTrack = null
            audioSource?.dispose()
            audioSource = null

            // Only audio and the peer connection are released; the capturer, video track and
            // renderers stay alive for preview.
            peerConnection?.close()
            peerConnection = null
            
            // 注意：保持视频轨道和预览状态
            Log.d(TAG, "Publishing stopped, preview maintained")
            // Not reached if a dispose or close throws, because the catch only logs.
            dispatchState(LiveState.Stopped, "推流已停止", mapOf("protocol" to "whip"))
        } catch (e: Exception) {
            Log.e(TAG, "Error during stopPublishingKeepPreview", e)
        }
    }

    /**
     * 完整停止推流和预览
     */
    fun stop() {
        Log.d(TAG, "Stopping WHIP client")
        userInitiatedStop = true
        isPublishing = false
        lastWhipUrl = ""
        cancelIceRestartLoop()
        stopStatsCollection()
        // cleanup cancels the ICE restart loop and stats again, so calling it directly is also
        // enough.
        cleanup()
    }
    
    private fun cleanup() {
        cancelIceRestartLoop()
        stopStatsCollection()
        // One outer try covers every step, so an exception skips all remaining releases and the
        // state reset.
        try {
            // 停止捕获和相关资源
            try { videoCapturer?.stopCapture() } catch (_: Exception) {}
            videoCapturer?.dispose()
            videoCapturer = null

            // 解除视频轨道与本地预览渲染器的关联
            if (videoTrack != null) {
                try {
                    localPreviewRenderer?.let { videoTrack?.removeSink(it) }
                } catch (_: Exception) {}
            }
            // The track is disposed before the source that feeds it.
            videoTrack?.dispose()
            videoTrack = null

            videoSource?.dispose()
            videoSource = null

            // 处理音频资源
            audioTrack?.dispose()
            audioTrack = null

            audioSource?.dispose()
            audioSource = null

            // 处理其他资源
            surfaceTextureHelper?.dispose()
            surfaceTextureHelper = null

            // Peer connection is closed before its factory is disposed; the EGL context is
            // released last, after everything that may use it.
            peerConnection?.close()
            peerConnection = null

            peerConnectionFactory?.dispose()
            peerConnectionFactory = null

            eglBase?.release()
            eglBase = null

            // 彻底清理所有资源
            try {
                videoTrack?.let { track ->
                    extraPreviewSinks.forEach { sink ->
                        try { track.removeSink(sink) } catch (_: Exception) {}
                    }
                }
            } catch (_: Exception) {}
            extraPreviewSinks.clear()
            // 重置所有状态
            currentCameraName = null
            cameraEnumerator = null
            isPreviewing = false
            previewStarting.set(false)
            isCaptureRunning = false
            videoSender = null
            audioSender = null
            captureVideoEnabled = true
            sendVideoEnabled = true
            sendAudioEnabled = true
            idleTimeoutMs = 0L

            Log.d(TAG, "WhipClient cleanup completed")
        } catch (e: Exception) {
            Log.e(TAG, "Error during cleanup", e)
        }
    }
}
