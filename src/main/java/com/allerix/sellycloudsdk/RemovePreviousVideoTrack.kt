/*
 * Detaches a video track from its proxy sink and clears that proxy's target, or from the owner's
 * surface renderer when no proxy is given; exceptions are logged as warnings and swallowed.
 */
package com.allerix.sellycloudsdk

import android.util.Log
import org.webrtc.VideoTrack

internal fun removePreviousVideoTrack(owner: WhepClient, sinkToRemove: ProxyVideoSink?, trackToRemove: VideoTrack) {
    try {
        if (sinkToRemove != null) {
            trackToRemove.removeSink(sinkToRemove)
            sinkToRemove.setTarget(null)
        } else {
            trackToRemove.removeSink(owner.surfaceViewRenderer)
        }
        Log.d("WhepClient", "Previous video track removed from renderer")
    } catch (e: Exception) {
        Log.w("WhepClient", "Error removing previous video sink: ${e.message}")
    }
}
