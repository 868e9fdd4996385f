/*
 * Plays a WHEP stream through SellyLiveVideoPlayer against a local HTTP server from
 * StandInServers. It checks the delegate's event order, how mute, pause and resume enable the
 * remote tracks, renderer frame delivery, decoded stats, and failure on a refusing or closed
 * endpoint. Endpoint is a small loopback HTTP server that answers every request with one fixed
 * status and logs what it receives. Rec turns delegate callbacks into strings so sequences compare
 * as lists; attach wires a Rec and the player's renderer. client reads the player's private
 * WhepClient by reflection. WhepRulesTest, in the same package, uses these helpers too.
 */
package com.allerix.sellycloudsdk.whep

import android.widget.FrameLayout
import com.allerix.sellycloudsdk.SellyLiveError
import com.allerix.sellycloudsdk.SellyLiveVideoPlayer
import com.allerix.sellycloudsdk.SellyLiveVideoPlayerDelegate
import com.allerix.sellycloudsdk.SellyPlayerState
import com.allerix.sellycloudsdk.TestHost.runFor
import com.allerix.sellycloudsdk.TestHost.waitUntil
import com.allerix.sellycloudsdk.WhepClient
import com.allerix.sellycloudsdk.stats.RtcStatsCollector
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.EglRenderer
import org.webrtc.SurfaceViewRenderer
import stubs.servers.StandInServers
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Used both to bind Endpoint and to build host strings, so URLs point at the address the server
 * listens on.
 */
internal val loopback: String = InetAddress.getLoopbackAddress().hostAddress!!

/** Runs the paused main looper alongside real time (network and WebRTC threads) until [cond] holds. */
/** A WHEP endpoint that answers every request with [code] and keeps what it was sent: "METHOD uri", headers, body. */
internal class Endpoint(code: Int = 404) : AutoCloseable {
    /**
     * Appended on the server's handler thread while the test thread reads, hence a copy-on-write
     * list; only each header's first value is kept.
     */
    val requests = CopyOnWriteArrayList<Triple<String, Map<String, String>, String>>()
    /**
     * Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
     */
    private val server = HttpServer.create(InetSocketAddress(loopback, 0), 0).apply {
        createContext("/") { ex ->
            requests += Triple("${ex.requestMethod} ${ex.requestURI}", ex.requestHeaders.mapValues { it.value[0] },
                ex.requestBody.readBytes().decodeToString())
            // A length of -1 sends the status with no response body.
            ex.sendResponseHeaders(code, -1)
            ex.close()
        }
        // Started in the initializer, so the server accepts requests as soon as it is constructed.
        start()
    }
    /**
     * Read after start, so it holds the port actually bound.
     */
    val host = "$loopback:${server.address.port}"
    override fun close() = server.stop(0)
}

internal class Rec : SellyLiveVideoPlayerDelegate {
    val events = mutableListOf<String>()
    override fun playbackStateChanged(state: SellyPlayerState) { events += state.name }
    override fun onError(error: SellyLiveError) { events += "error ${error.code}" }
    override fun onFirstVideoFrameRendered() { events += "video" }
    override fun onFirstAudioFrameRendered() { events += "audio" }
    /**
     * Only the flag is recorded; detail is ignored.
     */
    override fun onReconnectStateChanged(isReconnecting: Boolean, detail: String?) { events += "reconnecting $isReconnecting" }
}

/**
 * The delegate is set before the render view is attached. The cast fails if the player returns a
 * view of another type.
 */
internal fun SellyLiveVideoPlayer.attach(): Pair<Rec, SurfaceViewRenderer> {
    val rec = Rec().also { delegate = it }
    return rec to attachRenderView(FrameLayout(RuntimeEnvironment.getApplication())) as SurfaceViewRenderer
}

/**
 * Reflection on the player's private "whepClient" field.
 */
internal val SellyLiveVideoPlayer.client: WhepClient
    get() = javaClass.getDeclaredField("whepClient").apply { isAccessible = true }.get(this) as WhepClient

