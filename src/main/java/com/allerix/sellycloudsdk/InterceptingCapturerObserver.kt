package com.allerix.sellycloudsdk

import android.util.Log
import org.webrtc.CapturerObserver
import org.webrtc.VideoFrame

/**
 * Capturer observer that runs captured frames through an external [VideoFrameInterceptor]
 * before forwarding them to the downstream observer. The interceptor may return a transformed
 * frame. If it returns null or throws, the original frame is forwarded instead.
 */
class InterceptingCapturerObserver(
    private val downstream: CapturerObserver,
    private val interceptorProvider: () -> VideoFrameInterceptor?
) : CapturerObserver {

    override fun onCapturerStarted(success: Boolean) {
        downstream.onCapturerStarted(success)
    }

    override fun onCapturerStopped() {
        downstream.onCapturerStopped()
    }

    override fun onFrameCaptured(frame: VideoFrame) {
        // A provider that throws counts as no interceptor, so the frame still goes downstream
        // untouched.
        val interceptor = runCatching { interceptorProvider() }.getOrNull()
        if (interceptor == null) {
            downstream.onFrameCaptured(frame)
            return
        }
        try {
            val processed = interceptor.process(frame)
            // Returning the input frame is treated like returning null, and it is never released
            // here because this class does not own it.
            if (processed == null || processed === frame) {
                downstream.onFrameCaptured(frame)
            } else {
                // A new frame is released once downstream returns; downstream must retain it to
                // keep it longer.
                downstream.onFrameCaptured(processed)
                // 若拦截器返回了新的帧，由此处负责释放
                processed.release()
            }
        } catch (throwable: Throwable) {
            Log.w("InterceptObserver", "process frame failed: ${throwable.message}")
            downstream.onFrameCaptured(frame)
        }
    }
}
