package com.allerix.sellycloudsdk.interactive

/**
 * Options for the call type and automatic media subscription in interactive calls.
 */
data class InteractiveChannelMediaOptions(
    var callType: CallType = CallType.ONE_TO_ONE,
    var autoSubscribeAudio: Boolean = true,
    var autoSubscribeVideo: Boolean = true,
)
