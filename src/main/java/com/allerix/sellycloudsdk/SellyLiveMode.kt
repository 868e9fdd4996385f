package com.allerix.sellycloudsdk

/**
 * RTMP is the default in AlleRixConfig.defaultLiveMode.
 */
enum class SellyLiveMode {
    RTMP,
    RTC
}
