/*
 * Bundles the settings for encoding outgoing video: resolution, frame rate, codec, bitrate range,
 * and policies for orientation, degradation and front-camera mirroring. Every field is a var with
 * a default, so a caller can pass only the values it needs and edit the rest afterwards. As a data
 * class, it also gets copy and value equality.
 */
package com.allerix.sellycloudsdk.interactive

/**
 * 视频编码器配置
 */
data class InteractiveVideoEncoderConfig(
    /** 编码分辨率宽 (px) */
    var width: Int = 640,
    /** 编码分辨率高 (px) */
    var height: Int = 360,
    /** 编码帧率 (fps) */
    var fps: Int = 15,
    /** 编码格式：H264 / VP8 */
    var codecType: VideoCodecType = VideoCodecType.H264,
    /** 码率模式：标准 / 低带宽优化 */
    var bitrateMode: BitrateMode = BitrateMode.STANDARD,
    /** 最小编码码率 (kbps) */
    var minBitrateKbps: Int = DEFAULT_MIN_BITRATE,
    /** 最大编码码率 (kbps) */
    var maxBitrateKbps: Int = DEFAULT_MAX_BITRATE,
    /** 视频旋转模式：自适应 / 固定横向 / 固定纵向 */
    var orientationMode: OrientationMode = OrientationMode.ADAPTIVE,
    /** 编码发送端降级偏好 */
    var degradationPreference: DegradationPreference = DegradationPreference.BALANCED,
    /** 前置摄像头发送端镜像策略 */
    var mirrorMode: MirrorMode = MirrorMode.AUTO,
) {
    enum class VideoCodecType {
        H264,
        VP8
    }

    enum class BitrateMode {
        /** 标准码率模式：优先画质 */
        STANDARD,
        /** 兼容码率模式：恶劣弱网下优先稳定 */
        COMPATIBLE
    }

    enum class OrientationMode {
        /** 自适应横竖屏 */
        ADAPTIVE,
        /** 固定横向 */
        FIXED_LANDSCAPE,
        /** 固定纵向 */
        FIXED_PORTRAIT
    }

    enum class DegradationPreference {
        MAINTAIN_QUALITY,
        MAINTAIN_FRAMERATE,
        MAINTAIN_RESOLUTION,
        BALANCED
    }

    enum class MirrorMode {
        /** 保持自动策略 */
        AUTO,
        /** 始终开启 */
        ENABLED,
        /** 始终关闭 */
        DISABLED
    }

    /**
     * Shared defaults in kbps, used by the constructor, so a config built without bitrate
     * arguments encodes between 100 and 400 kbps.
     */
    companion object {
        const val DEFAULT_MIN_BITRATE = 100
        const val DEFAULT_MAX_BITRATE = 400
    }
}
