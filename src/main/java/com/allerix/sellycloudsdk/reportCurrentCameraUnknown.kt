/*
 * Sends the fixed "current camera unknown" camera-switch error; a null handler gets nothing.
 */
package com.allerix.sellycloudsdk

import org.webrtc.CameraVideoCapturer

internal fun reportCurrentCameraUnknown(callback: CameraVideoCapturer.CameraSwitchHandler?) {
    callback?.onCameraSwitchError("current camera unknown")
}
