package com.allerix.sellycloudsdk

import android.content.Context
import android.util.Log
import com.pedro.encoder.input.video.CameraHelper
import org.webrtc.CameraEnumerationAndroid.CaptureFormat
import org.webrtc.CameraEnumerator
import org.webrtc.CapturerObserver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import kotlin.math.abs

class WhipClient(private val context: Context) {

    private lateinit var streamConfig: StreamConfig

    // 本地预览
    private val localPreviewRenderer: SurfaceViewRenderer? = null // 主预览视图
    private val extraPreviewSinks: MutableSet<SurfaceViewRenderer> = mutableSetOf()

    // WebRTC
    private var videoCapturer: VideoCapturer? = null
    private var videoSource: VideoSource? = null

    // 镜像/方向配置
    private var isPreviewHFlip: Boolean = false
    private var isPreviewVFlip: Boolean = false
    private var isStreamHFlip: Boolean = false
    private var isStreamVFlip: Boolean = false
    private var streamOrientation: StreamOrientation = StreamOrientation.PORTRAIT
    private var streamRotation: Int = 0
    @Volatile private var baseFrameRotation: Int? = null
    private var captureWidth: Int = 0
    private var captureHeight: Int = 0
    private var captureFps: Int = 0
    private var outputWidth: Int = 0
    private var outputHeight: Int = 0
    private var outputFps: Int = 0

    // Bitmap 采集
    private var bitmapCapturer: BitmapVideoCapturer? = null

    // 屏播状态
    private var isScreenCapturerActive: Boolean = false

    // Camera infos for CameraEnumerationAndroid
    private var currentCameraName: String? = null
    private var cameraEnumerator: CameraEnumerator? = null

    /**
     * 设置推流端朝向。
     * - 竖屏时输出高大于等于宽，横屏时输出宽大于等于高；
     * - 本地预览同步刷新镜像。
     */
    fun setStreamOrientation(orientation: StreamOrientation) {
        // Same orientation returns before streamConfig is touched. Otherwise streamConfig must
        // already be initialized, or this throws.
        if (streamOrientation == orientation) return
        streamConfig.orientation = orientation
        this.streamOrientation = orientation
        // Cleared so the next frame re-records its rotation as the baseline.
        baseFrameRotation = null
        updateStreamRotationForOrientation()
        applyPreviewTransform()
        applyOutputFormatForOrientation()
    }

    fun setPreviewHorizontalFlip(enable: Boolean) { isPreviewHFlip = enable; applyPreviewTransform() }
    fun setPreviewVerticalFlip(enable: Boolean) { isPreviewVFlip = enable; applyPreviewTransform() }
    fun setStreamHorizontalFlip(enable: Boolean) { isStreamHFlip = enable; applyPreviewTransform() }
    fun setStreamVerticalFlip(enable: Boolean) { isStreamVFlip = enable; applyPreviewTransform() }

    // 当前不做额外的推流旋转补偿
    private fun updateStreamRotationForOrientation() {
        streamRotation = 0
    }

    private fun resolveFrameRotation(frameRotation: Int): Int {
        val current = frameRotation
        // 首帧或帧旋转变化时重新记录基准旋转
        if (baseFrameRotation != current) {
            baseFrameRotation = current
            updateStreamRotationForOrientation()
        }
        // After the check above, baseline always equals frameRotation. With streamRotation 0, a
        // frame at 270 resolves to 270.
        val baseline = baseFrameRotation ?: current
        return (baseline + streamRotation) % 360
    }

