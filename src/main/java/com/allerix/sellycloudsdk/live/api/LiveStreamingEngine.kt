/*
 * Forwards every call to one LiveStreamingClient, which the engine builds from its config and owns
 * for its whole life. The engine keeps no state of its own, so configuration, preview, streaming,
 * beauty and lifecycle calls all reach the same client in the order the caller makes them. Some
 * methods are aliases: setPreviewView goes through initialize, and stopPublish goes through
 * stopStreaming. The constructor is private, so instances come only from create, and destroy ends
 * them by calling release.
 */
package com.allerix.sellycloudsdk.live.api

import android.graphics.Bitmap
import android.view.View
import com.allerix.sellycloudsdk.Protocol
import com.allerix.sellycloudsdk.StreamConfig
import com.allerix.sellycloudsdk.StreamOrientation
import com.allerix.sellycloudsdk.beauty.BeautyEngine
import com.allerix.sellycloudsdk.live.domain.LiveStreamingClient
import org.webrtc.SurfaceViewRenderer

/**
 * 业务层推流引擎封装，对上提供统一接口。
 */
class LiveStreamingEngine private constructor(
    engineConfig: LiveStreamingEngineConfig
) {

    /**
     * Built once, when the engine is constructed, and never replaced, so every method below acts
     * on this same client instance until release.
     */
    private val client = LiveStreamingClient(engineConfig)

    /**
     * 设置状态事件回调。
     */
    fun setEventHandler(handler: LiveStreamingEngineEventHandler?) {
        // A null handler is passed on unchanged, so the client decides what clearing the handler
        // means.
        client.setEventHandler(handler)
    }

    /**
     * 推流配置：读取时返回当前配置快照，写入时更新配置。
     */
    var streamConfig: StreamConfig
        get() = client.getStreamConfigSnapshot()
        set(config) {
            client.setStreamConfig(config)
        }

    /**
     * 初始化预览视图。
     */
    fun setPreviewView(previewView: View) {
        // Goes through initialize so that both entry points share one path to the client.
        initialize(previewView)
    }

    /** 说明：等价于 setPreviewView。 */
    fun initialize(previewView: View) {
        client.initialize(previewView)
    }

    /**
     * 使用当前 streamConfig 开始推流。
     */
    fun startStreaming() {
        client.startStreaming()
    }

    /**
     * 使用指定 URL 开始推流。
     */
    fun startStreamingWithUrl(url: String) {
        client.startStreamingWithUrl(url)
    }

    /**
     * 停止 WHIP 预览。
     */
    fun stopWhipPreview() {
        client.stopWhipPreview()
    }

    /**
     * 停止推流。
     */
    fun stopPublish() {
        // Routes through stopStreaming, so both stop methods reach the client by the same call.
        stopStreaming()
    }

    /** 说明：与 stopPublish 等价。 */
    fun stopStreaming() {
        client.stopStreaming()
    }

    /**
     * 在前后摄像头之间切换。
     */
    fun switchCamera() {
        client.switchCamera()
    }

    /**
     * 切换推流方向（横屏 ↔ 竖屏）。
     */
    fun switchOrientation() {
        client.switchOrientation()
    }

    /**
     * 启动本地预览。
     */
    fun startPreview() {
        client.startPreview()
    }

    /**
     * 停止本地预览。
     */
    fun stopPreview() {
        client.stopPreview()
    }

    /**
     * 暂停预览。
     */
    fun pausePreview() {
        client.pausePreview()
    }

    /**
     * 恢复预览。
     */
    fun resumePreview() {
        client.resumePreview()
    }

    /**
     * 运行时解绑 WHIP 预览视图（供业务层显式调用）。
     */
    fun detachWhipPreview(renderer: SurfaceViewRenderer) {
        client.detachWhipPreview(renderer)
    }

    /**
     * 透传分辨率切换请求。
     */
    fun changeResolution(width: Int, height: Int) {
        client.changeResolution(width, height)
    }

    /**
     * 运行时更新水平/垂直镜像状态。
     */
    fun setMirror(horizontal: Boolean = false, vertical: Boolean = false) {
        // Both flags default to false, so setMirror(horizontal = true) also sends vertical = false
        // to the client.
        client.setMirror(horizontal, vertical)
    }

    /**
     * 显式设置推流方向。
     */
    fun setStreamOrientation(orientation: StreamOrientation) {
        client.setStreamOrientation(orientation)
    }

    // ===== 美颜 =====

    /**
     * 设置美颜引擎实现（可为 null 以解绑）。
     */
    fun setBeautyEngine(engine: BeautyEngine?) {
        client.setBeautyEngine(engine)
    }

    /**
     * 开启/关闭美颜。
     */
    fun setBeautyEnabled(enabled: Boolean) {
        client.setBeautyEnabled(enabled)
    }

    /**
     * 设置美颜强度。
     */
    fun setBeautyLevel(level: Float) {
        client.setBeautyLevel(level)
    }

    /**
     * 切换协议。
     *
     * @param newProtocol 新协议
     * @param newView 新的预览视图
     * @return 是否接受本次切换请求
     */
    fun switchProtocol(newProtocol: Protocol, newView: View): Boolean {
        // The client's Boolean is returned unchanged, so false comes straight from the client's
        // own decision.
        return client.switchProtocol(newProtocol, newView)
    }

    /**
     * 切换麦克风静音状态。
     */
    fun setMuted(muted: Boolean) {
        client.setMuted(muted)
    }

    /**
     * 设置摄像头状态。
     */
    fun setCameraEnabled(enabled: Boolean) {
        client.setCameraEnabled(enabled)
    }

    /**
     * 将位图作为视频源推流。
     *
     * @param bitmap 要推流的位图
     * @return true 表示设置成功，false 表示失败
     */
    fun setBitmapAsVideoSource(bitmap: Bitmap): Boolean {
        // The client's result is returned as is, with no check added here.
        return client.setBitmapAsVideoSource(bitmap)
    }

    /**
     * 从位图视频源恢复到摄像头视频源。
     */
    fun restoreCameraVideoSource() {
        client.restoreCameraVideoSource()
    }

    /**
     * 处理宿主生命周期的 onPause。
     */
    fun onPause() {
        client.onPause()
    }

    /**
     * 处理宿主生命周期的 onResume。
     */
    fun onResume() {
        client.onResume()
    }

    /**
     * 是否正在推流。
     */
    fun isStreaming(): Boolean = client.isStreaming()

    /**
     * 本地更新推流配置，null 字段保持不变。
     */
    fun updateStreamConfig(
        width: Int? = null,
        height: Int? = null,
        fps: Int? = null,
        iFrameInterval: Int? = null,
        videoBitrate: Int? = null,
        audioBitrate: Int? = null,
        enableAdaptiveBitrate: Boolean? = null,
        maxRetryCount: Int? = null,
        retryDelayMs: Long? = null,
        orientation: StreamOrientation? = null,
        facing: String? = null,
        protocol: Protocol? = null,
        host: String? = null,
        appName: String? = null,
        streamName: String? = null,
        streamKey: String? = null,
        publishUrl: String? = null,
        isAudioOnly: Boolean? = null,
        xorKeyHex: String? = null
    ) {
        // Passes all 19 arguments by name, so their order cannot slip, and leaves each null
        // untouched. For example, updateStreamConfig(fps = 30) sends fps = 30 and null for the
        // other 18.
        client.updateStreamConfig(
            width = width,
            height = height,
            fps = fps,
            iFrameInterval = iFrameInterval,
            videoBitrate = videoBitrate,
            audioBitrate = audioBitrate,
            enableAdaptiveBitrate = enableAdaptiveBitrate,
            maxRetryCount = maxRetryCount,
            retryDelayMs = retryDelayMs,
            orientation = orientation,
            facing = facing,
            protocol = protocol,
            host = host,
            appName = appName,
            streamName = streamName,
            streamKey = streamKey,
            publishUrl = publishUrl,
            isAudioOnly = isAudioOnly,
            xorKeyHex = xorKeyHex
        )
    }

    /**
     * 校验当前协议配置是否满足推流要求，失败时发出通知。
     */
    fun validateProtocolOrNotify(): Protocol? = client.validateProtocolOrNotify()

    /**
     * 释放所有资源。
     */
    fun release() {
        // destroy also ends up here, so both ways of shutting down reach the same client call.
        client.release()
    }

    /**
     * 工厂方法。
     */
    companion object {
        /**
         * The constructor is private, so this is the only way to get an engine, and each call
         * builds a new, separate client.
         */
        fun create(config: LiveStreamingEngineConfig): LiveStreamingEngine {
            return LiveStreamingEngine(config)
        }

        fun destroy(engine: LiveStreamingEngine?) {
            // The safe call makes destroy(null) a no-op.
            engine?.release()
        }
    }
}