/** J6: SellyLiveVideoPlayer (RTC) → WhepClient → org.webrtc stand-in, against the WHEP stand-in endpoint. */
@RunWith(RobolectricTestRunner::class)
class WhepLivePlayTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val server = StandInServers.http(0, null, null)

    @After
    fun tearDown() = server.close()

    /** Counts the frames that reach the renderer from now on. */
    private fun SurfaceViewRenderer.frames(): AtomicInteger {
        val n = AtomicInteger()
        val l = object : EglRenderer.FrameListener {
            override fun onFrame(frame: android.graphics.Bitmap?) {
                n.incrementAndGet()
                addFrameListener(this, 0f, null)
            }
        }
        addFrameListener(l, 0f, null)
        return n
    }

    @Test
    fun playsPausesResumesMutesAndStops() {
        val player = SellyLiveVideoPlayer.initWithUrl(ctx, "http://${StandInServers.address(server.port)}/index/api/whep?app=live&stream=s1")
        val (rec, renderer) = player.attach()
        val stats = CopyOnWriteArrayList<RtcStatsCollector.RtcStatsSnapshot>()
        player.setStatsListener { stats += it }
        // Muting before play must carry over to the tracks that arrive later.
        player.setMuted(true)
        player.play()
        waitUntil("first video and audio") { "video" in rec.events && "audio" in rec.events }
        // A single offer POST so far.
        assertEquals(1, server.offers())
        // "audio" is removed because its position relative to the other events is not fixed.
        assertEquals(listOf("Idle", "Connecting", "Playing", "video"), rec.events - "audio")
        assertTrue(player.isPlaying())
        val video = player.client.remoteVideoTrack!!
        val audio = player.client.remoteAudioTrack!!
        // A mute set before play holds for the tracks that arrive.
        assertTrue(video.enabled())
        assertFalse(audio.enabled())
        player.setMuted(false)
        assertTrue(audio.enabled())

        waitUntil("stats of received video") { stats.any { (it.downlink.framesDecoded ?: 0) > 0 } }
        with(stats.last { (it.downlink.framesDecoded ?: 0) > 0 }.downlink) {
            // 640x480 is the size of the received video.
            assertEquals(640 to 480, width to height)
        }

        player.pause()
        assertEquals("Paused", rec.events.last())
        // Pausing disables both remote tracks.
        assertFalse(video.enabled() || audio.enabled())
        player.setMuted(false) // unmuted while paused: the audio waits for play
        assertFalse(audio.enabled())
        // Counting starts after pause, so any frame counted here arrived while paused.
        val paused = renderer.frames()
        runFor(200)
        assertEquals(0, paused.get())

        // Resuming re-enables the same tracks on the same session.
        player.play()
        assertEquals("Playing", rec.events.last())
        assertTrue(video.enabled() && audio.enabled())
        waitUntil("frames after resume") { paused.get() > 0 }
        // Resuming reused the session: still one offer, with no new negotiation.
        assertEquals(1, server.offers())

        player.stop()
        val after = renderer.frames()
        // 300 ms for any late frame or a second end event to show up.
        runFor(300)
        assertEquals("StoppedOrEnded", rec.events.last())
        assertEquals(1, rec.events.count { it == "StoppedOrEnded" })
        assertEquals(0, after.get())
        player.release()
    }

    @Test
    fun refusedOrUnreachableEndpointFails() {
        Endpoint(403).use { refusing ->
            val unreachable = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { "$loopback:${it.localPort}" }
            for (host in listOf(refusing.host, unreachable)) {
                // One player per host, each with a fresh Rec, so both must give the same event
                // list.
                val player = SellyLiveVideoPlayer.initWithUrl(ctx, "http://$host/index/api/whep?app=live&stream=s1")
                val (rec, _) = player.attach()
                player.play()
                waitUntil("Failed from $host") { "Failed" in rec.events }
                // A short extra wait confirms nothing follows the error, such as reconnect events.
                runFor(100)
                assertEquals(listOf("Idle", "Failed", "error player_failed"), rec.events)
                player.release()
            }
            // The first POST and its two retries.
            assertEquals(3, refusing.requests.size)
        }
    }
}
