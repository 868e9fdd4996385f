package com.allerix.sellycloudsdk

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.webrtc.CameraVideoCapturer

class WhipClient(
    context: Context,
    streamUrl: String,
    streamConfig: StreamConfig
) {
    companion object {
        private const val TAG = "WhipClient"
    }

    /**
     * SupervisorJob keeps one failed switch from cancelling the scope and later launches.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val streamConfig: StreamConfig = streamConfig
    private var streamOrientation: StreamOrientation = StreamOrientation.PORTRAIT
    private var currentCameraName: String? = null
    @Volatile private var baseFrameRotation: Int? = null

    /**
     * Switch between front and back cameras at runtime.
     *
     * The resulting facing (front/back) is stored in the stream config.
     */
    fun switchCamera(callback: CameraVideoCapturer.CameraSwitchHandler? = null) {
        // Camera work runs on IO, while every callback outcome is posted to Main.
        coroutineScope.launch(Dispatchers.IO) {
            try {
                val enumerator = ensureCameraEnumerator()
                if (enumerator == null) {
                    withContext(Dispatchers.Main) { callback?.onCameraSwitchError("Camera enumerator is not available") }
                    return@launch
                }

                // Read once into a local so the null check and the later comparison see the same
                // name even if another switch changes the field meanwhile.
                val currentName = currentCameraName
                if (currentName == null) {
                    withContext(Dispatchers.Main) { callback?.onCameraSwitchError("No active camera") }
                    return@launch
                }

                Log.d(TAG, "Available cameras: ${enumerator.deviceNames.joinToString(", ")}; current: $currentName")

                // A camera that is not front-facing is treated as back, so the search then looks
                // for a front camera.
                val currentlyFront = enumerator.isFrontFacing(currentName)
                val targetName = enumerator.deviceNames.firstOrNull { name ->
                    if (currentlyFront) enumerator.isBackFacing(name) else enumerator.isFrontFacing(name)
                }

                if (targetName == null) {
                    withContext(Dispatchers.Main) { callback?.onCameraSwitchError("No camera with the opposite facing found") }
                    return@launch
                }

                // Reports success with the current facing and creates no capturer, so nothing
                // needs disposing.
                if (targetName == currentName) {
                    withContext(Dispatchers.Main) { callback?.onCameraSwitchDone(currentlyFront) }
                    return@launch
                }

                val newCapturer = enumerator.createCapturer(targetName, null)
                if (newCapturer == null) {
                    withContext(Dispatchers.Main) { callback?.onCameraSwitchError("Failed to create capturer for $targetName") }
                    return@launch
                }

                val switched = switchVideoCapturer(newCapturer)
                if (switched) {
                    // Updated only after a successful switch, so a failed attempt leaves the
                    // previous camera recorded as active.
                    currentCameraName = targetName
                    val nowFront = enumerator.isFrontFacing(targetName)
                    streamConfig.setFacing(if (nowFront) "front" else "back")
                    // Update stream rotation for the new camera and reset the cached frame rotation
                    updateStreamRotationForOrientation()
                    baseFrameRotation = null
                    applyPreviewTransform()
                    withContext(Dispatchers.Main) { callback?.onCameraSwitchDone(nowFront) }
                } else {
                    // dispose new capturer on failure to avoid leaks
                    try { newCapturer.dispose() } catch (_: Exception) {}
                    withContext(Dispatchers.Main) { callback?.onCameraSwitchError("Failed to switch video capturer") }
                }
            } catch (t: Exception) {
                Log.e(TAG, "switchCamera failed with exception", t)
                // Falls back to a fixed text when the exception carries no message.
                withContext(Dispatchers.Main) { callback?.onCameraSwitchError(t.message ?: "switchCamera failed") }
            }
        }
    }

    /**
     * 切换推流编码方向（竖屏/横屏）。
     */
    fun switchOrientation() {
        // Any value other than PORTRAIT becomes PORTRAIT, so repeated calls alternate.
        val newOrientation = if (streamOrientation == StreamOrientation.PORTRAIT) {
            StreamOrientation.LANDSCAPE
        } else {
            StreamOrientation.PORTRAIT
        }
        setStreamOrientation(newOrientation)
    }

}
