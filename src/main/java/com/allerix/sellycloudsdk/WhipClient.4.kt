package com.allerix.sellycloudsdk

import android.content.Context
import android.util.Log
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource

class WhipClient(
    private val context: Context,
) {

    // WebRTC track objects
    private var videoCapturer: VideoCapturer? = null  // 使用 VideoCapturer 以支持不同类型的 capturer
    private var videoSource: VideoSource? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var activeCapturerObserver: CapturerObserver? = null

    @Volatile private var isCaptureRunning = false
    private var captureWidth: Int = ScreenCaptureService.DEFAULT_VIDEO_WIDTH
    private var captureHeight: Int = ScreenCaptureService.DEFAULT_VIDEO_HEIGHT
    private var captureFps: Int = ScreenCaptureService.DEFAULT_VIDEO_FPS

    // 保存旧的摄像头 capturer 引用（用于切换回来时复用）
    private var previousCameraCapturer: VideoCapturer? = null

    private var cameraEnumerator: CameraEnumerator? = null
    private var forceCamera1Fallback: Boolean = false

    private suspend fun restartCameraCapture(reason: String) {
        val capturer = videoCapturer as? CameraVideoCapturer ?: return
        // With the Camera1 fallback active, the in-place restart is skipped and the capturer is
        // always rebuilt.
        if (!forceCamera1Fallback) {
            try {
                capturer.stopCapture()
            } catch (_: Exception) {
                // ignore stop failure
            }
            try {
                capturer.startCapture(captureWidth, captureHeight, captureFps)
                Log.i("WhipClient", "Camera restarted after $reason")
                scheduleFirstFrameWatchdog("restart:$reason")
                // A successful in-place restart keeps the same capturer, so nothing below runs.
                return
            } catch (e: Exception) {
                Log.w("WhipClient", "Restart capture failed, will recreate: ${e.message}")
            }
        } else {
            Log.w("WhipClient", "Camera1 fallback active, recreate capturer for $reason")
        }
        // Source and helper are checked before dispose, so a capturer that cannot be rebuilt is
        // left undisposed.
        val source = videoSource ?: return
        // Reusing the intercepting observer keeps frames going through the same path as before the
        // restart.
        val observer = activeCapturerObserver ?: source.capturerObserver
        val helper = surfaceTextureHelper ?: return
        try {
            capturer.dispose()
        } catch (_: Exception) {
        }
        val newCapturer = createVideoCapturer(cameraEventsHandler()) ?: return
        videoCapturer = newCapturer
        try {
            newCapturer.initialize(helper, context, observer)
            newCapturer.startCapture(captureWidth, captureHeight, captureFps)
            Log.i("WhipClient", "Camera reinitialized after $reason")
            scheduleFirstFrameWatchdog("reinit:$reason")
        } catch (ex: Exception) {
            Log.e("WhipClient", "Failed to reinitialize camera after $reason: ${ex.message}")
        }
    }

    /**
     * A cached enumerator of the wrong kind for the current fallback state is dropped and rebuilt.
     */
    private fun ensureCameraEnumerator(): CameraEnumerator {
        // Repick enumerator with current fallback state
        val useCamera1 = shouldUseCamera1()
        // reset if mismatch type to be safe
        cameraEnumerator?.let { cur ->
            if (useCamera1 && cur !is Camera1Enumerator) cameraEnumerator = null
            else if (!useCamera1 && cur !is Camera2Enumerator) cameraEnumerator = null
        }
        if (cameraEnumerator == null) {
            cameraEnumerator = if (useCamera1) {
                Log.w("WhipClient", "Camera enumerator: Camera1 (fallback=$forceCamera1Fallback)")
                Camera1Enumerator(true)
            } else {
                Log.d("WhipClient", "Camera enumerator: Camera2")
                Camera2Enumerator(context)
            }
        }
        return cameraEnumerator!!
    }

    /**
     * 切换视频源（支持摄像头和屏幕捕获之间的切换）
     */
    private fun switchVideoCapturer(newCapturer: VideoCapturer): Boolean {
        Log.d("WhipClient", "switchVideoCapturer called, newCapturer type: ${newCapturer::class.simpleName}")
        val source = videoSource ?: run {
            Log.e("WhipClient", "switchVideoCapturer failed: videoSource is null")
            return false
        }
        try {
            // 如果新 capturer 是屏幕捕获且当前是摄像头，保存摄像头并避免 dispose
            val isSwitchingToScreen = newCapturer is ScreenCapturerAndroid
            val isCurrentCamera = videoCapturer != null && videoCapturer !is ScreenCapturerAndroid
            // A camera is kept alive, not disposed, when switching to screen capture, so it can be
            // reused later.
            val keepOldCamera = isSwitchingToScreen && isCurrentCamera
            // Only the first camera is saved, so a later camera-to-screen switch does not
            // overwrite it.
            if (keepOldCamera && previousCameraCapturer == null) {
                previousCameraCapturer = videoCapturer
            }
            
            // 停止旧的 capturer
            try {
                // Stop and dispose failures are logged and ignored so the switch can still go
                // ahead.
                videoCapturer?.stopCapture()
                Log.d("WhipClient", "Old capturer stopped")
            } catch (e: Exception) {
                Log.w("WhipClient", "Failed to stop old capturer: ${e.message}")
            }
            
            if (!keepOldCamera) {
                try {
                    videoCapturer?.dispose()
                    Log.d("WhipClient", "Old capturer disposed")
                } catch (e: Exception) {
                    Log.w("WhipClient", "Failed to dispose old capturer: ${e.message}")
                }
            }
            
            // 设置新 capturer
            videoCapturer = newCapturer
            Log.d("WhipClient", "New capturer assigned: ${newCapturer::class.simpleName}")
            
            // 初始化新 capturer
            surfaceTextureHelper?.let { helper ->
                Log.d("WhipClient", "Initializing new capturer with SurfaceTextureHelper")
                val observer = source.capturerObserver
                // The new capturer gets a wrapped observer, stored so a later camera restart can
                // reuse it.
                val interceptingObserver = createCapturerObserver(observer)
                activeCapturerObserver = interceptingObserver
                newCapturer.initialize(helper, context, interceptingObserver)
                Log.d("WhipClient", "New capturer initialized successfully")
            } ?: run {
                Log.w("WhipClient", "surfaceTextureHelper is null, cannot initialize capturer")
            }
            
            // 启动新 capturer（使用当前保存的分辨率和帧率）
            Log.d("WhipClient", "Starting capture with: width=$captureWidth, height=$captureHeight, fps=$captureFps")
            // Uses the last saved size and rate, so the new source keeps the previous capture
            // settings.
            newCapturer.startCapture(captureWidth, captureHeight, captureFps)
            // Volatile so reads on other threads see the new state.
            isCaptureRunning = true
            Log.d("WhipClient", "New capturer started successfully")
            scheduleFirstFrameWatchdog("switch_capturer")
            restoreBeautyIfPossible()
            
            // Returns false on any exception, but videoCapturer may already point at the new
            // capturer by then.
            return true
        } catch (e: Exception) {
            Log.e("WhipClient", "switchVideoCapturer failed with exception: ${e.message}", e)
            e.printStackTrace()
            return false
        }
    }

    /**
     * Only payload types on the m=video line are rewritten or stripped. If there is no video
     * section, no format list or no H264 payload, the SDP comes back unchanged apart from
     * ensureCrlf.
     */
    internal fun preferH264BaselineOnly(sdp: String): String {
        val lines = sdp.split("\r\n").toMutableList()
        val videoMIdx = lines.indexOfFirst { it.startsWith("m=video") }
        if (videoMIdx == -1) return ensureCrlf(sdp)
        val mediaParts = lines[videoMIdx].split(" ")
        if (mediaParts.size <= 3) return ensureCrlf(sdp)
        // The m=video fields are media, port and protocol, then the payload list. For "m=video 9
        // UDP/TLS/RTP/SAVPF 96 97 102", pts is [96, 97, 102].
        val pts = mediaParts.drop(3)
        val h264Pts = pts.filter { pt ->
            val rtpmap = lines.firstOrNull { it.startsWith("a=rtpmap:$pt") }
            rtpmap?.contains("H264", ignoreCase = true) == true
        }
        if (h264Pts.isEmpty()) return ensureCrlf(sdp)

        // rewrite m=video to keep H264 payloads only
        val newMediaLine = (mediaParts.take(3) + h264Pts).joinToString(" ")
        lines[videoMIdx] = newMediaLine

        // enforce baseline fmtp for H264 payloads
        val profileLevelId = "42e01f"
        h264Pts.forEach { pt ->
            val fmtpIdx = lines.indexOfFirst { it.startsWith("a=fmtp:$pt") }
            val params = upsertH264Fmtp(
                existing = lines.getOrNull(fmtpIdx)?.substringAfter("a=fmtp:$pt ")?.trim(),
                profileLevelId = profileLevelId,
            )
            val value = "a=fmtp:$pt $params"
            // A missing fmtp is placed right after its rtpmap line, or appended at the end if that
            // rtpmap is also missing.
            if (fmtpIdx != -1) {
                lines[fmtpIdx] = value
            } else {
                val rtpmapIdx = lines.indexOfFirst { it.startsWith("a=rtpmap:$pt") }
                if (rtpmapIdx != -1) {
                    lines.add(rtpmapIdx + 1, value)
                } else {
                    lines.add(value)
                }
            }
        }

        // strip rtpmap/fmtp/rtcp-fb entries of video payloads that are not in the H264 set
        val videoPayloadSet = pts.toSet()
        fun shouldRemove(line: String): Boolean {
            return when {
                line.startsWith("a=rtpmap:") -> {
                    val pt = line.substringAfter("a=rtpmap:").substringBefore(" ")
                    videoPayloadSet.contains(pt) && pt !in h264Pts
                }
                line.startsWith("a=fmtp:") -> {
                    val pt = line.substringAfter("a=fmtp:").substringBefore(" ")
                    videoPayloadSet.contains(pt) && pt !in h264Pts
                }
                line.startsWith("a=rtcp-fb:") -> {
                    val pt = line.substringAfter("a=rtcp-fb:").substringBefore(" ")
                    videoPayloadSet.contains(pt) && pt !in h264Pts
                }
                else -> false
            }
        }
        // Walking backwards keeps the remaining indices valid while lines are removed.
        lines.indices.reversed().forEach { idx ->
            if (shouldRemove(lines[idx])) lines.removeAt(idx)
        }

        return ensureCrlf(lines.joinToString("\r\n"))
    }

}
