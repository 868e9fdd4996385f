package com.allerix.sellycloudsdk.live.api

import android.os.Bundle
import com.allerix.sellycloudsdk.live.model.LiveStreamingError
import com.allerix.sellycloudsdk.live.model.LiveStreamingState

/**
 * 业务层订阅的统一事件回调。
 */
interface LiveStreamingEngineEventHandler {
    /**
     * 状态更新回调。
     * @param state 新的状态
     * @param message 可选的补充信息
     * @param extras 可选的扩展数据
     */
    fun onStateUpdate(state: LiveStreamingState, message: String? = null, extras: Bundle? = null) = Unit

    /**
     * 异常回调。
     * @param error 错误信息
     */
    fun onError(error: LiveStreamingError) = Unit
}
