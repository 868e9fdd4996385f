package com.allerix.sellycloudsdk

/**
 * High-level push lifecycle state.
 */
enum class LiveState(val code: Int) {
    /**
     * Each code is set explicitly, so reordering entries does not change it.
     */
    Idle(0),
    Connecting(1),
    Publishing(2),
    Reconnecting(3),
    Stopped(4),
    Failed(5)
}
