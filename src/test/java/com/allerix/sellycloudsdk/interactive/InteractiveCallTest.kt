/*
 * Runs two InteractiveRtcEngine instances in one call against local signaling and node-ip servers,
 * with CallRecorder turning each engine's callbacks into strings that the test waits on. The
 * node-ip server answers with the signaling server's address, so both engines find signaling
 * through the proxy set in AlleRixManager. The steps are ordered: join, screen share, the second
 * user, frames and stats, message, control and token events, camera switch, leave. After destroy,
 * the test checks that no signaling thread is left.
 */
package com.allerix.sellycloudsdk.interactive

import android.content.Intent
import com.allerix.sellycloudsdk.AlleRixManager
import com.allerix.sellycloudsdk.ProxyAddressResolver
import com.allerix.sellycloudsdk.TestHost.field
import com.allerix.sellycloudsdk.TestHost
import com.pedro.encoder.input.video.CameraHelper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoFrame
import stubs.servers.StandInServers

/** Records an engine's events as short strings. */
internal class CallRecorder : InteractiveRtcEngineEventHandler {
    /**
     * A copy-on-write list, so callbacks may append while the test thread reads it inside
     * waitUntil loops.
     */
    val events = CopyOnWriteArrayList<String>()
    operator fun contains(e: String) = e in events
    override fun onJoinChannelSuccess(channel: String, userId: String, code: Int) { events += "join $channel $userId" }
    override fun onLeaveChannel(durationSeconds: Int) { events += "leave" }
    override fun onUserJoined(userId: String, code: Int) { events += "userJoined $userId" }
    override fun onUserLeave(userId: String, code: Int) { events += "userLeave $userId" }
    /**
     * Entries start with the state name, the only ones that start with a capital letter; the regex
     * check near the end relies on this.
     */
    override fun onConnectionStateChanged(state: InteractiveConnectionState, reason: Int, userId: String?) { events += "$state $reason" }
    override fun onStreamStateChanged(userId: String, state: RemoteState, code: Int, message: String?) { events += "stream $userId $state $code" }
    override fun onError(code: String, message: String) { events += "error $code $message" }
    override fun onLocalVideoStats(stats: InteractiveStreamStats) { events += "localStats" }
    /**
     * Only stats that carry a positive width are recorded, so the entry appears once a report has
     * a picture size.
     */
    override fun onRemoteVideoStats(stats: InteractiveStreamStats) { if ((stats.width ?: 0) > 0) events += "remoteStats ${stats.userId}" }
    override fun onRemoteVideoEnabled(enabled: Boolean, userId: String?) { events += "video $enabled $userId" }
    override fun onMessageReceived(message: String, userId: String?) { events += "message $message $userId" }
    override fun onTokenWillExpire(token: String?, expiresAt: Long) { events += "tokenWillExpire $token $expiresAt" }
    override fun onTokenExpired(token: String?, expiresAt: Long) { events += "tokenExpired $token $expiresAt" }
    /**
     * Recorded only at one second, which shows that the call timer runs.
     */
    override fun onDuration(durationSeconds: Long) { if (durationSeconds == 1L) events += "duration 1" }
}

