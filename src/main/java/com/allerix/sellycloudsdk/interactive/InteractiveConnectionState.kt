package com.allerix.sellycloudsdk.interactive

/**
 * Connection state of an interactive call.
 */
enum class InteractiveConnectionState {
    /**
     * Declaration order fixes the ordinal values, so reordering entries changes them.
     */
    Disconnected,

    Connecting,

    Connected,

    Reconnecting,

    Failed,
}