    private fun applyPreviewTransform() {
        val shouldMirror = when {
            // Screen and bitmap sources are never mirrored.
            isScreenCapturerActive || videoCapturer is ScreenCapturerAndroid || bitmapCapturer != null -> false
            else -> {
                val isFrontCamera = currentCameraName
                    ?.let { cameraEnumerator?.isFrontFacing(it) == true } ?: false
                // Front camera mirrors by default and the preview horizontal flip cancels it. Back
                // camera mirrors if either horizontal flip is set.
                val mirrorFlip = if (isFrontCamera) !isPreviewHFlip else isPreviewHFlip || isStreamHFlip
                mirrorFlip
            }
        }

        localPreviewRenderer?.apply {
            // Rotation and scale are reset so mirroring is the only view transform. Exceptions are
            // swallowed per renderer.
            post {
                try {
                    setMirror(shouldMirror)
                    setRotation(0f)
                    setScaleX(1f)
                    setScaleY(1f)
                } catch (e: Exception) {
                }
            }
        }
        // 同步到多渲染目标
        extraPreviewSinks.forEach { r ->
            r.post {
                try {
                    r.setMirror(shouldMirror)
                    r.setRotation(0f)
                    r.setScaleX(1f)
                    r.setScaleY(1f)
                } catch (e: Exception) {
                }
            }
        }
        // Vertical flips are only logged; no transform is applied.
        if (isPreviewVFlip || isStreamVFlip) {
            Log.w("WhipClient", "Vertical flip requested but not applied: implement frame-level transform if needed.")
        }
    }

    private fun applyOutputFormatForOrientation() {
        updateOutputFormat("orientation")
    }

    private fun updateOutputFormat(reason: String) {
        val (targetW, targetH) = resolveOutputSize(streamConfig.width, streamConfig.height, streamOrientation)
        outputWidth = evenSize(targetW)
        outputHeight = evenSize(targetH)
        // captureFps is 0 until a capture format is stored, so the config fps is used until then.
        outputFps = if (captureFps > 0) captureFps else streamConfig.fps
        videoSource?.adaptOutputFormat(outputWidth, outputHeight, outputFps)
        Log.d("WhipClient", "updateOutputFormat($reason): out=${outputWidth}x$outputHeight@$outputFps orient=$streamOrientation")
    }

    private fun resolveOutputSize(width: Int, height: Int, orientation: StreamOrientation): Pair<Int, Int> {
        // Zero or negative config sizes are clamped to 1.
        val w = width.coerceAtLeast(1)
        val h = height.coerceAtLeast(1)
        return if (orientation == StreamOrientation.PORTRAIT) {
            // Portrait puts the larger side as height, so 1280x720 becomes 720x1280. Landscape
            // keeps 1280x720.
            if (w >= h) h to w else w to h
        } else {
            if (w >= h) w to h else h to w
        }
    }

    private fun resolveCaptureDecision(userWidth: Int, userHeight: Int, targetFps: Int): CaptureDecision {
        val reqWidth = userWidth.coerceAtLeast(1)
        val reqHeight = userHeight.coerceAtLeast(1)
        val reqFps = targetFps.coerceAtLeast(1)

        val formats = resolveSupportedFormats()
        // With no format list, the clamped request is used as is.
        if (formats.isEmpty()) {
            return CaptureDecision(reqWidth, reqHeight, reqFps, "no_formats")
        }

        return selectCaptureDecision(reqWidth, reqHeight, reqFps, formats)
    }

    private fun resolveSupportedFormats(): List<CaptureFormat> {
        val enumerator = ensureCameraEnumerator() ?: return emptyList()
        // The current camera is preferred. Otherwise one is picked by the configured facing.
        val cameraName = currentCameraName ?: selectCameraNameForFormat(enumerator) ?: return emptyList()
        return enumerator.getSupportedFormats(cameraName)
    }

