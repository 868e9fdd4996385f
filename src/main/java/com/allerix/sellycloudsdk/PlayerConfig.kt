/*
 * Holds IjkMediaPlayer tuning values in an immutable data class and pushes them into a player
 * through applyTo, which turns each boolean into 1L or 0L and calls setOption under the player or
 * format category. Latency chasing values are clamped before they are sent. The XOR key goes
 * through normalizeXorHexKeyOrNull, so a malformed key is dropped with a warning instead of
 * reaching the native layer. Two companion factories return presets for low-latency RTMP viewing
 * and for on-demand playback, and callers can adjust either with copy before calling applyTo.
 */
package com.allerix.sellycloudsdk

import android.util.Log
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * 播放器配置参数（基于 IjkMediaPlayer）
 */
data class PlayerConfig(
    // 解码相关
    val mediaCodec: Boolean = true,                    // 硬解总开关
    val opensles: Boolean = false,
    val overlayFormat: Int = IjkMediaPlayer.SDL_FCC_RV32,
    
    // 渲染相关
    val framedrop: Boolean = true,
    val startOnPrepared: Boolean = true,
    val looping: Boolean = false,
    val maxFps: Int = 30,
    
    // 缓冲相关
    val maxBufferSize: Int = 15 * 1024 * 1024,        // 默认 15MB
    val flushPackets: Boolean = true,
    val packetBuffering: Boolean = false,              // 默认关闭
    val probeSize: Long = 100 * 1024,                  // 默认 100KB
    val analyzeDuration: Long = 1000L,                 // 默认 1000
    
    // 网络相关
    val reconnect: Int = 1,
    
    // 追帧相关
    val enableLatencyChasing: Boolean = true,
    val latencyChasingOptions: LatencyChasingOptions = LatencyChasingOptions(),
    
    // 重连相关
    val enableReconnect: Boolean = true,
    val maxRetryCount: Int = 3,
    val retryDelayMs: Long = 3000L,
    
    // XOR 密钥（十六进制字符串），为空时不配置
    val xorKeyHex: String = ""
) {
    /**
     * 应用配置到 IjkMediaPlayer
     */
    fun applyTo(player: IjkMediaPlayer) {
        // 解码参数
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", if (mediaCodec) 1L else 0L)
        // HEVC hardware decoding follows the same mediaCodec flag, so switching hardware decoding
        // off disables both.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-hevc", if (mediaCodec) 1L else 0L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 1L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 1L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", if (opensles) 1L else 0L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", overlayFormat.toLong())
        
        // 渲染参数
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", if (framedrop) 1L else 0L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", if (startOnPrepared) 1L else 0L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-fps", maxFps.toLong())
        
        // 缓冲参数
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "max_buffer_size", maxBufferSize.toLong())
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", if (flushPackets) 1L else 0L)
        
        // 网络参数
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", reconnect.toLong())
        // This timeout is fixed here and cannot be changed through any constructor field.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rw_timeout", 15000000L)
        
        // 延迟优化参数
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", analyzeDuration)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", probeSize)
        
        // 预缓冲开关与同步方式
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", if (packetBuffering) 1L else 0L)
        // Uses the String overload of setOption, unlike the numeric flags above.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "sync", "ext")

        // ========== 追帧机制 ==========
        // 计算安全参数（确保安全差值）
        val safeThreshold = latencyChasingOptions.chasingThresholdMs.coerceAtLeast(500L)
        // A target below the safe threshold passes as is, as in the RTMP preset (2000 < 3000).
        // Otherwise it becomes threshold minus 200: threshold 400 and target 600 give a safe
        // threshold of 500 and a target of 300. The target can therefore never reach or exceed the
        // threshold.
        val safeTarget = if (latencyChasingOptions.chasingTargetMs < safeThreshold) {
            latencyChasingOptions.chasingTargetMs
        } else {
            (safeThreshold - 200L).coerceAtLeast(100L)  // 补救策略：保持至少 200ms 安全差值
        }
        
        // When chasing is off, only chasing-enabled and soundtouch are written, and the threshold,
        // target, drop and interval options are left unset by this method.
        if (enableLatencyChasing) {
            // 开启追帧机制
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "chasing-enabled", 1L)
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "chasing-threshold-ms", safeThreshold)
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "chasing-target-ms", safeTarget)
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "chasing-drop-frames", if (latencyChasingOptions.chasingDropFrames) 1L else 0L)
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "chasing-check-interval-ms", latencyChasingOptions.chasingCheckIntervalMs)
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", if (latencyChasingOptions.chasingSoundtouch) 1L else 0L)
        } else {
            // 禁用追帧机制
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "chasing-enabled", 0L)
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", 0L)
        }

        // 调用方未配置或格式非法时跳过
        val hex = normalizeXorHexKeyOrNull(xorKeyHex)
        if (hex != null) {
            player.setOption(
                IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                "selly_xor_key",
                hex
            )
        } else if (xorKeyHex.isNotBlank()) {
            Log.w(TAG, "xorKeyHex 格式非法，已跳过 selly_xor_key 配置")
        }
    }
    
    /**
     * 非空时须为连续 hex（每 2 字符一字节）。
     * 去掉可选的 `0x`/`0X` 前缀。不符合时返回 null，不向原生层传入任何值。
     */
    private fun normalizeXorHexKeyOrNull(raw: String): String? {
        // Surrounding whitespace is ignored, so " 0xAB12 " is normalized to "AB12".
        val key = raw.trim()
        if (key.isEmpty()) return null
        val stripped = if (key.startsWith("0x", ignoreCase = true)) key.substring(2) else key
        // Rejects input that is only a prefix ("0x") or has odd length ("ABC"), because every byte
        // needs exactly two hex digits.
        if (stripped.isEmpty() || stripped.length % 2 != 0) return null
        // Catches non-hex characters that pass the length check, such as "zz".
        if (!stripped.matches(HEX_KEY_REGEX)) return null
        // Returns the key without its prefix, keeping the original letter case.
        return stripped
    }
    
    companion object {
        private const val TAG = "PlayerConfig"

        /**
         * Anchored to the whole string and requires at least one hex digit.
         */
        private val HEX_KEY_REGEX = Regex("^[0-9a-fA-F]+$")

        /**
         * RTMP 直播优化配置
         * 适用于观众端拉流场景，追求最低延迟
         */
        fun forRtmpLive(): PlayerConfig {
            // Low-latency preset with a 20MB buffer, pre-buffering off, and a 5000 ms retry delay
            // instead of the default 3000. Its chasing values of 3000 and 2000 pass through the
            // clamping in applyTo unchanged.
            return PlayerConfig(
                mediaCodec = true,
                opensles = false,
                framedrop = true,
                startOnPrepared = true,
                
                // 视频渲染：适中的FPS
                maxFps = 30,
                
                // 缓冲优化：适中的缓冲大小
                maxBufferSize = 20 * 1024 *  1024,
                flushPackets = true,
                packetBuffering = false,  // 直播流关闭预缓冲，优先低延迟
                
                // 网络优化：启用重连
                reconnect = 1,
                
                // 追帧配置
                enableLatencyChasing = true,
                latencyChasingOptions = LatencyChasingOptions(
                    chasingThresholdMs = 3000L,
                    chasingTargetMs = 2000L,
                    chasingDropFrames = true,
                    chasingCheckIntervalMs = 1000L,
                    chasingSoundtouch = true
                ),
                
                // RTMP 专用：启用重连
                enableReconnect = true,
                maxRetryCount = 3,
                retryDelayMs = 5000L

            )
        }
        
        /**
         * 点播场景配置
         * 适用于录播/点播场景，追求流畅播放
         */
        fun forVod(): PlayerConfig {
            // Smoothness preset that keeps every frame, allows 60 fps, and probes up to 5MB.
            // Because chasing is disabled, applyTo sends chasing-enabled and soundtouch as 0, and
            // the default LatencyChasingOptions is never written.
            return PlayerConfig(
                mediaCodec = true,
                opensles = false,
                framedrop = false,        // 点播不丢帧
                startOnPrepared = true,
                
                // 视频渲染优化
                maxFps = 60,              // 点播可以更高帧率
                
                // 缓冲优化：大尺寸缓冲，适合点播
                maxBufferSize = 20 * 1024 * 1024,  // 20MB 缓冲
                flushPackets = false,     // 点播不需要即时刷新
                packetBuffering = false,
                
                // 更多探测数据
                probeSize = 5 * 1024 * 1024,        // 5MB 探测
                analyzeDuration = 5 * 1000 * 1000L,
                
                // 网络优化：禁用重连
                reconnect = 0,
                
                // 点播场景：禁用追帧和重连
                enableLatencyChasing = false,
                enableReconnect = false,
                maxRetryCount = 0,
                retryDelayMs = 0
            )
        }
    }
}
