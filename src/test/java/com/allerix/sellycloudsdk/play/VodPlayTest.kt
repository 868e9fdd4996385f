/*
 * Plays VOD sources through SellyVodPlayer and checks the states, callbacks and positions reported
 * by the delegate and the getters. Each case goes through open(), which attaches the render view,
 * starts prepareAsync and only then creates the surface. The source is an MP4 header written to
 * filesDir (2000 ms, 640x360). It is also served by a local HTTP server, added as an asset from a
 * zip, and registered as content and android.resource URIs on the shadow content resolver. Further
 * cases cover network loss through NetworkStateManager and failures that must reach the delegate
 * as Failed plus an error code.
 */
package com.allerix.sellycloudsdk.play

import android.Manifest
import android.content.res.AssetManager
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import com.allerix.sellycloudsdk.NetworkStateManager
import com.allerix.sellycloudsdk.RtmpPlayer
import com.allerix.sellycloudsdk.SellyLiveError
import com.allerix.sellycloudsdk.SellyPlayerState
import com.allerix.sellycloudsdk.SellyVodPlayer
import com.allerix.sellycloudsdk.SellyVodPlayerDelegate
import com.allerix.sellycloudsdk.TestHost.field
import com.allerix.sellycloudsdk.TestHost.runFor
import com.allerix.sellycloudsdk.TestHost.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import stubs.servers.StandInServers
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** J7: SellyVodPlayer → VodSourceResolver → RtmpPlayer → IjkMediaPlayer stand-in. */
@RunWith(RobolectricTestRunner::class)
class VodPlayTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * mp4() writes only headers, giving a 2000 ms duration and a 640x360 video size.
     */
    private val clip = File(ctx.filesDir, "clip.mp4").apply { writeBytes(mp4(2000, 640, 360)) }

    class Rec : SellyVodPlayerDelegate {
        val events = mutableListOf<String>()
        val states get() = events.filter { s -> SellyPlayerState.entries.any { it.name == s } }
        override fun playbackStateChanged(state: SellyPlayerState) { events += state.name }
        override fun onPrepared(durationMs: Long) { events += "prepared $durationMs" }
        override fun onFirstVideoFrameRendered() { events += "video" }
        override fun onFirstAudioFrameRendered() { events += "audio" }
        override fun onSeekComplete() { events += "seek" }
        override fun onCompletion() { events += "completion" }
        override fun onError(error: SellyLiveError) { events += "error ${error.code}" }
        override fun onVideoSizeChanged(width: Int, height: Int) { events += "size ${width}x$height" }
    }

    private fun open(url: String, autoPlay: Boolean = true): Triple<SellyVodPlayer, Rec, View> {
        val rec = Rec()
        val player = SellyVodPlayer.initWithUrl(ctx, url).also { it.delegate = rec; it.autoPlay = autoPlay }
        val container = FrameLayout(ctx)
        // attachRenderView returns the view whose measured size is checked below.
        val view = player.attachRenderView(container)
        player.prepareAsync()
        createSurface(container)
        return Triple(player, rec, view)
    }

    @Test
    fun playsAFileWithSeekPauseMuteAndCompletion() {
        val (player, rec, view) = open(clip.path)
        waitUntil("first frames") { "audio" in rec.events && "video" in rec.events }
        assertTrue(rec.events.containsAll(listOf("prepared 2000", "size 640x360")))
        assertEquals(listOf("Connecting", "Playing"), rec.states)
        assertEquals(2000L, player.getDurationMs())
        // A width of 1000 at 640:360 gives 1000 * 360 / 640 = 562.5, which the view rounds to 563.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        assertEquals(563, view.measuredHeight) // 16:9 fitted into the view

        val p0 = player.getCurrentPositionMs()
        runFor(200)
        // Position advances with looper time; asking for 150 of the 200 ms leaves slack.
        assertTrue(player.getCurrentPositionMs() >= p0 + 150)
        assertTrue(player.seekTo(1000))
        waitUntil("seek") { "seek" in rec.events }
        assertTrue(player.getCurrentPositionMs() >= 1000)
        assertTrue(player.seekBy(-600))
        // The seek completed at or past 1000, so stepping back 600 lands between 400 and 900.
        assertTrue(player.getCurrentPositionMs() in 400..900)

        player.pause()
        val paused = player.getCurrentPositionMs()
        runFor(150)
        // A paused position does not move while looper time passes.
        assertEquals(paused, player.getCurrentPositionMs())
        // Muted before stop, so the engine check below shows the mute carries over to the new
        // prepare.
        player.setMuted(true)
        // Stopped while paused, play starts the clip again from 0 with a new prepare.
        player.stop()
        player.play()
        waitUntil("prepared again") { rec.events.count { it == "prepared 2000" } == 2 && player.isPlaying() }
        // Starting over from 0 puts the position below the paused one.
        assertTrue(player.getCurrentPositionMs() < paused)
        val engine = player.field<Any>("player").field<Any>("mediaPlayer")
        assertEquals(0f, engine.field<Float>("leftVolume"))
        player.seekTo(1900)
        waitUntil("completion") { "completion" in rec.events }
        // Stop after pause reports Idle, not StoppedOrEnded; the seek near the end then leads to
        // completion and StoppedOrEnded.
        assertEquals(listOf("Connecting", "Playing", "Paused", "Idle", "Connecting", "Playing", "StoppedOrEnded"), rec.states)
        player.stop()
        player.release()
    }

    @Test
    fun everySourceKindResolvesAndPlays() {
        // Serves files from filesDir, where clip.mp4 is written.
        val http = StandInServers.http(0, null, ctx.filesDir)
        val apk = File(ctx.cacheDir, "test-assets.zip")
        ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("assets/vod/clip.mp4")); it.write(clip.readBytes()) }
        // Reflection calls addAssetPath on the app's AssetManager to add the zip.
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(ctx.assets, apk.path)
        val content = "content://com.example.media/video/7"
        val resource = "android.resource://${ctx.packageName}/raw/clip"
        // A supplier gives a fresh stream on each open, which the resource reconnect below needs.
        for (uri in listOf(content, resource)) shadowOf(ctx.contentResolver).registerInputStreamSupplier(Uri.parse(uri)) { clip.inputStream() }
        try {
            for (url in listOf("file://${clip.path}", "http://${StandInServers.address(http.port)}/clip.mp4",
                "asset:///vod/clip.mp4", content, resource)) {
                val (player, rec) = open(url)
                waitUntil("$url playing") { player.isPlaying() }
                waitUntil("$url size") { "size 640x360" in rec.events }
                assertEquals(url, 2000L, player.getDurationMs())
                assertTrue(url, player.seekTo(1900))
                waitUntil("$url completion") { "completion" in rec.events }
                assertEquals(url, listOf("Connecting", "Playing", "StoppedOrEnded"), rec.states)
                if (url == resource) { // a reconnect opens the resource through the context again
                    player.field<RtmpPlayer>("player").reconnect()
                    waitUntil("$url prepared again", fakeStepMs = 200) { rec.events.count { it == "prepared 2000" } == 2 }
                }
                player.release()
            }
        } finally {
            http.close()
        }
    }

    @Test
    fun networkLossReachesAPlayingHttpVod() {
        // Registering a network callback needs ACCESS_NETWORK_STATE; the manager is released and
        // initialized again so it registers with this context.
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        NetworkStateManager.getInstance().run { release(); initialize(ctx) }
        val http = StandInServers.http(0, null, ctx.filesDir)
        try {
            val (player, rec) = open("http://${StandInServers.address(http.port)}/clip.mp4")
            waitUntil("playing") { player.isPlaying() }
            // single() also asserts that exactly one network callback is registered.
            shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
                .onLost(ShadowNetwork.newInstance(1))
            // Losing the network moves a playing HTTP VOD back to Connecting.
            assertEquals(listOf("Connecting", "Playing", "Connecting"), rec.states)
            player.release()
        } finally {
            http.close()
            // Released in finally so the manager is torn down even when an assertion fails.
            NetworkStateManager.getInstance().release()
        }
    }

    @Test
    fun missingFileAndUnknownSchemeReachTheDelegate() {
        val http = StandInServers.http(0, null, ctx.filesDir)
        try {
            // A missing local file and an unknown scheme fail during source resolution, while a
            // missing HTTP file fails in the player with code 1.
            for ((url, code) in listOf("/no/such/clip.mp4" to "SOURCE_RESOLVE_FAILED", "ftp://host/clip.mp4" to "SOURCE_RESOLVE_FAILED",
                "http://${StandInServers.address(http.port)}/missing.mp4" to "1")) {
                val (player, rec) = open(url)
                waitUntil("$url error") { rec.events.any { it.startsWith("error") } }
                // Each case reports exactly one Failed and one error, in that order.
                assertEquals(url, listOf("Failed", "error $code"), rec.events.filter { it == "Failed" || it.startsWith("error") })
                player.release()
            }
        } finally {
            http.close()
        }
    }
}
