package com.allerix.sellycloudsdk.whep

import com.allerix.sellycloudsdk.AlleRixManager
import com.allerix.sellycloudsdk.PeerObserver
import com.allerix.sellycloudsdk.SellyLiveMode
import com.allerix.sellycloudsdk.SellyLiveVideoPlayer
import com.allerix.sellycloudsdk.TestHost.field
import com.allerix.sellycloudsdk.TestHost.runFor
import com.allerix.sellycloudsdk.TestHost.waitUntil
import com.allerix.sellycloudsdk.WhepClient
import com.allerix.sellycloudsdk.WhepConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.EglBase
import org.webrtc.PeerConnection.IceConnectionState
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceViewRenderer
import stubs.servers.StandInServers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** The rules J6 rests on: which URL the offer is POSTed to and in what form, and when WHEP reconnects or gives up. */
@RunWith(RobolectricTestRunner::class)
class WhepRulesTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = AlleRixManager.setProxyAddress(null)

    /** Plays [url] on a fresh WhepClient and returns the request line the endpoint got. */
    private fun Endpoint.posted(url: String, config: WhepConfig = WhepConfig(retryCount = 0)): String {
        val before = requests.size
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        WhepClient(ctx, scope, SurfaceViewRenderer(ctx)).play(url, config)
        waitUntil("POST for $url") { requests.size > before }
        scope.cancel()
        return requests.last().first
    }

    @Test
    fun offerGoesToTheConvertedUrlAsSdp() {
        Endpoint().use { ep ->
            val h = ep.host
            assertEquals("POST /whep/s1?token=t", ep.posted("http://$h/live/s1?token=t"))
            assertEquals("POST /index/api/whep?app=live&stream=s1", ep.posted("http://$h/index/api/whep?app=live&stream=s1"))
            assertEquals("POST /index/api/whep?app=live&stream=s1&token=t", ep.posted("rtmp://$h/live/s1?app=x&token=t&debug"))
            assertEquals("POST /live/s1", ep.posted("http://$h/live/s1", WhepConfig(retryCount = 0, forceExactUrl = true)))

            // With a proxy, host and port come from its node-ip answer; only app, stream and the extra query stay.
            StandInServers.http(0, h, null).use { proxy ->
                AlleRixManager.setProxyAddress("http://${StandInServers.address(proxy.port)}")
                assertEquals("POST /index/api/whep?app=live&stream=s1&token=t", ep.posted("http://nowhere.invalid/live/s1?token=t"))
            }
            AlleRixManager.setProxyAddress(null)

            // initWithStreamId in RTC mode builds http://vhost/app/stream?token&vhost, which becomes the /whep/ path.
            val player = SellyLiveVideoPlayer.initWithStreamId(ctx, " s1 ", SellyLiveMode.RTC, vhost = h, appName = "live")
            player.token = "t"
            player.attach()
            player.play()
            waitUntil("player POST") { ep.requests.size == 6 }
            player.release()
            assertEquals("POST /whep/s1?token=t&vhost=${h.replace(":", "%3A")}", ep.requests[5].first)

            // The body is the receive-only offer (video, then audio) with CRLF line ends, sent as application/sdp.
            for ((_, headers, body) in ep.requests) {
                assertEquals("application/sdp", headers["Content-type"])
                assertTrue(body.startsWith("v=0\r\n") && body.endsWith("\r\n"))
                val media = body.split("\r\n").filter { it.startsWith("m=") || it == "a=recvonly" }
                assertEquals(listOf("m=video", "a=recvonly", "m=audio", "a=recvonly"), media.map { it.substringBefore(' ') })
            }
        }
    }

    @Test
    fun iceFailureReconnectsUntilTheDeadline() {
        val server = StandInServers.http(0, null, null)
        val player = SellyLiveVideoPlayer.initWithUrl(ctx, "http://${StandInServers.address(server.port)}/index/api/whep?app=live&stream=s1")
        val (rec, _) = player.attach()
        player.play()
        waitUntil("Playing") { "video" in rec.events }
        val client = player.client
        rec.events.clear()

        // ICE FAILED reconnects at once with a new offer; the new session's first frame ends the reconnect.
        player.setMuted(true)
        PeerObserver(client, 1, WhepConfig()).onIceConnectionChange(IceConnectionState.FAILED)
        waitUntil("reconnected") { "reconnecting false" in rec.events }
        assertEquals(listOf("reconnecting true", "Reconnecting", "reconnecting false", "Playing"), rec.events)
        assertEquals(2, server.offers())
        assertFalse(client.remoteAudioTrack!!.enabled()) // the mute holds across the reconnect

        // A replaced session's events are ignored.
        PeerObserver(client, 1, WhepConfig()).onIceConnectionChange(IceConnectionState.FAILED)
        runFor(300)
        assertEquals(2, server.offers())
        assertEquals("Playing", rec.events.last())

        // With the endpoint gone, a failed POST during a reconnect schedules the next attempt (3 s later),
        // which finds the deadline passed and fails.
        server.close()
        client.setIdleTimeoutMs(500)
        rec.events.clear()
        PeerObserver(client, 2, WhepConfig()).onIceConnectionChange(IceConnectionState.FAILED)
        waitUntil("reconnect timeout", 15_000) { "Failed" in rec.events }
        assertEquals(listOf("reconnecting true", "Reconnecting", "reconnecting false", "Failed", "error player_failed"), rec.events)
        player.release()
    }

    @Test
    fun playRightAfterStopKeepsItsOwnFactoryAndEgl() {
        StandInServers.http(0, null, null).use { server ->
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
            val client = WhepClient(ctx, scope, SurfaceViewRenderer(ctx))
            val url = "http://${StandInServers.address(server.port)}/index/api/whep?app=live&stream=s1"
            client.play(url)
            waitUntil("first offer") { server.offers() == 1 }
            client.stop()
            client.play(url)
            waitUntil("second offer") { server.offers() == 2 }
            runFor(300) // past the delayed release of the stopped session
            val factory = client.field<PeerConnectionFactory?>("peerConnectionFactory")
            assertTrue(factory != null && !factory.field<Boolean>("disposed"))
            assertNotNull(client.field<EglBase?>("localEglBase"))
            client.stop()
            scope.cancel()
        }
    }
}