    private fun selectCaptureDecision(
        requestedWidth: Int,
        requestedHeight: Int,
        targetFps: Int,
        formats: List<CaptureFormat>
    ): CaptureDecision {
        // Sides are compared as long and short, so a landscape format can satisfy a portrait
        // request. For example, 720x1280 gives reqLong 1280 and reqShort 720, which 1280x720
        // covers.
        val reqLong = maxOf(requestedWidth, requestedHeight)
        val reqShort = minOf(requestedWidth, requestedHeight)

        // Tiers are tried in order: full_match, fps_downgrade, short_downgrade, closest_fallback.
        // The reason string names the tier used.
        val fullMatch = formats.filter {
            fmtLong(it) >= reqLong && fmtShort(it) >= reqShort && supportsFps(targetFps, it)
        }
        if (fullMatch.isNotEmpty()) {
            // Picks the smallest covering area. If 1920x1080 and 1280x720 both cover 1280x720,
            // then 1280x720 wins.
            val picked = fullMatch.minByOrNull { formatArea(it) } ?: fullMatch.first()
            return CaptureDecision(picked.width, picked.height, targetFps, "full_match")
        }

        val sizeMatch = formats.filter { fmtLong(it) >= reqLong && fmtShort(it) >= reqShort }
        if (sizeMatch.isNotEmpty()) {
            val picked = sizeMatch.minByOrNull { formatArea(it) } ?: sizeMatch.first()
            // FPS is capped at the format's max. A target of 60 with a max of 30 yields 30.
            val supportedFps = minOf(targetFps, formatMaxFps(targetFps, picked))
            return CaptureDecision(picked.width, picked.height, supportedFps, "fps_downgrade")
        }

        val longMatch = formats.filter { fmtLong(it) >= reqLong && supportsFps(targetFps, it) }
        if (longMatch.isNotEmpty()) {
            // Nearest long side wins, and area breaks ties. The short side may fall below the
            // request.
            val picked = longMatch.minWithOrNull(
                compareBy<CaptureFormat> { abs(fmtLong(it) - reqLong) }
                    .thenBy { formatArea(it) }
            ) ?: longMatch.first()
            return CaptureDecision(picked.width, picked.height, targetFps, "short_downgrade")
        }

        // Distance is the sum of both side gaps. For a 1280x720 request, 640x480 scores 640 + 240
        // = 880.
        val picked = formats.minWithOrNull(
            compareBy<CaptureFormat> { abs(fmtLong(it) - reqLong) + abs(fmtShort(it) - reqShort) }
                .thenBy { formatArea(it) }
        ) ?: formats.first()
        val supportedFps = minOf(targetFps, formatMaxFps(targetFps, picked))
        return CaptureDecision(picked.width, picked.height, supportedFps, "closest_fallback")
    }

    private fun selectCameraNameForFormat(enumerator: CameraEnumerator): String? {
        val facing = getConfig().facing
        val preferFront = facing == CameraHelper.Facing.FRONT
        val names = enumerator.deviceNames
        val preferred = names.firstOrNull { name ->
            if (preferFront) enumerator.isFrontFacing(name) else enumerator.isBackFacing(name)
        }
        // Falls back to the first device when none has the wanted facing. Returns null when there
        // are no devices.
        return preferred ?: names.firstOrNull()
    }

    private fun supportsFps(targetFps: Int, format: CaptureFormat): Boolean {
        // The range check is inclusive at both ends.
        return format.framerate.min <= targetFps && format.framerate.max >= targetFps
    }

    private fun formatMaxFps(targetFps: Int, format: CaptureFormat): Int {
        return format.framerate.max.coerceAtLeast(1)
    }

    private fun formatArea(format: CaptureFormat): Long {
        // Long keeps large widths times heights from overflowing Int.
        return fmtLong(format).toLong() * fmtShort(format).toLong()
    }

    private fun fmtLong(format: CaptureFormat): Int = maxOf(format.width, format.height)

    private fun fmtShort(format: CaptureFormat): Int = minOf(format.width, format.height)

    private fun updateCaptureFormatIfNeeded(targetWidth: Int, targetHeight: Int, targetFps: Int, reason: String) {
        // Unchanged values skip reconfiguring the capturer.
        if (captureWidth == targetWidth && captureHeight == targetHeight && captureFps == targetFps) {
            return
        }
        // Stored before the call, so they hold the new values even when the change throws and a
        // restart is scheduled.
        captureWidth = targetWidth
        captureHeight = targetHeight
        captureFps = targetFps
        try {
            videoCapturer?.changeCaptureFormat(captureWidth, captureHeight, captureFps)
        } catch (e: Exception) {
            Log.w("WhipClient", "changeCaptureFormat($reason) fallback via restart: ${e.message}")
            scheduleCameraRestart(reason)
        }
    }

    private fun createCapturerObserver(downstream: CapturerObserver): InterceptingCapturerObserver {
        return InterceptingCapturerObserver(downstream) { buildFrameInterceptor() }
    }

}
