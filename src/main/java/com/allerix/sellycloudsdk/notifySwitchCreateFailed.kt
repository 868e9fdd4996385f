/*
 * Sends a camera switch error naming targetName, and does nothing when callback is null.
 */
package com.allerix.sellycloudsdk

internal fun notifySwitchCreateFailed(
    callback: org.webrtc.CameraVideoCapturer.CameraSwitchHandler?,
    targetName: String
) {
    callback?.onCameraSwitchError("create capturer for $targetName failed")
}
