package com.allerix.sellycloudsdk.beauty

import android.content.Context
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender
import com.pedro.encoder.input.video.CameraHelper
import com.allerix.sellycloudsdk.VideoFrameInterceptor

/**
 * 美颜能力抽象
 *
 * - [noOp] 提供空实现，所有操作为空，obtain 系列返回 null。
 */
interface BeautyEngine {
    /**
     * 初始化引擎并准备滤镜资源。
     */
    fun initialize(context: Context)

    /**
     * 返回当前启用的滤镜（可能为默认或已配置的实例）。
     * 对于内部默认引擎，应返回 null。
     */
    fun obtainFilter(): BaseFilterRender?

    /**
     * Returns an interceptor that mutates WHIP-bound video frames once the beauty engine is enabled.
     */
    fun obtainWhipInterceptor(): VideoFrameInterceptor?

    /**
     * 开关美颜。
     */
    fun setEnabled(enabled: Boolean)

    /**
     * 设置美颜强度（范围由引擎定义）。
     */
    fun setIntensity(intensity: Double)

    /**
     * 通知摄像头朝向变化。
     */
    fun onCameraFacingChanged(facing: CameraHelper.Facing)

    /**
     * GL 上下文即将销毁前回调。
     */
    fun onBeforeGlContextRelease()

    /**
     * 新的 GL 上下文创建完成后回调（此时已可安全 init 滤镜）。
     */
    fun onAfterGlContextRecreated()

    /**
     * Notifies the effect engine that the GL pipeline has been (re)created.
     */
    fun onGlContextRecreated()

    /**
     * 释放资源。
     */
    fun release()

    /**
     * noOp() always returns the single shared NO_OP instance, so it keeps no state and calling
     * release() on it changes nothing.
     */
    companion object {
        /**
         * 无美颜实现：所有操作为空实现。
         */
        fun noOp(): BeautyEngine = NO_OP

        // Both obtain methods return null here, so callers must handle having no filter and no
        // WHIP interceptor when beauty is off.
        private val NO_OP = object : BeautyEngine {
            override fun initialize(context: Context) {}
            override fun obtainFilter(): BaseFilterRender? = null
            override fun obtainWhipInterceptor(): VideoFrameInterceptor? = null
            override fun setEnabled(enabled: Boolean) {}
            override fun setIntensity(intensity: Double) {}
            override fun onCameraFacingChanged(facing: CameraHelper.Facing) {}
            override fun onBeforeGlContextRelease() {}
            override fun onAfterGlContextRecreated() {}
            override fun onGlContextRecreated() {}
            override fun release() {}
        }
    }
}
