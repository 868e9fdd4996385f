/*
 * Unhooks a video track from the proxy sink, then clears the proxy's target, or from the owner's
 * renderer without one; failures are logged with the exception, never rethrown.
 */
package com.allerix.sellycloudsdk

import android.util.Log
import org.webrtc.VideoTrack

internal fun removeVideoTrack(owner: WhepClient, sinkToRemove: ProxyVideoSink?, trackToRemove: VideoTrack) {
    try {
        if (sinkToRemove != null) {
            trackToRemove.removeSink(sinkToRemove)
            sinkToRemove.setTarget(null)
        } else {
            trackToRemove.removeSink(owner.surfaceViewRenderer)
        }
        Log.d("WhepClient", "Video track removed from renderer")
    } catch (e: Exception) {
        Log.e("WhepClient", "Error removing video track from renderer", e)
    }
}
