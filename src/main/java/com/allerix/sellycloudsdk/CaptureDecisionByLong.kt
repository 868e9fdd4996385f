package com.allerix.sellycloudsdk

import java.util.Comparator

import org.webrtc.CameraEnumerationAndroid.CaptureFormat

/** Compare by the signed difference of the long edge to the requested long edge. */
class CaptureDecisionByLong(private val reqLong: Int) : Comparator<CaptureFormat> {
    override fun compare(a: CaptureFormat, b: CaptureFormat): Int {
        val la = fmtLong(a); val lb = fmtLong(b)
        val dl = la - reqLong; val dlb = lb - reqLong
        // Signed, so smaller long edges always sort first: with reqLong 1280, 640 (-640) precedes
        // 1280 (0).
        return compareValues(dl, dlb)
    }
}
