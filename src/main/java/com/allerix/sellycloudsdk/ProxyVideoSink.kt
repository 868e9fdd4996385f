package com.allerix.sellycloudsdk

import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * VideoSink wrapper that allows updating the target renderer at runtime.
 */
internal class ProxyVideoSink : VideoSink {

    private var target: VideoSink? = null

    /**
     * setTarget and onFrame share one lock. Once setTarget returns, the old target receives no
     * further frames.
     */
    fun setTarget(target: VideoSink?) {
        synchronized(this) {
            this.target = target
        }
    }

    override fun onFrame(frame: VideoFrame?) {
        synchronized(this) {
            // The target renders under the lock, so setTarget waits for any frame in progress.
            // With no target, frames are dropped.
            target?.onFrame(frame)
        }
    }
}
