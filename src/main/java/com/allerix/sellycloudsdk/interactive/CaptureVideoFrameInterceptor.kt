/*
 * Single-method callback that receives each captured WebRTC VideoFrame and returns a frame or
 * null.
 */
package com.allerix.sellycloudsdk.interactive

import org.webrtc.VideoFrame

fun interface CaptureVideoFrameInterceptor {
    fun onCaptureVideoFrame(frame: VideoFrame): VideoFrame?
}
