/*
 * Binds a WebRTC SurfaceViewRenderer to a user id and render mode, which defaults to hidden.
 */
package com.allerix.sellycloudsdk.interactive

import org.webrtc.SurfaceViewRenderer

data class InteractiveVideoCanvas(
    val view: SurfaceViewRenderer,
    val userId: String,
    val renderMode: Int = RENDER_MODE_HIDDEN,
) {
    companion object {
        const val RENDER_MODE_HIDDEN: Int = 1
        const val RENDER_MODE_FIT: Int = 2
    }
}
