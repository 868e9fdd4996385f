/*
 * Sizes a SurfaceView to match a video's display aspect ratio. setVideoSize stores the frame size
 * and the sample aspect ratio, then requests a layout. onMeasure derives the display ratio, picks
 * FIT or FILL from that ratio and the device orientation, and scales the measure-spec bounds to
 * fit. In FILL mode the measured size can exceed the parent's bounds.
 */
package com.allerix.sellycloudsdk.widget

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.SurfaceView
import kotlin.math.roundToInt

/**
 * A SurfaceView that sizes itself to the display aspect ratio of the video
 * set through [setVideoSize].
 */
class AspectRatioSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SurfaceView(context, attrs, defStyleAttr) {

    /**
     * All four fields stay 0 until a positive size arrives; onMeasure treats a zero width or
     * height as no video.
     */
    private var videoWidth = 0
    private var videoHeight = 0
    /**
     * Sample aspect ratio as a fraction; either part at 0 or below means square pixels.
     */
    private var videoSarNum = 0
    private var videoSarDen = 0

    fun setVideoSize(width: Int, height: Int, sarNum: Int = 0, sarDen: Int = 0) {
        // Non-positive sizes are ignored, so the last valid size stays in effect.
        if (width <= 0 || height <= 0) return
        // Skipping unchanged values avoids a layout pass on every repeated callback.
        if (videoWidth == width && videoHeight == height && videoSarNum == sarNum && videoSarDen == sarDen) {
            return
        }
        videoWidth = width
        videoHeight = height
        videoSarNum = sarNum
        videoSarDen = sarDen
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wMode = MeasureSpec.getMode(widthMeasureSpec)
        val hMode = MeasureSpec.getMode(heightMeasureSpec)

        // No video info yet: fallback to default behavior (respect layout params / constraints).
        if (videoWidth <= 0 || videoHeight <= 0) {
            setMeasuredDimension(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec)
            )
            return
        }

        // Max bounds based on provided measure specs.
        val maxWidth = if (wMode == MeasureSpec.UNSPECIFIED) videoWidth else MeasureSpec.getSize(widthMeasureSpec)
        val maxHeight = if (hMode == MeasureSpec.UNSPECIFIED) videoHeight else MeasureSpec.getSize(heightMeasureSpec)
        if (maxWidth <= 0 || maxHeight <= 0) {
            setMeasuredDimension(maxWidth, maxHeight)
            return
        }

        // Compute the "target" display aspect ratio from video + SAR.
        val sar = when {
            videoSarNum > 0 && videoSarDen > 0 -> videoSarNum.toFloat() / videoSarDen.toFloat()
            else -> 1f
        }
        val videoAspect = (videoWidth.toFloat() / videoHeight.toFloat()) * sar
        val viewAspect = maxWidth.toFloat() / maxHeight.toFloat()

        val isVideoPortrait = videoAspect < 1f
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

        // Policy:
        // - Portrait video: FIT (letterbox/pillarbox)
        // - Landscape video: FILL in landscape (crop), FIT in portrait (keep full frame)
        val scaleMode = when {
            isVideoPortrait -> ScaleMode.FIT
            isLandscape -> ScaleMode.FILL
            else -> ScaleMode.FIT
        }

        val (outW, outH) = when (scaleMode) {
            ScaleMode.FIT -> {
                // For example, a 1920x1080 video in a portrait 1080x1920 view has 1.778 > 0.5625,
                // so the result is 1080 by round(1080/1.778) = 608.
                if (videoAspect > viewAspect) {
                    val w2 = maxWidth
                    val h2 = (w2 / videoAspect).roundToInt()
                    w2 to h2
                } else {
                    val h2 = maxHeight
                    val w2 = (h2 * videoAspect).roundToInt()
                    w2 to h2
                }
            }
            ScaleMode.FILL -> {
                // For example, the same video in a 2400x1080 landscape view has 1.778 < 2.222, so
                // the result is 2400 by 1350, taller than the bound.
                if (videoAspect > viewAspect) {
                    val h2 = maxHeight
                    val w2 = (h2 * videoAspect).roundToInt()
                    w2 to h2
                } else {
                    val w2 = maxWidth
                    val h2 = (w2 / videoAspect).roundToInt()
                    w2 to h2
                }
            }
        }

        setMeasuredDimension(outW, outH)
    }

    private enum class ScaleMode {
        FIT,
        FILL
    }
}
