/*
 * Plays RTMP live streams through SellyLiveVideoPlayer against a local ingest server and records
 * every delegate callback as a string in Rec. One test covers play, pause, latency chasing and
 * reload reports, mute, seek and stop. Another resolves a stream id through an HTTP proxy set on
 * AlleRixManager and checks the address built from it. The last plays a port with nothing
 * listening and checks that the retries end in Failed. The ingest server is opened per test
 * instance; tearDown closes it and resets the proxy.
 */
package com.allerix.sellycloudsdk.play

import android.widget.FrameLayout
import com.allerix.sellycloudsdk.AlleRixConfig
import com.allerix.sellycloudsdk.AlleRixManager
import com.allerix.sellycloudsdk.RtmpPlayer
import com.allerix.sellycloudsdk.SellyLatencyChasingUpdate
import com.allerix.sellycloudsdk.SellyLiveError
import com.allerix.sellycloudsdk.SellyLiveMode
import com.allerix.sellycloudsdk.SellyLiveVideoPlayer
import com.allerix.sellycloudsdk.SellyLiveVideoPlayerDelegate
import com.allerix.sellycloudsdk.SellyPlayerState
import com.allerix.sellycloudsdk.TestHost.field
import com.allerix.sellycloudsdk.TestHost.runFor
import com.allerix.sellycloudsdk.TestHost.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.servers.StandInServers
import tv.danmaku.ijk.media.player.IMediaPlayer

