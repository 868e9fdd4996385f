/*
 * Orders capture formats by the previous comparator and falls back to ascending formatArea only
 * when that comparator reports a tie.
 */
package com.allerix.sellycloudsdk

import java.util.Comparator

import org.webrtc.CameraEnumerationAndroid.CaptureFormat

/** Same area tie-break as CaptureDecisionTieBreakA. */
class CaptureDecisionTieBreakB(private val previous: Comparator<CaptureFormat>) : Comparator<CaptureFormat> {
    override fun compare(a: CaptureFormat, b: CaptureFormat): Int {
        val c = previous.compare(a, b)
        // A nonzero result from previous always wins, so area never overrides it.
        if (c != 0) return c
        val areaA = formatArea(a)
        val areaB = formatArea(b)
        return compareValues(areaA, areaB)
    }
}
