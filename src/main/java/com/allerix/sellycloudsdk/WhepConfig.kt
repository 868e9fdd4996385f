/*
 * Immutable settings for one WHEP playback session: HTTP timeouts and retries, SDP and general
 * logging, audio processing, proxy video sink, stream and app names, and jitter buffer target.
 */
package com.allerix.sellycloudsdk

data class WhepConfig(
    val connectTimeoutMs: Int = 8000,
    val readTimeoutMs: Int = 8000,
    val retryCount: Int = 2,
    val retryDelayMs: Long = 600,
    val verboseSdpLog: Boolean = true,
    val enableAudioProcessing: Boolean = true,   // 打开 AEC/NS/AGC
    val enableProxyVideoSink: Boolean = true,     // 包装 onFrame/I420
    val appName: String = "live",
    val streamName: String = "test110",
    val jitterBufferTargetMs: Int? = null,
    val logEnabled: Boolean = true,

    // === 调试/实验 ===
    val forceExactUrl: Boolean = false
)
