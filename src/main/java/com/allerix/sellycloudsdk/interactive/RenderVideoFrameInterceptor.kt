package com.allerix.sellycloudsdk.interactive

import org.webrtc.VideoFrame

/**
 * 渲染视频帧拦截器。
 *
 * 返回 `true` 表示已自行消费该帧并跳过内置渲染；
 * 返回 `false` 表示继续按原流程交给内置渲染。
 */
interface RenderVideoFrameInterceptor {
    /**
     * userId is nullable, so implementations must handle a null userId.
     */
    fun onRenderVideoFrame(frame: VideoFrame, userId: String?): Boolean
}
