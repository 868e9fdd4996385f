/*
 * Forwards the exception's message, which may be null, as the switch error, unless the handler is
 * null.
 */
package com.allerix.sellycloudsdk

import org.webrtc.CameraVideoCapturer

internal fun reportSwitchException(callback: CameraVideoCapturer.CameraSwitchHandler?, e: Exception) {
    callback?.onCameraSwitchError(e.message)
}
