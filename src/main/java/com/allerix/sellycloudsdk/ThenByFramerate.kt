/*
 * Tie-breaks a previous capture-format comparator by maximum framerate, ascending, and keeps its
 * result whenever it is nonzero.
 */
package com.allerix.sellycloudsdk

import org.webrtc.CameraEnumerationAndroid.CaptureFormat

internal class ThenByFramerate(
    private val previous: Comparator<CaptureFormat>
) : Comparator<CaptureFormat> {
    override fun compare(a: CaptureFormat, b: CaptureFormat): Int {
        val result = previous.compare(a, b)
        return if (result != 0) result else compareValues(a.framerate.max, b.framerate.max)
    }
}