/** J8: two engines, as an app uses them, in one call through the node-ip and signaling stand-ins. */
@RunWith(RobolectricTestRunner::class)
class InteractiveCallTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Both servers bind port 0, so the system picks a free port; node-ip answers with the
     * signaling server's address.
     */
    private val signaling = StandInServers.signaling(0)
    private val nodeIp = StandInServers.http(0, "SIGNALING=" + StandInServers.address(signaling.port), null)

    /**
     * Clearing the proxy keeps later tests from resolving through servers that are closed here.
     */
    @After
    fun tearDown() {
        AlleRixManager.setProxyAddress(null)
        nodeIp.close()
        signaling.close()
    }

    /**
     * Allows 30 s instead of TestHost's default of 10 s.
     */
    private fun waitUntil(what: String, done: () -> Boolean) = TestHost.waitUntil(what, 30_000, done = done)

    /**
     * Counts every frame the renderer is handed, then renders it as usual.
     */
    private fun countingView(frames: AtomicInteger) = object : SurfaceViewRenderer(app) {
        override fun onFrame(frame: VideoFrame) { frames.incrementAndGet(); super.onFrame(frame) }
    }

    /**
     * Local video is set up at creation because joinChannel throws IllegalStateException without
     * it.
     */
    private fun engine(rec: CallRecorder, user: String) = InteractiveRtcEngine.create(InteractiveRtcEngineConfig(app, "app")).apply {
        setEventHandler(rec)
        setupLocalVideo(InteractiveVideoCanvas(SurfaceViewRenderer(app), user))
    }

    @Test
    fun twoUsersCall() {
        val proxy = "http://" + StandInServers.address(nodeIp.port)
        AlleRixManager.setProxyAddress(proxy)
        // joinChannel waits 1 s for node-ip; a slow first request on a busy host would fail the join, so warm it up.
        waitUntil("node-ip") { ProxyAddressResolver.resolveRealIp(proxy, ProxyAddressResolver.StreamMode.SIGNALING) != null }
        // Counts live threads by name prefix; the count before the call is compared with the count
        // after destroy.
        fun signalingThreads() = Thread.getAllStackTraces().keys.count { it.name.startsWith("InteractiveSignal-") }
        val threadsBefore = signalingThreads()
        val ra = CallRecorder(); val rb = CallRecorder()
        val a = engine(ra, "a"); val b = engine(rb, "b")
        val framesOfB = AtomicInteger(); val framesOfA = AtomicInteger()
        a.setupRemoteVideo(InteractiveVideoCanvas(countingView(framesOfB), "b")) // before b is known
        assertTrue(a.startScreenShare(-1, Intent())) // held until the join
        a.joinChannel(null, "c1", "a", InteractiveChannelMediaOptions())
        // Waiting for "duration 1" as well as the join ensures the call has run for a second.
        waitUntil("a joined") { "join c1 a" in ra && "duration 1" in ra }
        assertTrue(a.isScreenSharing())
        // After the join, sharing can be stopped, started again and stopped, and each call reports
        // success.
        assertTrue(a.stopScreenShare() && !a.isScreenSharing() && a.startScreenShare(-1, Intent()) && a.stopScreenShare())

        b.joinChannel(null, "c1", "b", InteractiveChannelMediaOptions())
        // Each side must see the other before b sets up the canvas for a.
        waitUntil("both see the other") { "join c1 b" in rb && "userJoined b" in ra && "userJoined a" in rb }
        b.setupRemoteVideo(InteractiveVideoCanvas(countingView(framesOfA), "a")) // after a is known
        // Counted frames on both renderers show that video flows both ways.
        waitUntil("frames and stats") {
            framesOfB.get() > 0 && framesOfA.get() > 0 && "remoteStats b" in ra && "localStats" in rb
        }

        // Starts as "none", so null proves the callback ran without an error.
        var ack: Any? = "none"
        a.sendMessage("hi", "b") { ack = it }
        a.enableLocalVideo(false)
        a.renewToken("t2")
        // The server pushes token events for user a; the awaited entries show the engine reports
        // them with the renewed token t2.
        signaling.tokenWillExpire("a", 30, 1234)
        signaling.tokenExpired("a", 1234)
        waitUntil("message, control, token") {
            ack == null && "message hi a" in rb && "video false a" in rb &&
                "tokenWillExpire t2 1234" in ra && "tokenExpired t2 1234" in ra
        }
        a.switchCamera() // front "1" to back "0"
        // Reads the private callClient and its controller through TestHost.field to get the
        // current camera facing.
        val client = a.field<InteractiveCallClient>("callClient")
        assertEquals(CameraHelper.Facing.BACK, client.field<InteractiveCallClient.GroupSessionController>("controller").currentCameraFacing)

        b.leaveChannel()
        waitUntil("b left") { "leave" in rb && "userLeave b" in ra }
        a.leaveChannel()
        waitUntil("a left") { "leave" in ra }
        var error: Throwable? = null
        a.sendMessage("late") { error = it }
        // The check follows at once, so after leaving, sendMessage hands IllegalStateException to
        // the callback before it returns.
        assertTrue(error is IllegalStateException)
        // The regex matches only whole entries of a capitalized word, a space and one digit, which
        // are the connection-state entries: reasons 0, 1 and 6, with no reconnect between.
        assertEquals(listOf("Connecting 0", "Connected 1", "Disconnected 6"), ra.events.filter { it.matches(Regex("[A-Z]\\w+ \\d")) })
        assertTrue(ra.events.none { it.startsWith("error") } && rb.events.none { it.startsWith("error") })
        // Once both engines are destroyed, the thread count must fall back to where it started.
        a.destroy(); b.destroy()
        // The signaling clients of the call leave no thread behind.
        waitUntil("signaling threads ended") { signalingThreads() <= threadsBefore }
    }
}
