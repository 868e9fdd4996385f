package com.allerix.sellycloudsdk.whip

import android.graphics.Bitmap
import android.widget.FrameLayout
import com.allerix.sellycloudsdk.SellyLiveCameraPosition
import com.allerix.sellycloudsdk.SellyLiveError
import com.allerix.sellycloudsdk.SellyLiveMode
import com.allerix.sellycloudsdk.SellyLivePusherStats
import com.allerix.sellycloudsdk.SellyLiveStatus
import com.allerix.sellycloudsdk.SellyLiveVideoConfiguration
import com.allerix.sellycloudsdk.SellyLiveVideoPusher
import com.allerix.sellycloudsdk.SellyLiveVideoPusherDelegate
import com.allerix.sellycloudsdk.TestHost.app
import com.allerix.sellycloudsdk.TestHost.install
import com.allerix.sellycloudsdk.TestHost.waitUntil
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.EglRenderer
import org.webrtc.SurfaceViewRenderer
import stubs.servers.StandInServers

/** J3: SellyLiveVideoPusher in RTC mode → StreamingService → WhipClient → org.webrtc stand-in, against the WHIP stand-in. */
@RunWith(RobolectricTestRunner::class)
class WhipPushTest {
    /**
     * Bound to port 0, so the system picks a free port, which the tests read back through
     * whip.port.
     */
    private val whip = StandInServers.http(0, null, null)

    @After
    fun tearDown() = whip.close()

    /**
     * Collects delegate callbacks. A status equal to the last recorded one is dropped, so repeats
     * such as Idle, Idle, Connecting record as [Idle, Connecting], and the tests can assert exact
     * lists.
     */
    private class Rec : SellyLiveVideoPusherDelegate {
        val states = mutableListOf<SellyLiveStatus>()
        val stats = mutableListOf<SellyLivePusherStats>()
        val errors = mutableListOf<SellyLiveError>()
        override fun liveStatusDidChanged(status: SellyLiveStatus) { if (states.lastOrNull() != status) states += status }
        override fun onStatisticsUpdate(stats: SellyLivePusherStats) { this.stats += stats }
        override fun onError(error: SellyLiveError) { errors += error }
    }

    /** An RTC pusher with its preview running, as an app has it before going live. */
    private fun previewing(rec: Rec): Pair<SellyLiveVideoPusher, Bitmap> {
        val pusher = SellyLiveVideoPusher.initWithLiveMode(app, SellyLiveMode.RTC).also { it.delegate = rec }
        val view = pusher.attachPreview(FrameLayout(app)) as SurfaceViewRenderer
        pusher.startRunning(SellyLiveCameraPosition.BACK, SellyLiveVideoConfiguration())
        val frame = AtomicReference<Bitmap>()
        // Scale 1f asks for full-size bitmaps; the listener fires off the test thread, hence the
        // AtomicReference.
        view.addFrameListener(EglRenderer.FrameListener { frame.set(it) }, 1f, null)
        waitUntil("a preview frame") { frame.get() != null }
        return pusher to frame.get()
    }

    @Test
    fun j3PublishesTheOfferReachesPublishingWithStatisticsAndStops() {
        install()
        val rec = Rec()
        val (pusher, preview) = previewing(rec)
        // 1280x720 camera frames, portrait stream: cropped to 9:16.
        assertEquals(720, preview.height)
        // 720 * 9 / 16 = 405; the 1.0 delta allows for rounding of the cropped width.
        assertEquals(405.0, preview.width.toDouble(), 1.0)

        pusher.startLiveWithUrl("http://${StandInServers.address(whip.port)}/index/api/whip?app=live&stream=s1")
        // A null bitrate counts as 0, so only samples with real video bitrate end the wait.
        waitUntil("Publishing with statistics") { rec.stats.any { (it.videoBitrateKbps ?: 0) > 0 } }
        assertEquals(1, whip.offers())
        assertEquals(listOf(SellyLiveStatus.Idle, SellyLiveStatus.Connecting, SellyLiveStatus.Publishing), rec.states)
        val last = rec.stats.last { (it.videoBitrateKbps ?: 0) > 0 }
        // The stream carries the cropped preview size, about 405x720, not the camera's 1280x720.
        assertEquals(preview.width to preview.height, last.width to last.height)
        assertTrue((last.audioBitrateKbps ?: 0) > 0 && (last.fps ?: 0) > 0)

        pusher.stopLive()
        // Stopped is reported asynchronously after stopLive, so it is awaited before the full list
        // is compared.
        waitUntil("Stopped") { rec.states.last() == SellyLiveStatus.Stopped }
        assertEquals(listOf(SellyLiveStatus.Idle, SellyLiveStatus.Connecting, SellyLiveStatus.Publishing, SellyLiveStatus.Stopped), rec.states)
        assertTrue(rec.errors.isEmpty())
        pusher.release()
    }

    @Test
    fun j3RefusedPostOrAnswerFailsWithOnError() {
        install()
        val host = InetAddress.getByName(StandInServers.address(0).substringBeforeLast(':').removeSurrounding("[", "]"))
        // Binds a free port and closes it at once, keeping only the number, so nothing listens
        // there and the connection is refused.
        val closed = ServerSocket(0, 1, host).use { it.localPort }
        val refusing = HttpServer.create(InetSocketAddress(host, 0), 0).apply {
            // Length -1 sends the 403 with no body.
            createContext("/") { it.sendResponseHeaders(403, -1); it.close() }
            // An answer the peer connection cannot apply.
            createContext("/garbled") { ex -> ex.sendResponseHeaders(201, 0); ex.responseBody.use { it.write("no sdp".toByteArray()) } }
            start()
        }
        try {
            val rec = Rec()
            val (pusher, _) = previewing(rec)
            // Three attempts: a closed port, a 403 on the POST, and a 201 whose body is not SDP.
            // The "/garbled" context is more specific than "/", so that path gets the 201 handler.
            for (url in listOf(closed, refusing.address.port).map { "http://${StandInServers.address(it)}/index/api/whip?app=live&stream=s1" } +
                "http://${StandInServers.address(refusing.address.port)}/garbled/whip?app=live&stream=s1") {
                // Counting errors from here makes each attempt prove that it added its own
                // onError.
                val from = rec.errors.size
                pusher.startLiveWithUrl(url)
                // The same pusher is started again after each Failed, with no new preview.
                waitUntil("Failed with onError on $url") { rec.states.last() == SellyLiveStatus.Failed && rec.errors.size > from }
            }
            val attempt = listOf(SellyLiveStatus.Idle, SellyLiveStatus.Connecting, SellyLiveStatus.Failed)
            // Each attempt begins again at Idle, so the status deduplication in Rec keeps all nine
            // entries.
            assertEquals(attempt + attempt + attempt, rec.states)
            // Every one of the three failures reports the code "unknown".
            assertEquals(listOf("unknown", "unknown", "unknown"), rec.errors.map { it.code })
            pusher.release()
        } finally {
            // Stops the refusing server at once, even when an assertion has failed.
            refusing.stop(0)
        }
    }
}
