package com.allerix.sellycloudsdk

import java.util.Comparator
import kotlin.math.abs

import org.webrtc.CameraEnumerationAndroid.CaptureFormat

/** Compare by the distance of the long edge to the requested long edge. */
class CaptureDecisionByLong(private val reqLong: Int) : Comparator<CaptureFormat> {
    override fun compare(a: CaptureFormat, b: CaptureFormat): Int {
        val longA = fmtLong(a); val longB = fmtLong(b)
        val distA = abs(longA - reqLong); val distB = abs(longB - reqLong)
        // Nearest long edge first: with reqLong 1280, 1280 (0) precedes both 640 (640) and 1920
        // (640).
        return compareValues(distA, distB)
    }
}
