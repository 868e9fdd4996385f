/*
 * Feeds a still Bitmap into a WebRTC video pipeline by drawing it at the requested size and
 * converting it to I420 on a dedicated thread. initialize stores the CapturerObserver,
 * startCapture launches the loop that scales, converts and hands each frame to that observer, and
 * stopCapture or dispose ends it. The bitmap, target size, frame rate and scale mode are plain
 * fields that other threads may replace while the loop runs. The loop reads the bitmap, size and
 * scale mode again on every frame.
 */
package com.allerix.sellycloudsdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.SystemClock
import android.util.Log
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import org.webrtc.CapturerObserver
import org.webrtc.JavaI420Buffer
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame

/**
 * 将静态 Bitmap 作为 WebRTC 的视频源发送
 * - 将 Bitmap 按目标分辨率与帧率循环转换为 I420 帧
 * - 通过 CapturerObserver 推送给 WebRTC 视频管线
 *
 * 注意：
 * - 该实现使用简单的 CPU 转码，分辨率较高或帧率较高时会占用较多 CPU
 */
class BitmapVideoCapturer(
    private var bitmap: Bitmap
) : VideoCapturer {
    
    companion object {
        private const val TAG = "BitmapVideoCapturer"
        
        /**
         * 缩放模式
         */
        enum class ScaleMode {
            /** 填充模式：填满目标区域，可能裁剪部分内容 */
            FILL,
            /** 适应模式：完整显示，可能留有黑边 */
            FIT,
            /** 拉伸模式：强制填满，可能变形 */
            STRETCH
        }
    }
    /**
     * Set by initialize; until then, and after dispose, every null-safe call on it does nothing.
     */
    private var observer: CapturerObserver? = null
    private var width: Int = 1280
    private var height: Int = 720
    /**
     * Once set by startCapture or changeCaptureFormat it is at least 1, so the 1000 / fps division
     * and the fps * 5 modulus never divide by zero.
     */
    private var fps: Int = 15
    /**
     * Guards the capture loop: startCapture flips it to true, stopCapture to false, and the loop
     * checks it before every frame.
     */
    private val running = AtomicBoolean(false)
    private var captureThread: Thread? = null
    private var scaleMode: ScaleMode = ScaleMode.FIT  // 默认使用适应模式
    /**
     * Shared by every draw in createScaledBitmap; the anti-alias flag smooths edges when the
     * bitmap is resized.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun initialize(
        surfaceTextureHelper: SurfaceTextureHelper?,
        context: Context?,
        observer: CapturerObserver
    ) {
        // Only the observer is kept; the surface texture helper and context go unused because
        // frames are built in CPU memory.
        this.observer = observer
        Log.d(TAG, "BitmapVideoCapturer initialized with bitmap size: ${bitmap.width}x${bitmap.height}")
    }

    override fun startCapture(width: Int, height: Int, framerate: Int) {
        Log.d(TAG, "startCapture: ${width}x${height}@${framerate}fps, bitmap: ${bitmap.width}x${bitmap.height}")
        this.width = width
        this.height = height
        this.fps = max(1, framerate)
        // A second start only updates the fields and returns. The running thread picks up the new
        // size on its next frame and keeps the interval it started with.
        if (running.getAndSet(true)) {
            Log.w(TAG, "startCapture: already running")
            return
        }
        // Reports a successful start before the first frame is produced.
        observer?.onCapturerStarted(true)
        captureThread = Thread {
            // Fixed for the life of this thread, e.g. 15 fps gives 1000 / 15 = 66 ms, so later fps
            // changes only alter the logging cadence below.
            val frameIntervalMs = (1000L / fps)
            Log.d(TAG, "Capture thread started, frame interval: ${frameIntervalMs}ms")
            var frameCount = 0
            while (running.get()) {
                val start = SystemClock.elapsedRealtime()
                try {
                    // 创建缩放后的 bitmap 用于当前帧
                    val source = bitmap
                    val scaledBitmap = createScaledBitmap(source, this.width, this.height, scaleMode)
                    val frame = bitmapToI420Frame(scaledBitmap)
                    observer?.onFrameCaptured(frame)
                    // Drops this loop's reference once the observer has been handed the frame; the
                    // observer must retain it if it needs it longer.
                    frame.release()  // 释放帧
                    // 如果创建了新的 bitmap，回收它
                    if (scaledBitmap != source) {
                        scaledBitmap.recycle()
                    }
                    // At 15 fps the log below fires every 75 frames, about once every five
                    // seconds.
                    frameCount++
                    if (frameCount % (fps * 5) == 0) {  // 每5秒记录一次
                        Log.d(TAG, "Captured $frameCount frames")
                    }
                } catch (e: Exception) {
                    // A failing frame is logged and skipped; the loop still sleeps and tries
                    // again.
                    Log.e(TAG, "Error capturing frame", e)
                }
                val elapsed = SystemClock.elapsedRealtime() - start
                // Sleeps only for the time left in the interval; if drawing and converting took
                // longer than frameIntervalMs, the next frame starts at once and the real rate
                // falls below fps.
                val sleep = frameIntervalMs - elapsed
                if (sleep > 0) {
                    try {
                        Thread.sleep(sleep)
                    } catch (_: InterruptedException) {
                        // An interrupt during the sleep ends the loop.
                        break
                    }
                }
            }
            Log.d(TAG, "Capture thread stopped, total frames: $frameCount")
        }.apply {
            name = "BitmapCapturerThread"
            start()
        }
    }

    override fun stopCapture() {
        Log.d(TAG, "stopCapture called")
        running.set(false)
        try {
            // Waits at most 1000 ms for the loop to see running is false; the thread reference is
            // then dropped and the observer notified either way.
            captureThread?.join(1000)
            Log.d(TAG, "Capture thread joined successfully")
        } catch (e: InterruptedException) {
            Log.w(TAG, "Interrupted while waiting for capture thread to stop", e)
        }
        captureThread = null
        observer?.onCapturerStopped()
    }

    /**
     * Only updates fields; a running loop uses the new size on its next frame but keeps the frame
     * interval it started with.
     */
    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {
        Log.d(TAG, "changeCaptureFormat: ${width}x${height}@${framerate}fps")
        this.width = width
        this.height = height
        this.fps = max(1, framerate)
    }

    override fun dispose() {
        Log.d(TAG, "dispose called")
        // Stops the loop and reports the stop before the observer is cleared.
        stopCapture()
        observer = null
    }

    override fun isScreencast(): Boolean = false

    // 供外部在推流过程中更换 Bitmap
    fun updateBitmap(newBitmap: Bitmap) {
        Log.d(TAG, "updateBitmap: new size ${newBitmap.width}x${newBitmap.height}")
        // Takes effect on the next frame the loop starts; the loop never recycles a bitmap passed
        // here.
        this.bitmap = newBitmap
    }
    
    /**
     * 设置缩放模式
     * @param mode 缩放模式
     */
    fun setScaleMode(mode: ScaleMode) {
        Log.d(TAG, "setScaleMode: $mode")
        scaleMode = mode
    }
    
    /**
     * 创建缩放后的 Bitmap
     */
    private fun createScaledBitmap(src: Bitmap, targetWidth: Int, targetHeight: Int, mode: ScaleMode): Bitmap {
        // Returning the same object when no resize is needed is how the capture loop decides
        // whether to recycle.
        if (src.width == targetWidth && src.height == targetHeight) {
            return src  // 尺寸已匹配，直接返回
        }
        
        // A fresh ARGB_8888 bitmap each call, owned by the caller.
        val dst = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(dst)
        
        // 清空为黑色背景
        canvas.drawColor(Color.BLACK)
        
        when (mode) {
            ScaleMode.STRETCH -> {
                // 拉伸模式：直接缩放到目标大小
                val dstRect = Rect(0, 0, targetWidth, targetHeight)
                canvas.drawBitmap(src, null, dstRect, paint)
            }
            
            ScaleMode.FILL -> {
                // 填充模式：保持纵横比，填满目标区域，裁剪超出部分
                val srcRatio = src.width.toFloat() / src.height
                val dstRatio = targetWidth.toFloat() / targetHeight
                
                // Scales by the axis needing the larger factor so both sides cover the target: a
                // 1000x1000 source into 1280x720 has ratio 1.0 < 1.78, so scale = 1280 / 1000 =
                // 1.28, giving 1280x1280 at offsetY (720 - 1280) / 2 = -280, and the canvas clips
                // 280 rows above and below.
                val scale = if (srcRatio > dstRatio) {
                    targetHeight.toFloat() / src.height
                } else {
                    targetWidth.toFloat() / src.width
                }
                
                val scaledWidth = (src.width * scale).toInt()
                val scaledHeight = (src.height * scale).toInt()
                val offsetX = (targetWidth - scaledWidth) / 2
                val offsetY = (targetHeight - scaledHeight) / 2
                val dstRect = Rect(offsetX, offsetY, offsetX + scaledWidth, offsetY + scaledHeight)
                canvas.drawBitmap(src, null, dstRect, paint)
            }
            
            ScaleMode.FIT -> {
                // 适应模式：保持纵横比，完整显示，可能留黑边
                val srcRatio = src.width.toFloat() / src.height
                val dstRatio = targetWidth.toFloat() / targetHeight
                
                // Scales by the tighter axis so the whole image fits: the same 1000x1000 source
                // into 1280x720 gets scale = 720 / 1000 = 0.72, giving 720x720 at offsetX (1280 -
                // 720) / 2 = 280, leaving black bars from the cleared canvas on both sides.
                val scale = if (srcRatio > dstRatio) {
                    targetWidth.toFloat() / src.width
                } else {
                    targetHeight.toFloat() / src.height
                }
                
                val scaledWidth = (src.width * scale).toInt()
                val scaledHeight = (src.height * scale).toInt()
                val offsetX = (targetWidth - scaledWidth) / 2
                val offsetY = (targetHeight - scaledHeight) / 2
                val dstRect = Rect(offsetX, offsetY, offsetX + scaledWidth, offsetY + scaledHeight)
                canvas.drawBitmap(src, null, dstRect, paint)
            }
        }
        
        return dst
    }

    /**
     * Converts one ARGB bitmap into a newly allocated I420 buffer and wraps it in a VideoFrame
     * with rotation 0 and a System.nanoTime timestamp; the caller must release the frame.
     */
    private fun bitmapToI420Frame(bmp: Bitmap): VideoFrame {
        val w = bmp.width
        val h = bmp.height
        Log.v(TAG, "Converting bitmap to I420 frame: ${w}x${h}")
        
        // 读取像素（ARGB）
        val argb = IntArray(w * h)
        // Row-major with stride w, so pixel (i, j) is argb[j * w + i], independent of the I420
        // strides.
        bmp.getPixels(argb, 0, w, 0, 0, w, h)

        // 分配 I420 缓冲区
        val i420Buffer = JavaI420Buffer.allocate(w, h)
        val dataY: ByteBuffer = i420Buffer.dataY
        val dataU: ByteBuffer = i420Buffer.dataU
        val dataV: ByteBuffer = i420Buffer.dataV
        val strideY = i420Buffer.strideY
        val strideU = i420Buffer.strideU
        val strideV = i420Buffer.strideV

        // 逐像素计算 YUV（简化的 BT.601 转换公式）
        var argbIndex = 0
        // Y 平面
        for (j in 0 until h) {
            for (i in 0 until w) {
                val c = argb[argbIndex++]
                val r = (c shr 16) and 0xFF
                val g = (c shr 8) and 0xFF
                val b = c and 0xFF

                // A white pixel gives (220 * 255 + 128) shr 8 = 219, plus 16 = 235, and black
                // gives 0 + 16 = 16, so Y stays within 16 to 235 before the clamp.
                val y = ((66 * r + 129 * g + 25 * b + 128) shr 8) + 16
                // Uses strideY rather than w because the buffer's rows may be padded.
                val yOffset = j * strideY + i
                dataY.put(yOffset, y.coerceIn(0, 255).toByte())
            }
        }

        // U/V 平面（2x2 下采样）
        for (j in 0 until h step 2) {
            // Each chroma sample averages the 2x2 block whose top-left is (i, j); on an odd last
            // row or column the missing neighbours are clamped to the edge, e.g. w = 3 and i = 2
            // makes i1 point back at i0.
            for (i in 0 until w step 2) {
                // 取 4 个像素求均值
                val i0 = j * w + i
                val i1 = j * w + (i + 1).coerceAtMost(w - 1)
                val i2 = (j + 1).coerceAtMost(h - 1) * w + i
                // When either neighbour is out of range the diagonal pixel falls back to the
                // top-left one.
                val i3 = if (j + 1 < h && i + 1 < w) (j + 1) * w + i + 1 else i0

                val c0 = argb[i0]
                val c1 = argb[i1]
                val c2 = argb[i2]
                val c3 = argb[i3]

                val r = ((((c0 shr 16) and 0xFF) + ((c1 shr 16) and 0xFF) + ((c2 shr 16) and 0xFF) + ((c3 shr 16) and 0xFF)) / 4)
                val g = ((((c0 shr 8) and 0xFF) + ((c1 shr 8) and 0xFF) + ((c2 shr 8) and 0xFF) + ((c3 shr 8) and 0xFF)) / 4)
                val b = (((c0 and 0xFF) + (c1 and 0xFF) + (c2 and 0xFF) + (c3 and 0xFF)) / 4)

                // Gray input (r = g = b) cancels out because the U weights and the V weights each
                // sum to 0, giving 0 + 128 = 128 for both.
                val u = ((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128
                val v = ((112 * r - 94 * g - 18 * b + 128) shr 8) + 128

                // Chroma planes are half size in each direction, so block (i, j) maps to (i / 2, j
                // / 2), each plane using its own stride.
                val uvIndexU = (j / 2) * strideU + (i / 2)
                val uvIndexV = (j / 2) * strideV + (i / 2)
                // 边界保护
                val uvJ = j / 2
                val uvI = i / 2
                val safeUHeight = (h + 1) / 2
                val safeUWidth = (w + 1) / 2
                if (uvJ < safeUHeight && uvI < safeUWidth) {
                    dataU.put(uvIndexU, u.coerceIn(0, 255).toByte())
                    dataV.put(uvIndexV, v.coerceIn(0, 255).toByte())
                }
            }
        }

        val tsNs = System.nanoTime()
        return VideoFrame(i420Buffer, 0, tsNs)
    }
}
