/*
 * Extends a capture-format comparator so that, when it returns zero, formats are ordered by
 * height, smallest first.
 */
package com.allerix.sellycloudsdk

import org.webrtc.CameraEnumerationAndroid.CaptureFormat

internal class ThenByHeight(
    private val previous: Comparator<CaptureFormat>
) : Comparator<CaptureFormat> {
    override fun compare(a: CaptureFormat, b: CaptureFormat): Int {
        val result = previous.compare(a, b)
        return if (result != 0) result else compareValues(a.height, b.height)
    }
}
