/*
 * Checks the rules the play jobs rest on, mostly without full playback. VodSourceResolver is
 * tested for scheme detection, for plain URLs, for content URIs copied into the cache and for
 * failing sources. PlayerConfig.applyTo is read back through the options map of an IjkMediaPlayer.
 * SellyVodPlayer and SellyLiveVideoPlayer are run against local servers for autoPlay, reconnect
 * and stop. The live cases share live(), which starts playing on a port where no server may listen
 * yet, so each test decides when the ingest server appears.
 */
package com.allerix.sellycloudsdk.play

import android.net.Uri
import android.widget.FrameLayout
import com.allerix.sellycloudsdk.LatencyChasingOptions
import com.allerix.sellycloudsdk.PlayerConfig
import com.allerix.sellycloudsdk.ResolvedSource
import com.allerix.sellycloudsdk.RtmpPlayer
import com.allerix.sellycloudsdk.SellyLiveVideoPlayer
import com.allerix.sellycloudsdk.SellyVodPlayer
import com.allerix.sellycloudsdk.TestHost.field
import com.allerix.sellycloudsdk.TestHost.runFor
import com.allerix.sellycloudsdk.TestHost.step
import com.allerix.sellycloudsdk.TestHost.waitUntil
import com.allerix.sellycloudsdk.VodSourceResolver
import com.allerix.sellycloudsdk.VodSourceType
import com.allerix.sellycloudsdk.VodSourceType.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.servers.StandInServers
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import java.io.File
import java.io.FileNotFoundException

/** The rules the play jobs rest on: source detection and resolution, player options, live state and reconnects. */
@RunWith(RobolectricTestRunner::class)
class PlayRulesTest {
    /**
     * The application context supplies the cache and files directories and the content resolver
     * used below.
     */
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun vodSourcesAreDetectedAndResolved() {
        mapOf(" HTTPS://h/a.mp4 " to NETWORK, "/sdcard/a.mp4" to LOCAL_PATH, "FILE:///a.mp4" to FILE_URI, "asset:///a.mp4" to ASSET,
            "Content://p/1" to CONTENT_URI, "android.resource://p/raw/a" to ANDROID_RESOURCE, "a.mp4" to UNKNOWN, " " to UNKNOWN,
            "rtmp://h/live/s" to UNKNOWN, "asset://a.mp4" to UNKNOWN
        ).forEach { (url, type) -> assertEquals(url, type, VodSourceResolver.detectType(url)) }
        // Only NETWORK and UNKNOWN are not local sources, listed in the enum's declaration order.
        assertEquals(listOf(NETWORK, UNKNOWN), VodSourceType.entries.filterNot(VodSourceResolver::isLocalSource))
        // A network URL resolves to itself, trimmed.
        assertEquals(ResolvedSource.Url("http://h/a.mp4"), VodSourceResolver.resolve(ctx, " http://h/a.mp4 "))

        // content:// is copied per player instance into cacheDir/vod_content, afresh on every resolve.
        val uri = Uri.parse("content://com.example.media/video/1")
        // Each resolve reads the stream registered at that moment, so the second copy holds "two".
        // The two results compare equal because the same player id "p1" leads to the same cache
        // file.
        val copies = listOf("one", "two").map { text ->
            shadowOf(ctx.contentResolver).registerInputStream(uri, text.byteInputStream())
            VodSourceResolver.resolve(ctx, uri.toString(), "p1") as ResolvedSource.Url
        }
        val cache = copies[1].cacheFile!!
        assertEquals(copies[0], copies[1])
        assertEquals(File(ctx.cacheDir, "vod_content"), cache.parentFile)
        assertTrue(cache.name.startsWith("p1_"))
        assertEquals(Uri.fromFile(cache).toString(), copies[1].url)
        assertEquals("two", cache.readText())

        // An asset URI with an empty path is rejected as an argument error.
        assertThrows(IllegalArgumentException::class.java) { VodSourceResolver.resolve(ctx, "asset:///") }
        // The scheme is matched ignoring case, and so is it stripped.
        assertTrue(assertThrows(FileNotFoundException::class.java) { VodSourceResolver.resolve(ctx, "ASSET:///none.mp4") }.message!!.endsWith(": none.mp4"))
        assertThrows(FileNotFoundException::class.java) { VodSourceResolver.resolve(ctx, "file:///no/such.mp4") }
        // rtmp is not a VOD source, so resolve throws instead of returning a URL.
        assertThrows(IllegalArgumentException::class.java) { VodSourceResolver.resolve(ctx, "rtmp://h/live/s") }
    }

    /**
     * Applies the config to a fresh IjkMediaPlayer and reads its private options map, whose keys
     * join a category number and an option name with a colon.
     */
    @Suppress("UNCHECKED_CAST")
    private fun options(config: PlayerConfig) = IjkMediaPlayer().also(config::applyTo).field<Map<String, Any>>("options")

