package com.allerix.sellycloudsdk

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.projection.MediaProjection
import android.util.Log
import org.webrtc.CapturerObserver
import org.webrtc.EglBase
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame
import org.webrtc.VideoSource

// This file is an excerpt of the WhipClient class. It holds the capture-source handling: switching
// between the camera, bitmap and screen capturers, restoring the camera, and the frame interceptor
// and capture-format changes. Members it uses that are declared elsewhere in the class:
// private fun cameraEventsHandler(): CameraVideoCapturer.CameraEventsHandler
// private fun scheduleFirstFrameWatchdog(reason: String)
// private fun createVideoCapturer(eventsHandler: CameraVideoCapturer.CameraEventsHandler): VideoCapturer?
// private fun switchVideoCapturer(newCapturer: VideoCapturer): Boolean
// private fun applyVideoSenderState()
// private fun resolveFrameRotation(frameRotation: Int): Int
// private fun applyPreviewTransform()
// private fun updateOutputFormat(reason: String)
// private fun resolveOutputSize(width: Int, height: Int, orientation: StreamOrientation): Pair<Int, Int>
// private fun resolveCaptureDecision(userWidth: Int, userHeight: Int, targetFps: Int): CaptureDecision
// private fun updateCaptureFormatIfNeeded(targetWidth: Int, targetHeight: Int, targetFps: Int, reason: String)
// private fun createCapturerObserver(downstream: CapturerObserver): InterceptingCapturerObserver
// private data class CaptureDecision
// private data class CaptureState
class WhipClient(
    private val context: Context,
    private val streamConfig: StreamConfig
) {
    private var eglBase: EglBase? = null

    private var videoCapturer: VideoCapturer? = null

    private var videoSource: VideoSource? = null

    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    private var activeCapturerObserver: CapturerObserver? = null

    @Volatile
    private var captureVideoEnabled = false

    @Volatile
    private var sendVideoEnabled = false

    @Volatile
    private var isCaptureRunning = false

    @Volatile
    private var videoFrameInterceptor: VideoFrameInterceptor? = null
    private var streamOrientation = StreamOrientation.fromConfig(streamConfig.captureOrientation)

    @Volatile
    private var baseFrameRotation: Int? = null

    private var captureWidth = streamConfig.width
    private var captureHeight = streamConfig.height
    private var captureFps = streamConfig.fps

    // Bitmap capture support
    private var bitmapCapturer: BitmapVideoCapturer? = null

    // Screen capture support
    private var screenCapturer: VideoCapturer? = null

    private var savedCaptureStateWhileBitmap: CaptureState? = null
    private var previousCameraCapturer: VideoCapturer? = null
    private var savedInterceptorWhileBitmap: VideoFrameInterceptor? = null
    private var savedInterceptorWhileScreen: VideoFrameInterceptor? = null
    private var isScreenCapturerActive: Boolean = false
    private var cachedBeautyInterceptor: VideoFrameInterceptor? = null

    private fun buildFrameInterceptor(): VideoFrameInterceptor {
        return VideoFrameInterceptor { frame ->
            val original = frame
            var f = frame
            val targetRotation = resolveFrameRotation(f.rotation)
            if (targetRotation != f.rotation) {
                // The rotated frame shares the caller's buffer, so retain it once; releasing the
                // rotated frame then drops only this extra reference.
                f.retain()
                f = VideoFrame(f.buffer, targetRotation, f.timestampNs)
            }
            // Read the volatile field once so one frame uses a single interceptor even if it is
            // swapped on another thread.
            val ext = videoFrameInterceptor
            if (ext == null) {
                f
            } else {
                // If the interceptor throws or returns null, the frame (rotated if needed) passes
                // through unchanged.
                val out = try {
                    ext.process(f)
                } catch (t: Throwable) {
                    Log.w(TAG, "外部拦截器处理异常: ${t.message}")
                    null
                }
                when {
                    // Returning f hands the rotated frame and its extra reference on to the
                    // caller, so it is not released here.
                    out == null -> f
                    out === f -> out
                    else -> {
                        // Only the rotated copy is owned here; the original frame belongs to the caller
                        if (f !== original) {
                            try { f.release() } catch (_: Exception) {}
                        }
                        out
                    }
                }
            }
        }
    }

    /**
     * Clamps to at least 2 and rounds odd values down, e.g. 721 -> 720, 1 -> 2, 0 -> 2, -5 -> 2.
     */
    private fun evenSize(value: Int): Int {
        val v = value.coerceAtLeast(2)
        return if (v % 2 == 0) v else v - 1
    }

    fun setBitmapAsVideoSource(bitmap: Bitmap): Boolean {
        Log.d(TAG, "setBitmapAsVideoSource called, bitmap size: ${bitmap.width}x${bitmap.height}")
        Log.d(TAG, "Current capture resolution: ${captureWidth}x${captureHeight}")

        if (bitmap.isRecycled) {
            Log.e(TAG, "setBitmapAsVideoSource: bitmap is recycled")
            return false
        }

        // Check if videoSource exists
        if (videoSource == null) {
            Log.e(TAG, "setBitmapAsVideoSource: videoSource is null")
            return false
        }

        // Check if we already have a BitmapVideoCapturer running - just update the bitmap
        if (bitmapCapturer != null) {
            bitmapCapturer?.updateBitmap(bitmap)
            Log.d(TAG, "BitmapVideoCapturer updated with new bitmap")
            return true
        }

        // First time: create and switch to BitmapVideoCapturer gently (do not dispose EGL helper)
        try {
            val c = BitmapVideoCapturer(bitmap)
            // Set scale mode to FIT to preserve aspect ratio
            c.setScaleMode(BitmapVideoCapturer.Companion.ScaleMode.FIT)
            Log.d(TAG, "BitmapVideoCapturer created with FIT scale mode")

            // Stop previous camera capturer (do not dispose helper)
            if (videoCapturer != null && previousCameraCapturer == null) {
                previousCameraCapturer = videoCapturer
                try {
                    videoCapturer?.stopCapture()
                    Log.d(TAG, "Previous camera capturer stopped (gentle, not disposed)")
                } catch (e: Exception) {
                    Log.w(TAG, "Stop previous camera capturer fail: ${e.message}")
                }
            }

            // Temporarily disable beauty interceptor for bitmap source, restore later
            if (videoFrameInterceptor != null) {
                savedInterceptorWhileBitmap = videoFrameInterceptor
                videoFrameInterceptor = null
                Log.d(TAG, "Beauty interceptor disabled for bitmap source")
            }

            // Save current capture state if not saved yet
            if (savedCaptureStateWhileBitmap == null) {
                savedCaptureStateWhileBitmap = CaptureState(captureWidth, captureHeight, captureFps)
            }

            // Switch output format to the configured stream size for the current orientation
            val (targetWidth, targetHeight) = resolveOutputSize(
                streamConfig.width,
                streamConfig.height,
                streamOrientation
            )
            captureWidth = evenSize(targetWidth)
            captureHeight = evenSize(targetHeight)
            // A zero or negative current fps falls back to the configured fps.
            captureFps = if (captureFps > 0) captureFps else streamConfig.fps

            // Initialize and start the bitmap capturer with existing helper
            val source = videoSource!!
            surfaceTextureHelper?.let { helper ->
                val wrappedObserver = createCapturerObserver(source.capturerObserver)
                activeCapturerObserver = wrappedObserver
                c.initialize(helper, context, wrappedObserver)
                c.startCapture(captureWidth, captureHeight, captureFps)
                // Apply and start
                videoCapturer = c
                bitmapCapturer = c
                isCaptureRunning = true
                captureVideoEnabled = true
                sendVideoEnabled = true
                applyVideoSenderState()
                applyPreviewTransform()

                Log.i(TAG, "Successfully switched to BitmapVideoCapturer (gentle)")
                Log.d(TAG, "Bitmap will be scaled to fit ${captureWidth}x${captureHeight} with aspect ratio preserved")
                return true
            } ?: run {
                Log.w(TAG, "surfaceTextureHelper is null, cannot initialize bitmap capturer")
            }
            return false
        } catch (e: Exception) {
            Log.e(TAG, "Exception in setBitmapAsVideoSource", e)
            return false
        }
    }

    /**
     * Start screen capture using MediaProjection permission data from an Activity result.
     * On success, switches the capture pipeline to screen capturer. On failure returns false.
     */
    fun startScreenCapture(data: Intent, width: Int? = null, height: Int? = null, fps: Int? = null): Boolean {
        // Already active: returns true at once, and any width, height or fps overrides are
        // ignored.
        if (isScreenCapturerActive) return true
        val source = videoSource ?: run { Log.e(TAG, "startScreenCapture failed: videoSource is null (publish/preview not ready)"); return false }

        // Prepare target capture size/fps: allow overrides, otherwise keep the current values
        val targetW = width ?: captureWidth
        val targetH = height ?: captureHeight
        val targetFps = fps ?: captureFps
        // Capture fields change before the capturer is created and stay changed if creation fails.
        captureWidth = targetW
        captureHeight = targetH
        captureFps = targetFps

        // Ensure output format is updated as well
        updateOutputFormat("screenCapture")

        // Recreate surfaceTextureHelper (and eglBase if missing)
        try { surfaceTextureHelper?.dispose() } catch (_: Exception) {}; surfaceTextureHelper = null
        if (eglBase == null) eglBase = EglBase.create()
        if (surfaceTextureHelper == null) {
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase!!.eglBaseContext)
        }

        // Create screen capturer
        val capturer: VideoCapturer = try {
            // When the system or user ends the projection, onStop switches back to a camera
            // capturer through stopScreenCapture.
            object : MediaProjection.Callback() {
                override fun onStop() {
                    Log.w(TAG, "MediaProjection stopped by system/user")
                    stopScreenCapture()
                }
            }.let { projectionCallback ->
                ScreenCapturerAndroid(data, projectionCallback)
            }
        } catch (e: Exception) {
            Log.e(TAG, "startScreenCapture: create capturer failed: ${e.message}")
            return false
        }

        // Disable beauty interceptor during screen capture
        savedInterceptorWhileScreen = videoFrameInterceptor
        videoFrameInterceptor = null

        applyPreviewTransform()

        // Switch to screen capturer
        val ok = switchVideoCapturer(capturer)
        // On failure the beauty interceptor comes back and the unused screen capturer is disposed;
        // the pipeline stays on the previous capturer.
        if (ok) {
            screenCapturer = capturer
            // Mark the video source as screencast
            try { videoSource?.setIsScreencast(true) } catch (_: Exception) {}
            isScreenCapturerActive = true
            applyPreviewTransform()
        } else {
            // restore beauty if failed
            savedInterceptorWhileScreen?.let { videoFrameInterceptor = it }
            savedInterceptorWhileScreen = null
            // Cleanup capturer if failed
            try { capturer.dispose() } catch (_: Exception) {}
        }
        return ok
    }

    fun stopScreenCapture(): Boolean {
        // Already stopped: returns true with no change.
        if (!isScreenCapturerActive) return true
        // Prefer cached camera capturer; otherwise create a new one
        val fallback = previousCameraCapturer ?: createVideoCapturer(cameraEventsHandler())
        // Returns false with screen capture still active when no camera capturer can be made.
        if (fallback == null) {
            Log.e(TAG, "stopScreenCapture: no camera capturer to restore")
            return false
        }
        val ok = switchVideoCapturer(fallback)
        // The screen capturer is stopped and disposed only after the camera switch succeeded, so
        // the stream never loses a capturer.
        if (ok) {
            // Dispose screen capturer to free resources
            try { screenCapturer?.stopCapture() } catch (_: Exception) {}
            try { screenCapturer?.dispose() } catch (_: Exception) {}
            screenCapturer = null
            isScreenCapturerActive = false
            // Clear cached camera capturer
            previousCameraCapturer = null
            // Turn off screencast mode for camera
            try { videoSource?.setIsScreencast(false) } catch (_: Exception) {}
            // Restore beauty interceptor
            savedInterceptorWhileScreen?.let { videoFrameInterceptor = it }
            savedInterceptorWhileScreen = null
            // Re-apply the preview transform for the camera
            applyPreviewTransform()
            // Runs after the screen-saved interceptor is restored; a non-null
            // cachedBeautyInterceptor replaces it when no bitmap source is active.
            restoreBeautyIfPossible()
        }
        return ok
    }

    private fun restoreBeautyIfPossible() {
        // Re-applies the cached beauty interceptor when neither screen nor bitmap capture is active
        if (!isScreenCapturerActive && bitmapCapturer == null) {
            if (cachedBeautyInterceptor != null) {
                videoFrameInterceptor = cachedBeautyInterceptor
            }
        }
    }

    fun restoreCameraVideoSource() {
        // No-op unless a bitmap source is active.
        if (bitmapCapturer == null) return
        try {
            // Stop and dispose bitmap capturer
            try { bitmapCapturer?.stopCapture() } catch (_: Exception) {}
            try { bitmapCapturer?.dispose() } catch (_: Exception) {}
            bitmapCapturer = null
            Log.d(TAG, "Bitmap capturer stopped & disposed")

            // Prefer the previous camera capturer; otherwise create a new one
            val toRestore = previousCameraCapturer ?: createVideoCapturer(cameraEventsHandler())
            if (toRestore == null) {
                Log.e(TAG, "restoreCameraVideoSource: no camera capturer available")
                previousCameraCapturer = null
                return
            }

            // Restore capture state if saved
            savedCaptureStateWhileBitmap?.let { st ->
                captureWidth = st.width; captureHeight = st.height; captureFps = st.fps
                savedCaptureStateWhileBitmap = null
            }

            // From this point an early return leaves the bitmap capturer already disposed and no
            // capturer started.
            val source = videoSource ?: run {
                Log.e(TAG, "restoreCameraVideoSource: videoSource null"); return
            }
            val helper = surfaceTextureHelper ?: run {
                Log.e(TAG, "restoreCameraVideoSource: surfaceTextureHelper null"); return
            }
            // Reinitialize and start the restored capturer
            val wrappedObserver = createCapturerObserver(source.capturerObserver)
            activeCapturerObserver = wrappedObserver
            toRestore.initialize(helper, context, wrappedObserver)
            toRestore.startCapture(captureWidth, captureHeight, captureFps)
            videoCapturer = toRestore
            isCaptureRunning = true
            Log.d(TAG, "Camera capturer restored")
            scheduleFirstFrameWatchdog("restore_camera")

            // Reset rotation cache and apply preview transforms
            baseFrameRotation = null
            applyPreviewTransform()

            // Restore beauty interceptor if previously disabled
            savedInterceptorWhileBitmap?.let { f ->
                videoFrameInterceptor = f
                savedInterceptorWhileBitmap = null
                Log.d(TAG, "Beauty interceptor restored after camera source")
            }

            // Cleared only on success, so a later bitmap switch saves whichever camera is then
            // current.
            previousCameraCapturer = null
        } catch (e: Exception) {
            Log.e(TAG, "restoreCameraVideoSource failed", e)
        }
    }

    fun changeResolution(width: Int, height: Int) {
        // The requested fps is always streamConfig.fps, not the current captureFps.
        val decision = resolveCaptureDecision(width, height, streamConfig.fps)
        Log.d(TAG, "Capture decision(changeResolution/${decision.reason}): req=${width}x${height}@${streamConfig.fps} -> ${decision.width}x${decision.height}@${decision.fps}")
        // Capture format is updated before the output format, both tagged with the decision's
        // reason.
        updateCaptureFormatIfNeeded(decision.width, decision.height, decision.fps, "changeResolution/${decision.reason}")
        updateOutputFormat("changeResolution/${decision.reason}")
    }

    companion object {
        private const val TAG = "WhipClient"
    }
}
