package com.allerix.sellycloudsdk

import java.util.Comparator

import org.webrtc.CameraEnumerationAndroid.CaptureFormat

/** Uses the previous comparator first, then breaks ties by area. */
class CaptureDecisionTieBreakA(private val previous: Comparator<CaptureFormat>) : Comparator<CaptureFormat> {
    override fun compare(a: CaptureFormat, b: CaptureFormat): Int {
        val c = previous.compare(a, b)
        // Area decides only when previous returns 0, so it never reverses an earlier ordering.
        if (c != 0) return c
        // tie: smaller area first
        val areaA = formatArea(a)
        val areaB = formatArea(b)
        return compareValues(areaA, areaB)
    }
}
