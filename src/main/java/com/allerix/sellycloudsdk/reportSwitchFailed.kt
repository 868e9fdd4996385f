/*
 * Sends the fixed "switch failed" camera-switch error; a null handler gets nothing.
 */
package com.allerix.sellycloudsdk

import org.webrtc.CameraVideoCapturer

internal fun reportSwitchFailed(callback: CameraVideoCapturer.CameraSwitchHandler?) {
    callback?.onCameraSwitchError("switch failed")
}
