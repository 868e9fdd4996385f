/*
 * Pushes RTMP end to end to a local ingest from StandInServers. PushRecorder collects what a
 * pusher's delegate reports, and CallerBeauty logs the beauty-engine calls it receives; the WHIP
 * tests import both. startPusher runs a pusher through an app's call order and blocks until
 * publishedSince sees a full publish. The tests cover URL composition from AlleRixManager config,
 * restarting, argument checks, node lookup through a proxy, and the retry-then-fail path on a
 * closed port. StreamingService.rtmp reads the service's private pusher by reflection, so tests
 * can inspect lastUrl and the camera's GL flip flags.
 */
package com.allerix.sellycloudsdk.push

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.widget.FrameLayout
import com.allerix.sellycloudsdk.AlleRixConfig
import com.allerix.sellycloudsdk.AlleRixManager
import com.allerix.sellycloudsdk.Protocol
import com.allerix.sellycloudsdk.RtmpPusher
import com.allerix.sellycloudsdk.SellyLiveCameraPosition
import com.allerix.sellycloudsdk.SellyLiveError
import com.allerix.sellycloudsdk.SellyLiveMode
import com.allerix.sellycloudsdk.SellyLivePusherStats
import com.allerix.sellycloudsdk.SellyLiveStatus
import com.allerix.sellycloudsdk.SellyLiveVideoConfiguration
import com.allerix.sellycloudsdk.SellyLiveVideoPusher
import com.allerix.sellycloudsdk.SellyLiveVideoPusherDelegate
import com.allerix.sellycloudsdk.TestHost.app
import com.allerix.sellycloudsdk.TestHost.field
import com.allerix.sellycloudsdk.TestHost.install
import com.allerix.sellycloudsdk.TestHost.runFor
import com.allerix.sellycloudsdk.TestHost.waitUntil
import com.allerix.sellycloudsdk.VideoFrameInterceptor
import com.allerix.sellycloudsdk.beauty.BeautyEngine
import com.allerix.sellycloudsdk.internal.StreamingService
import com.allerix.sellycloudsdk.live.api.LiveStreamingEngine
import com.allerix.sellycloudsdk.live.api.LiveStreamingEngineConfig
import com.allerix.sellycloudsdk.live.api.LiveStreamingEngineEventHandler
import com.allerix.sellycloudsdk.live.model.LiveStreamingError
import com.allerix.sellycloudsdk.live.model.LiveStreamingState
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender
import com.pedro.encoder.input.video.CameraHelper.Facing
import com.pedro.library.generic.GenericStream
import com.pedro.library.view.OpenGlView
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.SurfaceViewRenderer
import stubs.servers.StandInServers

/** Records what a pusher's delegate hears. */
class PushRecorder : SellyLiveVideoPusherDelegate {
    /**
     * Every status in arrival order; tests index into it to separate one session from the next.
     */
    val states = mutableListOf<SellyLiveStatus>()
    /**
     * Every statistics sample in arrival order, including samples whose bitrates are null.
     */
    val stats = mutableListOf<SellyLivePusherStats>()
    val errors = mutableListOf<SellyLiveError>()
    override fun liveStatusDidChanged(status: SellyLiveStatus) { states += status }
    override fun onStatisticsUpdate(stats: SellyLivePusherStats) { this.stats += stats }
    override fun onError(error: SellyLiveError) { errors += error }
    /**
     * Only states after index from count: a Connecting must precede the last Publishing. The
     * bitrate check spans the whole stats list, not just samples since from. Example: states
     * [Connecting, Publishing, Stopped, Connecting, Publishing] with from 3 leaves [Connecting,
     * Publishing]; 0 < 1, so this half holds.
     */
    fun publishedSince(from: Int) = states.drop(from).let { s -> s.contains(SellyLiveStatus.Connecting) &&
        s.indexOf(SellyLiveStatus.Connecting) < s.lastIndexOf(SellyLiveStatus.Publishing) } &&
        stats.any { (it.videoBitrateKbps ?: 0) > 0 }
}

/** A caller's beauty engine: records the calls; while enabled it hands out its filter and an interceptor counting the frames it sees. */
class CallerBeauty : BeautyEngine {
    /**
     * The filter obtainFilter hands out, and only while enabled.
     */
    val filter = BaseFilterRender()
    /**
     * Counts frames passed through the interceptor; atomic because the interceptor may run off the
     * test thread.
     */
    val seen = AtomicInteger()
    /**
     * Ordered log of initialize, enabled=, intensity=, facing= and glRecreated entries, which
     * tests search by content or by last entry.
     */
    val calls = mutableListOf<String>()
    private var enabled = false
    override fun initialize(context: Context) { calls += "initialize" }
    override fun obtainFilter(): BaseFilterRender? = filter.takeIf { enabled }
    /**
     * Each call creates a new interceptor that counts the frame and returns it unchanged; null
     * while disabled.
     */
    override fun obtainWhipInterceptor() = VideoFrameInterceptor { seen.incrementAndGet(); it }.takeIf { enabled }
    override fun setEnabled(enabled: Boolean) { this.enabled = enabled; calls += "enabled=$enabled" }
    /**
     * Logs the intensity exactly as the pusher passes it; WhipControlsTest expects 1.5 after a
     * level of 0.25.
     */
    override fun setIntensity(intensity: Double) { calls += "intensity=$intensity" }
    override fun onCameraFacingChanged(facing: Facing) { calls += "facing=$facing" }
    override fun onBeforeGlContextRelease() {}
    override fun onAfterGlContextRecreated() {}
    override fun onGlContextRecreated() { calls += "glRecreated" }
    override fun release() {}
}

