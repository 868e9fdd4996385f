package com.allerix.sellycloudsdk

import com.pedro.encoder.input.video.CameraHelper

/**
 * WHIP 推流配置
 *
 * 包含连接、视频编码、音频处理、重试等参数
 *
 * @property streamConfig 推流配置
 * @property verboseSdpLog 是否输出详细 SDP 日志
 * @property enableAudioEchoCancellation 音频回声消除
 * @property enableAudioNoiseSuppression 音频噪声抑制
 * @property enableAudioAutoGainControl 音频自动增益
 * @property enableAudioHighPassFilter 音频高通滤波
 * @property preferCamera1 是否优先使用 Camera1
 */
data class WhipConfig(
    val streamConfig: StreamConfig,
    val verboseSdpLog: Boolean = true,
    val enableAudioEchoCancellation: Boolean = true,
    val enableAudioNoiseSuppression: Boolean = true,
    val enableAudioAutoGainControl: Boolean = true,
    val enableAudioHighPassFilter: Boolean = true,
    val preferCamera1: Boolean = false
) {
    /** 最小推流码率（kbps），对应 [StreamConfig.minVideoBitrateKbps] */
    val minBitrateKbps: Int
        get() = streamConfig.minVideoBitrateKbps

    /** 最大推流码率（kbps），对应 [StreamConfig.maxVideoBitrateKbps] */
    val maxBitrateKbps: Int
        get() = streamConfig.maxVideoBitrateKbps

    /** 视频宽度 */
    val width: Int
        get() = streamConfig.width

    /** 视频高度 */
    val height: Int
        get() = streamConfig.height

    /** 视频帧率 */
    val fps: Int
        get() = streamConfig.fps

    /** GOP */
    val iFrameInterval: Int
        get() = streamConfig.iFrameInterval

    /** 摄像头 */
    val facing: CameraHelper.Facing
        get() = if (streamConfig.facing == "front") {
            // The match is exact and case-sensitive, so only "front" picks the front camera.
            CameraHelper.Facing.FRONT
        } else {
            // Any other value, such as "Front" or "back", selects the back camera.
            CameraHelper.Facing.BACK
        }

    /** 最大重试次数 */
    val maxRetry: Int
        get() = streamConfig.maxRetryCount

    /** 重试间隔（毫秒） */
    val retryDelayMs: Long
        get() = streamConfig.retryDelayMs

    /**
     * These getters read streamConfig on every access and cache nothing. Being body properties,
     * they are left out of the data class's equals, hashCode and copy.
     */
    val host: String
        get() = streamConfig.host

    val appName: String
        get() = streamConfig.appName

    val streamName: String
        get() = streamConfig.streamName

    val streamKey: String
        get() = streamConfig.streamKey

    val isAudioOnly: Boolean
        get() = streamConfig.isAudioOnly
}
