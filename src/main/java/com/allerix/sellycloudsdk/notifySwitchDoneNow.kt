/*
 * Reports switch completion with nowIsFront, and nothing happens when callback is null.
 */
package com.allerix.sellycloudsdk

internal fun notifySwitchDoneNow(
    callback: org.webrtc.CameraVideoCapturer.CameraSwitchHandler?,
    nowIsFront: Boolean
) {
    callback?.onCameraSwitchDone(nowIsFront)
}