/** Starts an RTMP pusher the way an app does: attachPreview, startRunning, then [start]. */
fun startPusher(rec: PushRecorder, position: SellyLiveCameraPosition = SellyLiveCameraPosition.BACK,
                before: (SellyLiveVideoPusher) -> Unit = {}, start: (SellyLiveVideoPusher) -> Unit): SellyLiveVideoPusher {
    val pusher = SellyLiveVideoPusher.initWithLiveMode(app, SellyLiveMode.RTMP).also { it.delegate = rec }
    // before runs on the bare pusher, ahead of preview and capture setup.
    before(pusher)
    pusher.attachPreview(FrameLayout(app))
    pusher.startRunning(position, SellyLiveVideoConfiguration())
    start(pusher)
    // Blocks until the pusher has connected, published and reported a sample with video bitrate,
    // or fails with this description.
    waitUntil("Connecting then Publishing with statistics") { rec.publishedSince(0) }
    return pusher
}

/**
 * Reflection on the service's private "pusher" field, typed as RtmpPusher.
 */
internal fun StreamingService.rtmp(): RtmpPusher = field("pusher")

@RunWith(RobolectricTestRunner::class)
class RtmpPushTest {
    // JUnit builds a new instance per test, so each test gets its own ingest, closed in tearDown.
    private val ingest = StandInServers.ingest(0)

    @Before
    fun noProxy() = AlleRixManager.setProxyAddress(null)

    @After
    fun tearDown() = ingest.close()

    @Test
    fun j2PushesToTheIngestWithStatisticsAndStops() {
        val svc = install()
        val vhost = StandInServers.address(ingest.port)
        // The app id "live" also serves as the app name, as the expected URL below shows.
        AlleRixManager.initialize(app, "live", AlleRixConfig(vhost = vhost))
        val rec = PushRecorder()
        val pusher = startPusher(rec) { it.startLiveWithStreamId("s1") }
        assertEquals("rtmp://$vhost/live/s1?vhost=" + vhost.replace(":", "%3A"), svc.rtmp().field<String>("lastUrl"))
        // Takes the latest sample that has a video bitrate, since samples without one are recorded
        // too.
        val last = rec.stats.last { it.videoBitrateKbps != null }
        assertEquals(1280, last.width)
        assertEquals(720, last.height)
        assertTrue((last.audioBitrateKbps ?: 0) > 0 && (last.fps ?: 0) > 0)
        assertTrue(ingest.bytes() > 0)

        pusher.stopLive()
        // Stopped must be the latest state and the ingest must hold no open connection, so
        // stopLive has closed the socket.
        waitUntil("Stopped and the ingest closed") { rec.states.last() == SellyLiveStatus.Stopped && ingest.openConnections() == 0 }

        // Marks where the second session's states begin, so publishedSince ignores the first
        // session.
        val from = rec.states.size
        // A full URL is used as given: no config composition and no vhost parameter, as the next
        // assertion shows.
        pusher.startLiveWithUrl("rtmp://$vhost/app2/s2")
        waitUntil("publishing again") { rec.publishedSince(from) }
        assertEquals("rtmp://$vhost/app2/s2", svc.rtmp().field<String>("lastUrl"))
        // One connection per session, two in total.
        assertEquals(2, ingest.connections())
        pusher.stopLive()

        assertThrows(IllegalArgumentException::class.java) { pusher.startLiveWithStreamId(" ") }
        // An RTMP pusher refuses a WHIP URL.
        assertThrows(IllegalArgumentException::class.java) { pusher.startLiveWithUrl("http://$vhost/index/api/whip?app=a&stream=s") }
        AlleRixManager.initialize(app, "live", AlleRixConfig(vhost = " "))
        // A blank configured vhost makes composition fail with IllegalStateException, unlike the
        // IllegalArgumentException for bad arguments.
        assertThrows(IllegalStateException::class.java) { pusher.startLiveWithStreamId("s1") }
        pusher.release()
    }

    @Test
    fun j1SetupResolvesTheConfigAndTheProxyPicksTheNode() {
        val svc = install()
        // appId and appName are trimmed, and a blank appName falls back to the appId.
        AlleRixManager.initialize(app, " demo ", AlleRixConfig(appName = " ", vhost = "vhost.invalid"))
        assertEquals("demo", AlleRixManager.config.appId)
        assertEquals("demo", AlleRixManager.config.appName)
        // initialize registers a network callback with ConnectivityManager.
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isNotEmpty())
        // Initializing again replaces the whole config.
        AlleRixManager.initialize(app, "demo", AlleRixConfig(appName = "show"))
        assertEquals("show", AlleRixManager.config.appName)

