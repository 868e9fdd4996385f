package com.allerix.sellycloudsdk

/**
 * Video bitrate is in bps but its bounds are in kbps: the default 2_500_000 bps equals 2500 kbps,
 * inside 1500..4000. All fields are var, so equals and hashCode change after mutation.
 */
data class StreamConfig(
    // 分辨率及帧率
    var width: Int = 720,                  // 推流宽度
    var height: Int = 1280,                  // 推流高度
    var fps: Int = 30,                      // 帧率
    var iFrameInterval: Int = 1,            // I帧间隔（秒）

    // 码率设置
    var videoBitrate: Int = 2_500_000,      // 视频码率（bps）
    var audioBitrate: Int = 128_000,        // 音频码率（bps）
    var enableAdaptiveBitrate: Boolean = true, // 启用自适应码率

    // 重连设置
    var maxRetryCount: Int = 5,             // 最大重连次数
    var retryDelayMs: Long = 5000L,          // 重连间隔（ms）

    // 方向及摄像头
    var orientation: StreamOrientation = StreamOrientation.PORTRAIT, // 横竖屏
    var facing: String = "back",             // 摄像头方向

    // 协议及推流URL
    var protocol: Protocol? = null, // 协议
    var host: String = "rtc.example",      // 协议ip
    var appName: String = "",               // 推流域名
    var streamName: String = "",            // 推流码
    var streamKey: String = "",             // 鉴权码
    var publishUrl: String = "",            // 推流完整 URL（覆盖生成逻辑）
    var isAudioOnly: Boolean = false,        // 纯音频推流

    // 比特率控制 (单位: kbps)
    var minVideoBitrateKbps: Int = 1500,      // 最小视频比特率
    var maxVideoBitrateKbps: Int = 4000,     // 最大视频比特率
    // 加密
    var xorKeyHex: String = ""
)
