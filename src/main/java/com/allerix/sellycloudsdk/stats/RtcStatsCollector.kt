/*
 * Polls a WebRTC PeerConnection for stats on a coroutine at a fixed interval, turns each report
 * into per-direction frame, bitrate and codec figures plus round-trip time, and hands a snapshot
 * to a listener. start runs the polling loop. The loop uses getStats to turn the callback API into
 * a suspend call, resolves codec ids through extractCodecLabels and formatCodecLabel, and computes
 * bitrates with bitrateKbps from the byte totals kept from the previous poll. The job field is the
 * only state kept between calls: stop cancels the loop, and a later start begins a new loop whose
 * first snapshot has zero bitrates.
 */
package com.allerix.sellycloudsdk.stats

import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import org.webrtc.PeerConnection
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

class RtcStatsCollector(
    private val scope: CoroutineScope,
    private val intervalMs: Long = DEFAULT_INTERVAL_MS
) {

    /**
     * Figures for one direction, "up" for outbound and "down" for inbound streams; the frame
     * fields stay null when the report has no video entry for that direction, and start never sets
     * packetLossRate.
     */
    data class DirectionStats(
        val fps: Double?,
        val width: Int?,
        val height: Int?,
        val videoBitrateKbps: Int,
        val audioBitrateKbps: Int,
        val videoCodec: String?,
        val audioCodec: String?,
        val packetLossRate: Double? = null,
        val framesDecoded: Long? = null,
        val framesEncoded: Long? = null
    )

    data class RtcStatsSnapshot(
        val timestampNs: Long,
        val uplink: DirectionStats,
        val downlink: DirectionStats,
        val rttMs: Double?
    )

    interface Listener {
        fun onStats(report: RtcStatsSnapshot)
    }

    /**
     * Handle of the running loop; it is non-null from start until stop.
     */
    private var job: Job? = null

    fun start(peerConnectionProvider: () -> PeerConnection?, listener: Listener) {
        // A second start while a loop is running is ignored, so the first provider and listener
        // stay in use.
        if (job?.isActive == true) return
        job = scope.launch(Dispatchers.Default) {
            // Byte counters of the previous poll, keyed by "<direction>-<kind>"
            val previousBytes = HashMap<String, Long>()
            // Null until the first snapshot is sent, which makes every bitrate of that first
            // snapshot 0.
            var previousNs: Long? = null
            while (isActive) {
                // The provider is called on every poll, so a replaced PeerConnection is picked up
                // without a restart. A poll with no PeerConnection is skipped.
                val pc = peerConnectionProvider()
                if (pc == null) {
                    delay(intervalMs)
                    continue
                }
                val report = getStats(pc)
                val nowNs = System.nanoTime()
                val codecLabels = extractCodecLabels(report)
                val currentBytes = HashMap<String, Long>()
                val videoMembers = HashMap<String, Map<String, Any>>()
                val videoCodecs = HashMap<String, String>()
                val audioCodecs = HashMap<String, String>()
                var rttMs: Double? = null
                for (stats in report.statsMap.values) {
                    val members = stats.members
                    when (stats.type) {
                        "outbound-rtp", "inbound-rtp" -> {
                            // Entries without a string kind are skipped entirely, including their
                            // byte counts.
                            val kind = members["kind"] as? String ?: continue
                            val direction = if (stats.type == "outbound-rtp") "up" else "down"
                            val bytesKey = if (direction == "up") "bytesSent" else "bytesReceived"
                            (members[bytesKey] as? Number)?.let {
                                val key = "$direction-$kind"
                                // Bytes of several streams with the same direction and kind are
                                // summed; for example, two outbound video streams at 300000 and
                                // 200000 bytes give "up-video" = 500000.
                                currentBytes[key] = (currentBytes[key] ?: 0L) + it.toLong()
                            }
                            val codec = (members["codecId"] as? String)?.let { codecLabels[it] }
                            if (kind == "video") {
                                // Only one video entry per direction is kept, the last in map
                                // iteration order, so with several video streams the frame fields
                                // come from that one.
                                videoMembers[direction] = members
                                if (codec != null) videoCodecs[direction] = codec
                            } else if (kind == "audio" && codec != null) {
                                audioCodecs[direction] = codec
                            }
                        }
                        "candidate-pair" -> if (members["nominated"] == true) {
                            (members["currentRoundTripTime"] as? Number)?.let { rttMs = it.toDouble() * 1000.0 }
                        }
                    }
                }

                // Combines this poll's maps with previousBytes and previousNs; the bitrate is 0
                // when either poll lacks the key.
                fun directionStats(direction: String): DirectionStats {
                    val video = videoMembers[direction]
                    return DirectionStats(
                        fps = (video?.get("framesPerSecond") as? Number)?.toDouble(),
                        width = (video?.get("frameWidth") as? Number)?.toInt(),
                        height = (video?.get("frameHeight") as? Number)?.toInt(),
                        videoBitrateKbps = bitrateKbps(
                            currentBytes["$direction-video"], previousBytes["$direction-video"], nowNs, previousNs
                        ),
                        audioBitrateKbps = bitrateKbps(
                            currentBytes["$direction-audio"], previousBytes["$direction-audio"], nowNs, previousNs
                        ),
                        videoCodec = videoCodecs[direction],
                        audioCodec = audioCodecs[direction],
                        framesDecoded = (video?.get("framesDecoded") as? Number)?.toLong(),
                        framesEncoded = (video?.get("framesEncoded") as? Number)?.toLong()
                    )
                }

                // The listener runs on a Dispatchers.Default thread, not on the caller's thread.
                listener.onStats(RtcStatsSnapshot(nowNs, directionStats("up"), directionStats("down"), rttMs))
                // Storing this poll's totals makes the next bitrate a change over one interval.
                previousBytes.clear()
                previousBytes.putAll(currentBytes)
                previousNs = nowNs
                delay(intervalMs)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    /**
     * Suspends until the callback delivers a report; a Throwable thrown by pc.getStats resumes
     * with that exception, which ends the polling loop.
     */
    private suspend fun getStats(pc: PeerConnection): RTCStatsReport =
        suspendCancellableCoroutine { cont ->
            try {
                pc.getStats(object : RTCStatsCollectorCallback {
                    override fun onStatsDelivered(report: RTCStatsReport) {
                        // Skips resuming if the waiting coroutine has already been cancelled, for
                        // example by stop.
                        if (cont.isActive) {
                            cont.resume(report)
                        }
                    }
                })
            } catch (t: Throwable) {
                if (cont.isActive) {
                    cont.resumeWithException(t)
                }
            }
        }

    /**
     * For example, 500000 bytes now, 250000 before and 2000000000 ns apart give 250000 * 8 / 2 /
     * 1000 = 1000 kbps; if the counter went down, the byte change is clamped to 0, and the elapsed
     * time is at least 1 ns.
     */
    private fun bitrateKbps(bytes: Long?, prevBytes: Long?, ts: Long, prevTs: Long?): Int {
        if (bytes == null || prevBytes == null || prevTs == null) return 0
        val deltaBytes = (bytes - prevBytes).coerceAtLeast(0)
        val deltaSec = (ts - prevTs).coerceAtLeast(1).toDouble() / 1_000_000_000.0
        if (deltaSec <= 0.0) return 0
        return (deltaBytes * 8.0 / deltaSec / 1000.0).toInt()
    }

    /**
     * Maps each codec stats id to its label; ids with a blank or null label are left out, so a
     * codecId lookup for them yields null.
     */
    private fun extractCodecLabels(report: RTCStatsReport): Map<String, String> {
        val map = mutableMapOf<String, String>()
        for ((id, stats) in report.statsMap) {
            if (stats.type != "codec") continue
            val mime = stats.members["mimeType"] as? String
            val implementation = stats.members["implementation"] as? String
            val label = formatCodecLabel(mime, implementation)
            if (!label.isNullOrBlank()) {
                map[id] = label
            }
        }
        return map
    }

    private fun formatCodecLabel(mimeType: String?, implementation: String?): String? {
        // With no mime type the implementation string is returned as it is, possibly null.
        if (mimeType.isNullOrBlank()) return implementation
        val mediaType = mimeType.lowercase(Locale.US).let {
            when {
                it.startsWith("video/") -> "video"
                it.startsWith("audio/") -> "audio"
                else -> null
            }
        }
        // "video/H264" gives "H264" and "audio/OPUS" gives "opus"; a mime type with no slash is
        // kept whole.
        val codec = mimeType.substringAfter('/', mimeType)
        return when (mediaType) {
            "video" -> codec.uppercase(Locale.US)
            "audio" -> codec.lowercase(Locale.US)
            else -> codec
        }
    }

    companion object {
        private const val TAG = "RtcStatsCollector"
        private const val DEFAULT_INTERVAL_MS = 2_000L
    }
}
