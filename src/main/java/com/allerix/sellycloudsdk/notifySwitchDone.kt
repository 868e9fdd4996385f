/*
 * Reports a finished camera switch with isFront, and skips the report on a null callback.
 */
package com.allerix.sellycloudsdk

internal fun notifySwitchDone(
    callback: org.webrtc.CameraVideoCapturer.CameraSwitchHandler?,
    isFront: Boolean
) {
    callback?.onCameraSwitchDone(isFront)
}
