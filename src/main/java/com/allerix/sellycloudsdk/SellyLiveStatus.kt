/*
 * Enumerates six live session states, from Idle to Failed.
 */
package com.allerix.sellycloudsdk

enum class SellyLiveStatus {
    Idle,
    Connecting,
    Publishing,
    Reconnecting,
    Stopped,
    Failed
}