    @Test
    fun playerConfigBecomesIjkOptions() {
        // RTMP live turns on auto start, chasing at 3000/2000 ms, soundtouch, reconnect and a
        // buffer of 20 shl 20 = 20,971,520 bytes.
        val live = options(PlayerConfig.forRtmpLive())
        assertEquals(listOf(1L, 1L, 3000L, 2000L, 1L, 20L shl 20, 1L),
            listOf("4:start-on-prepared", "4:chasing-enabled", "4:chasing-threshold-ms", "4:chasing-target-ms", "4:soundtouch",
                "1:max_buffer_size", "1:reconnect").map { live[it] })
        // VOD has chasing, soundtouch and reconnect off and sets no chasing threshold at all.
        val vod = options(PlayerConfig.forVod())
        assertEquals(listOf(0L, 0L, null, 5_000_000L, 0L),
            listOf("4:chasing-enabled", "4:soundtouch", "4:chasing-threshold-ms", "1:analyzeduration", "1:reconnect").map { vod[it] })
        // The threshold is raised to 500 ms and the target kept below it; the key loses its 0x.
        val clamped = options(PlayerConfig(latencyChasingOptions = LatencyChasingOptions(300, 800), xorKeyHex = " 0xAB12 "))
        assertEquals(listOf(500L, 300L, "AB12"), listOf("4:chasing-threshold-ms", "4:chasing-target-ms", "1:selly_xor_key").map { clamped[it] })
        // A key is dropped when it is empty, only a prefix, of odd length or not hex.
        for (key in listOf("", "0x", "ABC", "zz11")) assertNull(key, options(PlayerConfig(xorKeyHex = key))["1:selly_xor_key"])
    }

    @Test
    fun vodWithoutAutoPlayWaitsForPlay() {
        val clip = File(ctx.filesDir, "clip.mp4").apply { writeBytes(mp4(2000, 320, 240)) }
        val rec = VodPlayTest.Rec()
        val player = SellyVodPlayer.initWithUrl(ctx, clip.path).apply { delegate = rec; autoPlay = false }
        val container = FrameLayout(ctx)
        player.attachRenderView(container)
        player.prepareAsync()
        createSurface(container)
        // With autoPlay off, the player reports its duration but stays in Connecting at position 0
        // until play().
        waitUntil("prepared") { "prepared 2000" in rec.events }
        runFor(200)
        assertEquals(listOf("Connecting"), rec.states)
        assertEquals(0L, player.getCurrentPositionMs())
        player.play()
        waitUntil("first frame") { "video" in rec.events }
        assertEquals(listOf("Connecting", "Playing"), rec.states)
        player.release()
    }

    /**
     * Starts playing at once, before any server may listen on the port, so callers can watch the
     * reconnect path.
     */
    private fun live(port: Int): Pair<SellyLiveVideoPlayer, RtmpLivePlayTest.Rec> {
        val player = SellyLiveVideoPlayer.initWithUrl(ctx, "rtmp://${StandInServers.address(port)}/live/s1")
        val rec = RtmpLivePlayTest.Rec()
        player.delegate = rec
        val container = FrameLayout(ctx)
        player.attachRenderView(container)
        createSurface(container)
        player.play()
        return player to rec
    }

    @Test
    fun liveReconnectRecoversWhenTheServerComesBack() {
        // Nothing listens on this port until the ingest server below opens on it.
        val port = freePort()
        val (player, rec) = live(port)
        waitUntil("Reconnecting") { "Reconnecting" in rec.events }
        StandInServers.ingest(port).use { ingest ->
            waitUntil("Playing", fakeStepMs = 250) { player.isPlaying() }
            // The event order shows the reconnect flag turned off before Playing is reported.
            assertEquals(listOf("Idle", "Connecting", "reconnecting true", "Reconnecting", "reconnecting false", "Playing"), rec.events.take(6))
            waitUntil("ingest connection") { ingest.connections() == 1 }
            player.release()
        }
    }

    @Test
    fun stopWhileConnectingOrReconnectingStaysStopped() {
        val port = freePort()
        val (reconnecting, rec) = live(port)
        waitUntil("Reconnecting") { "Reconnecting" in rec.events }
        // Stopping during the reconnect wait cancels the pending retry, as the events and the
        // single connection below show.
        reconnecting.stop()
        // A player released while its reconnect waits stays released.
        val released = RtmpPlayer(ctx).apply { prepareAsync("rtmp://${StandInServers.address(port)}/live/s2") }
        waitUntil("released player reconnecting") { released.isReconnecting() }
        released.release()
        StandInServers.ingest(port).use { ingest ->
            val (connecting, rec2) = live(port)
            connecting.stop()
            runFor(300)
            step(6000) // past the retry delay
            runFor(100)
            assertEquals(listOf("Idle", "Connecting", "reconnecting true", "Reconnecting", "reconnecting false", "StoppedOrEnded"), rec.events)
            assertEquals(listOf("Idle", "Connecting", "StoppedOrEnded"), rec2.events)
            assertEquals(1, ingest.connections()) // only the connect already under way
            // release clears the engine reference even though a reconnect was pending.
            assertNull(released.field<Any?>("mediaPlayer"))
            released.destroy()
            assertFalse(reconnecting.isPlaying() || connecting.isPlaying())
            reconnecting.release()
            connecting.release()
        }
    }
}
