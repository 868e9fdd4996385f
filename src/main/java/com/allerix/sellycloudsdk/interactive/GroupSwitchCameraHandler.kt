/*
 * Receives WebRTC camera-switch results for a group session and records the resulting camera
 * facing on the session controller.
 */
package com.allerix.sellycloudsdk.interactive

import com.pedro.encoder.input.video.CameraHelper

import org.webrtc.CameraVideoCapturer

internal class GroupSwitchCameraHandler(
    private val controller: InteractiveCallClient.GroupSessionController
) : CameraVideoCapturer.CameraSwitchHandler {

    override fun onCameraSwitchDone(isFrontCamera: Boolean) {
        // The capturer reports only a front flag, so false is mapped to BACK.
        controller.currentCameraFacing = if (isFrontCamera) CameraHelper.Facing.FRONT else CameraHelper.Facing.BACK
    }

    override fun onCameraSwitchError(errorDescription: String?) {
        // Keep current state.
    }
}
