/*
 * Orders capture formats by width alone, smallest first, and equal widths compare as zero.
 */
package com.allerix.sellycloudsdk

import org.webrtc.CameraEnumerationAndroid.CaptureFormat

internal class WidthOrder : Comparator<CaptureFormat> {
    override fun compare(a: CaptureFormat, b: CaptureFormat): Int = compareValues(a.width, b.width)
}
