package com.allerix.sellycloudsdk

import org.webrtc.VideoFrame

/**
 * 视频帧拦截器。
 */
fun interface VideoFrameInterceptor {

    /**
     * 处理视频帧。
     * @param frame 原始视频帧
     * @return 处理后的帧，可为 null
     */
    fun process(frame: VideoFrame): VideoFrame?
}