/** J5: SellyLiveVideoPlayer (RTMP) → RtmpPlayer → IjkMediaPlayer stand-in against the ingest stand-in. */
@RunWith(RobolectricTestRunner::class)
class RtmpLivePlayTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test method, so each test gets its own ingest server.
     */
    private val ingest = StandInServers.ingest(0)

    /**
     * events keeps states, errors, first frames, reloads and reconnect flags in arrival order.
     * states keeps only the entries that name a SellyPlayerState, and chasing updates are held
     * apart in updates.
     */
    class Rec : SellyLiveVideoPlayerDelegate {
        val events = mutableListOf<String>()
        val states get() = events.filter { s -> SellyPlayerState.entries.any { it.name == s } }
        val updates = mutableListOf<SellyLatencyChasingUpdate>()
        override fun playbackStateChanged(state: SellyPlayerState) { events += state.name }
        override fun onError(error: SellyLiveError) { events += "error ${error.code}" }
        override fun onFirstVideoFrameRendered() { events += "video" }
        override fun onFirstAudioFrameRendered() { events += "audio" }
        override fun onLatencyChasingUpdate(update: SellyLatencyChasingUpdate) { updates += update }
        override fun onLatencyChasingReloadRequired(latencyMs: Long) { events += "reload $latencyMs" }
        override fun onReconnectStateChanged(isReconnecting: Boolean, detail: String?) { events += "reconnecting $isReconnecting" }
    }

    @After
    fun tearDown() {
        // Clears any proxy a test set, so later tests connect directly.
        AlleRixManager.setProxyAddress(null)
        ingest.close()
    }

    private fun attach(player: SellyLiveVideoPlayer): Rec {
        val rec = Rec()
        player.delegate = rec
        val container = FrameLayout(ctx)
        player.attachRenderView(container)
        createSurface(container)
        return rec
    }

    @Test
    fun playsPausesResumesAndStopsALiveStream() {
        val player = SellyLiveVideoPlayer.initWithUrl(ctx, "rtmp://${StandInServers.address(ingest.port)}/live/s1")
        val rec = attach(player)
        player.play()
        waitUntil("first frames") { "video" in rec.events && "audio" in rec.events }
        assertEquals(listOf("Idle", "Connecting", "Playing"), rec.states)
        waitUntil("ingest connection") { ingest.connections() == 1 }

        // Paused past the chasing threshold (3 s) and the reload bound (6 s), the stream plays faster
        // until its cache is down to the target (2 s); the player's chasing reports reach the delegate.
        player.pause()
        runFor(6_300)
        player.play()
        // Two updates are expected, one when chasing starts and one when it ends, with up to 15 s
        // allowed for the drain.
        waitUntil("caught up", 15_000) { rec.updates.size == 2 }
        val (chase, caughtUp) = rec.updates
        // The first update reports a speed above 1.0 at a latency over 6 s, past the reload bound;
        // the second is back at 1.0 in tier 0.
        assertTrue(chase.speed > 1.0f && chase.latencyMs > 6_000 && chase.firstFrameRendered)
        assertEquals(1.0f to 0, caughtUp.speed to caughtUp.tier)
        // Exactly one reload report, carrying the latency of the chase update.
        assertEquals(listOf("reload ${chase.latencyMs}"), rec.events.filter { it.startsWith("reload") })
        // The engine is reached through the private rtmpPlayer and mediaPlayer fields to read its
        // volume.
        val engine = player.field<Any>("rtmpPlayer").field<IMediaPlayer>("mediaPlayer")
        player.setMuted(true)
        assertEquals(0f, engine.field<Float>("leftVolume"))
        assertTrue(player.seekBy(500))
        // Stopped while paused, no engine keeps the stream open.
        player.pause()
        player.stop()
        waitUntil("ingest connection closed") { ingest.openConnections() == 0 }
        // Pause and then stop gives Paused followed by StoppedOrEnded, seven states in all.
        assertEquals(listOf("Idle", "Connecting", "Playing", "Paused", "Playing", "Paused", "StoppedOrEnded"), rec.states)
        player.release()
        runFor(100)
        // release after stop adds no further state.
        assertEquals(7, rec.states.size)
    }

    @Test
    fun streamIdPlaysTheNodeAddressFromTheProxy() {
        // The app name "demo" and the vhost show up in the address built below.
        AlleRixManager.initialize(ctx, "demo", AlleRixConfig(vhost = "vhost.invalid"))
        // The second argument is the node address the HTTP server hands back for the lookup; no
        // file directory is given.
        val proxy = StandInServers.http(0, StandInServers.address(ingest.port), null)
        try {
            AlleRixManager.setProxyAddress("http://${StandInServers.address(proxy.port)}/")
            val player = SellyLiveVideoPlayer.initWithStreamId(ctx, "s1", SellyLiveMode.RTMP).apply { token = "t0" }
            val rec = attach(player)
            player.play()
            waitUntil("Playing") { player.isPlaying() }
            waitUntil("ingest connection") { ingest.connections() == 1 }
            val engine = player.field<Any>("rtmpPlayer").field<Any>("mediaPlayer")
            // The played address joins the node address, the app name, the stream id, and then the
            // token and the vhost as query parameters.
            assertEquals("rtmp://${StandInServers.address(ingest.port)}/demo/s1?token=t0&vhost=vhost.invalid",
                engine.field<Any?>("dataSource"))
            player.release()
            // An exact address prepared while a proxied one is still to be resolved stays the one played.
            val bare = RtmpPlayer(ctx)
            bare.prepareAsync("rtmp://vhost.invalid/demo/s1")
            bare.prepareAsync("rtmp://${StandInServers.address(ingest.port)}/demo/s2", forceExactUrl = true)
            // Gives the proxy lookup for the first address time to finish, so the assertion shows
            // it did not replace the exact one.
            runFor(500)
            assertEquals("rtmp://${StandInServers.address(ingest.port)}/demo/s2", bare.field<Any>("mediaPlayer").field<Any?>("dataSource"))
            bare.destroy()
        } finally {
            proxy.close()
        }
    }

    @Test
    fun nothingListeningRetriesThenFails() {
        val player = SellyLiveVideoPlayer.initWithUrl(ctx, "rtmp://${StandInServers.address(freePort())}/live/s1")
        val rec = attach(player)
        player.play()
        // Three retries 5 s apart (looper time).
        waitUntil("Failed", fakeStepMs = 500) { "Failed" in rec.events }
        // Only one Reconnecting state appears across the retries; after the last one fails, Failed
        // comes first and then the error player_failed.
        assertEquals(listOf("Idle", "Connecting", "reconnecting true", "Reconnecting", "reconnecting false", "Failed", "error player_failed"),
            rec.events)
        player.release()
    }
}