        // An rtmp address is refused as a proxy.
        assertThrows(IllegalArgumentException::class.java) { AlleRixManager.setProxyAddress("rtmp://proxy") }
        // A blank address clears the proxy.
        AlleRixManager.setProxyAddress("  ")
        assertNull(AlleRixManager.getProxyAddress())

        // The vhost does not resolve: only the proxy's node-ip answer leads to the ingest.
        AlleRixManager.initialize(app, "demo", AlleRixConfig(vhost = "vhost.invalid"))
        // This HTTP server answers the node lookup with the ingest's address; use closes it at the
        // end of the block.
        StandInServers.http(0, StandInServers.address(ingest.port), null).use { proxy ->
            val proxyUrl = "http://" + StandInServers.address(proxy.port)
            // Padding around the proxy address is trimmed.
            AlleRixManager.setProxyAddress(" $proxyUrl ")
            assertEquals(proxyUrl, AlleRixManager.getProxyAddress())
            // Stopped while the node address is still to be resolved, the stream never starts.
            val early = SellyLiveVideoPusher.initWithLiveMode(app, SellyLiveMode.RTMP)
            early.attachPreview(FrameLayout(app))
            early.startRunning(SellyLiveCameraPosition.BACK, SellyLiveVideoConfiguration())
            early.startLiveWithStreamId("s0")
            early.stopLive()
            // One second for any late lookup result to act; none may open a connection.
            runFor(1000)
            assertEquals(0, ingest.connections())
            early.release()
            val pusher = startPusher(PushRecorder()) { it.startLiveWithStreamId("s1") }
            // Host and port come from the proxy's answer and the app from the config; the vhost
            // parameter keeps the unresolvable name.
            assertEquals("rtmp://${StandInServers.address(ingest.port)}/demo/s1?vhost=vhost.invalid", svc.rtmp().field<String>("lastUrl"))
            assertTrue(ingest.bytes() > 0)
            pusher.release()
        }
    }

    @Test
    fun j2UnreachableIngestReconnectsThenFailsAndSwitchingIsRefusedMeanwhile() {
        val svc = install()
        val states = mutableListOf<Pair<LiveStreamingState, Bundle?>>()
        val errors = mutableListOf<LiveStreamingError>()
        val engine = LiveStreamingEngine.create(LiveStreamingEngineConfig(app))
        engine.setEventHandler(object : LiveStreamingEngineEventHandler {
            override fun onStateUpdate(state: LiveStreamingState, message: String?, extras: Bundle?) { states += state to extras }
            override fun onError(error: LiveStreamingError) { errors += error }
        })
        // Two retries 100 ms apart: one first attempt plus two retries, then failure.
        engine.updateStreamConfig(maxRetryCount = 2, retryDelayMs = 100)
        engine.setPreviewView(OpenGlView(app))
        engine.startPreview()
        // Binding port 0 and closing the socket leaves a free port with nothing listening, so
        // every connect is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        engine.startStreamingWithUrl("rtmp://${StandInServers.address(closedPort)}/live/s1")
        waitUntil("first retry") { states.any { it.first == LiveStreamingState.Reconnecting } }

        engine.setMirror(horizontal = true)
        // Reaches the GL interface of the camera stream inside the service's RtmpPusher.
        val gl = svc.rtmp().field<GenericStream>("rtmpCamera").glInterface
        // Mirroring horizontally sets both the stream and preview horizontal flips, even
        // mid-reconnect.
        assertTrue(gl.field<Boolean>("streamHorizontalFlip") && gl.field<Boolean>("previewHorizontalFlip"))
        assertFalse(gl.field<Boolean>("streamVerticalFlip"))
        // Switching protocol is refused while the session reconnects; the refusal is also reported
        // as an invalid_state error, which arrives asynchronously.
        assertFalse(engine.switchProtocol(Protocol.WHIP, SurfaceViewRenderer(app)))
        waitUntil("refusal reported") { errors.any { it.code == "invalid_state" } }

        waitUntil("Failed") { states.any { it.first == LiveStreamingState.Failed } }
        // Each attempt announces its URL; each failure but the last is a retry.
        val attempts = states.count { it.second?.getString("url") != null }
        // Three attempts carry a "url" extra, and two of them end in Reconnecting.
        assertEquals(3 to 2, attempts to states.count { it.first == LiveStreamingState.Reconnecting })
        assertEquals(LiveStreamingState.Failed, states.last().first)
        // No attempt reaches the closed port, so Connecting and Publishing are never reported.
        assertTrue(states.none { it.first == LiveStreamingState.Connecting || it.first == LiveStreamingState.Publishing })
        assertFalse(engine.isStreaming())
        engine.release()
    }
}
