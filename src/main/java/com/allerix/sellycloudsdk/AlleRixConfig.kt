package com.allerix.sellycloudsdk

/**
 * Every field has a default; AlleRixManager.initialize replaces appId and appName with its own
 * trimmed values.
 */
data class AlleRixConfig(
    val appId: String = "",
    val appName: String = "",
    val vhost: String = "",
    val vhostKey: String = "",
    val defaultStreamId: String = "",
    val logEnabled: Boolean = true,
    val defaultLiveMode: SellyLiveMode = SellyLiveMode.RTMP
)
