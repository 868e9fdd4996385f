/*
 * Holds the settings for one interactive call session and rejects invalid ones at construction, so
 * any instance has a ws or wss signaling URL, non-blank call and user ids, positive video
 * dimensions and a frame rate from 1 to 60.
 */
package com.allerix.sellycloudsdk.interactive

import com.pedro.encoder.input.video.CameraHelper

/**
 * Configuration for an interactive call session.
 */
data class InteractiveCallConfig(
    val signalingUrl: String,
    val appId: String = "default-app",
    val callId: String,
    val selfUserId: String,
    val callType: CallType = CallType.ONE_TO_ONE,
    val authToken: String? = null,
    val tokenExpiresAtSec: Long? = null,
    val tokenSecret: String? = null,
    val tokenTtlSeconds: Long = DEFAULT_TOKEN_TTL_SECONDS,
    val cameraFacing: CameraHelper.Facing = CameraHelper.Facing.FRONT,
    val videoWidth: Int = 640,
    val videoHeight: Int = 360,
    val videoFps: Int = 15,
    val audioSampleRate: Int = 48000,
    val audioChannelCount: Int = 1,
) {
    init {
        require(signalingUrl.startsWith("ws://") || signalingUrl.startsWith("wss://")) {
            "signalingUrl must be ws:// or wss://"
        }
        require(callId.isNotBlank()) { "callId cannot be blank" }
        require(selfUserId.isNotBlank()) { "selfUserId cannot be blank" }
        require(videoWidth > 0 && videoHeight > 0) { "video dimensions must be positive" }
        // The range is inclusive: 60 passes, while 0 and 61 throw.
        require(videoFps in 1..60) { "videoFps must be between 1 and 60" }
    }

    /**
     * Turns the camera facing into a fixed upper-case label, covering both facings.
     */
    fun facingFlag(): String =
        when (cameraFacing) {
            CameraHelper.Facing.FRONT -> "FRONT"
            CameraHelper.Facing.BACK -> "BACK"
        }

    companion object {
        const val DEFAULT_TOKEN_TTL_SECONDS: Long = 600L
    }
}
