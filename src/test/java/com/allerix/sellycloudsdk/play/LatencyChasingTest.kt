/*
 * Drives a LatencyChasingController against an IjkMediaPlayer fed by a local ingest server and
 * checks the playback speed it picks. The player is prepared without starting, so its cache grows
 * while the controller leaves the speed at 1.0. Once started, the 2.0 tier applies until the cache
 * drains back near the 200 ms tier. The test then checks that stop resets the speed, that
 * setConfig swaps tiers while running, and that a pause longer than reconnectThresholdMs makes the
 * controller reload the stream, seen as a second ingest connection.
 */
package com.allerix.sellycloudsdk.play

import com.allerix.sellycloudsdk.TestHost.runFor
import com.allerix.sellycloudsdk.TestHost.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.servers.StandInServers
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import tv.danmaku.ijk.media.player.LatencyChasingConfig
import tv.danmaku.ijk.media.player.LatencyChasingController

/** J13: LatencyChasingController on a live IjkMediaPlayer whose cache grows while it is not playing. */
@RunWith(RobolectricTestRunner::class)
class LatencyChasingTest {
    @Test
    fun speedsUpCatchesUpAndReloadsPastTheLimit() {
        val ingest = StandInServers.ingest(0)
        // The server is closed in the finally block, so a failing assertion does not leave it
        // listening.
        try {
            val player = IjkMediaPlayer()
            var prepared = false
            // A start-on-prepared of 0 keeps the player from playing once prepared, so the cache
            // builds up until player.start() below.
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0L)
            player.setOnPreparedListener { prepared = true }
            player.setDataSource("rtmp://${StandInServers.address(ingest.port)}/live/s1")
            player.prepareAsync()
            waitUntil("prepared") { prepared }
            // Zero smoothing, hold and hysteresis with no ramp make each switch show on the next
            // samples, 100 ms apart. The 1.5 s reconnect threshold is what the later pause of 1.7
            // s crosses.
            val config = LatencyChasingConfig().apply {
                tiers += LatencyChasingConfig.Tier(200, 1.0f)
                tiers += LatencyChasingConfig.Tier(10_000, 2.0f)
                smoothingWindow = 1
                sampleIntervalMs = 100
                minHoldMs = 0
                hysteresisMs = 0
                speedRampEnabled = false
                reconnectThresholdMs = 1500
                reconnectCooldownMs = 60_000
            }
            val controller = LatencyChasingController(player, config)
            controller.start()
            runFor(1000) // not playing: the speed is left alone while the cache grows
            assertEquals(1.0f, player.getSpeed(0f))

            player.start()
            waitUntil("speed-up") { player.getSpeed(0f) == 2.0f }
            controller.stop() // back to 1.0; a restart while still behind speeds up again
            assertEquals(1.0f, player.getSpeed(0f))
            controller.start()
            waitUntil("speed-up after restart") { player.getSpeed(0f) == 2.0f }
            // A new config while fast: its single 1.0 tier brings the player back to 1.0.
            controller.setConfig(LatencyChasingConfig().apply {
                // With only a 1.0 tier and a 60 s reconnect threshold, this config neither speeds
                // up nor reloads while it is active.
                tiers += LatencyChasingConfig.Tier(10_000, 1.0f)
                sampleIntervalMs = 100
                speedRampEnabled = false
                reconnectThresholdMs = 60_000
            })
            waitUntil("1.0 under the new config") { player.getSpeed(0f) == 1.0f }
            // Restoring the first config resumes chasing because the cache is still behind.
            controller.setConfig(config)
            waitUntil("speed-up again") { player.getSpeed(0f) == 2.0f }
            waitUntil("caught up") { player.getSpeed(0f) == 1.0f }
            // 300 ms leaves some slack above the 200 ms tier edge where the speed returned to 1.0.
            assertTrue(player.videoCachedDuration <= 300)
            waitUntil("ingest connection") { ingest.connections() == 1 }

            player.pause()
            runFor(1700) // falls behind past reconnectThresholdMs
            player.start()
            // The reload shows as a second connection to the ingest server, after which the player
            // plays again.
            waitUntil("reload") { ingest.connections() == 2 }
            waitUntil("replaying") { player.isPlaying }
            controller.stop()
        } finally {
            ingest.close()
        }
    }
}
