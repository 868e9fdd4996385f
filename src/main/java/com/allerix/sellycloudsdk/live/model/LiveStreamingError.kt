package com.allerix.sellycloudsdk.live.model

/**
 * 直播模块错误类型。
 */
sealed class LiveStreamingError(
    open val code: String,
    open val message: String,
    open val cause: Throwable? = null
) {
    /** 初始化/能力构建失败。 */
    data class InitializationFailed(
        override val message: String,
        override val cause: Throwable? = null,
    ) : LiveStreamingError("initialization_failed", message, cause)

    /** 状态非法或调用顺序不符合预期。 */
    data class InvalidState(
        override val message: String,
        override val cause: Throwable? = null,
    ) : LiveStreamingError("invalid_state", message, cause)

    /** 绑定 StreamingService 超时。 */
    data class ServiceBindTimeout(
        override val message: String = "service bind timeout",
        override val cause: Throwable? = null,
    ) : LiveStreamingError("service_bind_timeout", message, cause)

    /** 未分类异常。 */
    data class Unknown(
        override val message: String,
        override val cause: Throwable? = null,
    ) : LiveStreamingError("unknown", message, cause)
}
