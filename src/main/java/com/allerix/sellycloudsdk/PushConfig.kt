/*
 * Derives encoder and push settings from a wrapped StreamConfig through getters that read it on
 * every access, so nothing is copied or cached. Most values pass straight through; the video
 * bitrate is scaled from kbps to bps.
 */
package com.allerix.sellycloudsdk

import com.pedro.encoder.input.video.CameraHelper

/**
 * 推流配置
 *
 * 用于配置推流的编码参数和推流地址。
 */
data class PushConfig(
    val streamConfig: StreamConfig
) {
    /** 视频码率 (bps) */
    val videoBitrate: Int
        get() = streamConfig.maxVideoBitrateKbps * 1000

    /** 音频码率 */
    val audioBitrate: Int
        get() = streamConfig.audioBitrate

    /** 视频宽度 (像素) */
    val width: Int
        get() = streamConfig.width

    /** 视频高度 (像素) */
    val height: Int
        get() = streamConfig.height

    /** 帧率 (fps) */
    val fps: Int
        get() = streamConfig.fps

    /** 关键帧间隔 */
    val iFrameInterval: Int
        get() = streamConfig.iFrameInterval

    /** 摄像头朝向 */
    val facing: CameraHelper.Facing
        get() = if (streamConfig.facing == "front") {
            // Only the exact string "front" selects the front camera; any other value, such as
            // "FRONT" or an empty string, falls through to BACK.
            CameraHelper.Facing.FRONT
        } else {
            CameraHelper.Facing.BACK
        }

    /** 最大重试次数 */
    val maxRetry: Int
        get() = streamConfig.maxRetryCount

    /** 重试延迟 (毫秒) */
    val retryDelayMs: Long
        get() = streamConfig.retryDelayMs

    // region 便利访问（委托给 StreamConfig）

    /** 直播域名 */
    val host: String get() = streamConfig.host

    /** 应用标识 */
    val appName: String get() = streamConfig.appName

    /** 流名称 */
    val streamName: String get() = streamConfig.streamName

    /** 流 Key */
    val streamKey: String get() = streamConfig.streamKey

    /** 是否仅推流音频 */
    val isAudioOnly: Boolean get() = streamConfig.isAudioOnly

    // endregion

}
