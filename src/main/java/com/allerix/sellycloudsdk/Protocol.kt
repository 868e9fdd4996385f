/*
 * Lists the two push-stream protocol types, RTMP and WHIP.
 */
package com.allerix.sellycloudsdk

/**
 * 推流协议类型
 */
enum class Protocol {
    RTMP,
    WHIP,
}
