package com.allerix.sellycloudsdk

import java.util.Comparator
import kotlin.math.abs

import org.webrtc.CameraEnumerationAndroid.CaptureFormat

/** Compare by weighted distance to both long and short targets, the long edge counting twice. */
class CaptureDecisionByLongAndShort(private val reqLong: Int, private val reqShort: Int) : Comparator<CaptureFormat> {
    override fun compare(a: CaptureFormat, b: CaptureFormat): Int {
        val longDistA = abs(fmtLong(a) - reqLong)
        val shortDistA = abs(fmtShort(a) - reqShort)
        val longDistB = abs(fmtLong(b) - reqLong)
        val shortDistB = abs(fmtShort(b) - reqShort)
        // Long edge weighs double: for target 1280x720, long 1920 and short 1080 score
        // 640*2+360=1640.
        val scoreA = longDistA * 2 + shortDistA
        val scoreB = longDistB * 2 + shortDistB
        // Lower score sorts first; equal scores return 0.
        return compareValues(scoreA, scoreB)
    }
}
