/*
 * Reports a camera switch error with a fixed message, and ignores a null callback.
 */
package com.allerix.sellycloudsdk

internal fun notifySwitchNoOpposite(
    callback: org.webrtc.CameraVideoCapturer.CameraSwitchHandler?
) {
    callback?.onCameraSwitchError("no opposite camera found")
}
