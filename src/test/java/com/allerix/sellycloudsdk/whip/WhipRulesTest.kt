package com.allerix.sellycloudsdk.whip

import android.graphics.Bitmap
import com.allerix.sellycloudsdk.AlleRixManager
import com.allerix.sellycloudsdk.BitmapVideoCapturer
import com.allerix.sellycloudsdk.LiveState
import com.allerix.sellycloudsdk.PeerStateObserver
import com.allerix.sellycloudsdk.StreamConfig
import com.allerix.sellycloudsdk.TestHost.app
import com.allerix.sellycloudsdk.TestHost.waitUntil
import com.allerix.sellycloudsdk.WhipClient
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.CameraEnumerationAndroid.CaptureFormat
import org.webrtc.CapturerObserver
import org.webrtc.VideoFrame
import org.webrtc.PeerConnection.PeerConnectionState.CONNECTED
import org.webrtc.PeerConnection.PeerConnectionState.DISCONNECTED
import org.webrtc.PeerConnection.PeerConnectionState.FAILED
import stubs.servers.StandInServers

/** The rules J3 rests on: WhipClient's URL building, SDP munging, connection-state mapping, capture-format choice. */
@RunWith(RobolectricTestRunner::class)
class WhipRulesTest {
    /**
     * Each client gets its own scope; the two nulls fill the constructor slots between the scope
     * and the config.
     */
    private fun client(cfg: StreamConfig = StreamConfig()) = WhipClient(app, CoroutineScope(SupervisorJob()), null, null, cfg)

    /**
     * Picks the first declared method with that name, so overloads are not told apart; reflection
     * unboxes Int arguments for int parameters.
     */
    private fun WhipClient.call(name: String, vararg args: Any): Any? =
        javaClass.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(this, *args)

    /**
     * The proxy address is global, so leaving it set would route later tests through a closed
     * proxy.
     */
    @After
    fun tearDown() = AlleRixManager.setProxyAddress(null)

    @Test
    fun whipUrlFromTheStreamConfigOrTheProxyNode() {
        val cfg = StreamConfig(host = "h.example:8080", appName = "live", streamName = "s1")
        // With no proxy, the URL is the config host plus the /index/api/whip path and app and
        // stream parameters.
        assertEquals("http://h.example:8080/index/api/whip?app=live&stream=s1", client(cfg).call("buildFinalWhipUrl"))
        // Auth extras after the app name are split off; the token brings the config host as vhost.
        cfg.appName = "live&vhost=other"
        cfg.streamKey = "tk"
        // The vhost=other carried in the app name is gone, and the host's colon is percent-encoded
        // as %3A.
        val auth = "app=live&stream=s1&token=tk&vhost=h.example%3A8080"
        assertEquals("http://h.example:8080/index/api/whip?$auth", client(cfg).call("buildFinalWhipUrl"))
        // Port 9 only appears in the built URL; nothing connects to it here.
        val node = StandInServers.address(9)
        StandInServers.http(0, "RTC=$node", null).use { proxy ->
            AlleRixManager.setProxyAddress("http://" + StandInServers.address(proxy.port))
            assertEquals("http://$node/index/api/whip?$auth", client(cfg).call("buildFinalWhipUrl"))
        }
    }

    @Test
    fun offerIsMungedToOpusFirstAndH264BaselineOnly() {
        val c = client()
        val offer = listOf("v=0", "m=audio 9 UDP/TLS/RTP/SAVPF 103 111 9", "a=rtpmap:103 ISAC/16000", "a=rtpmap:111 opus/48000/2",
            "a=rtpmap:9 G722/8000", "m=video 9 UDP/TLS/RTP/SAVPF 96 97 102", "a=rtpmap:96 VP8/90000", "a=rtcp-fb:96 nack",
            "a=rtpmap:97 rtx/90000", "a=fmtp:97 apt=96", "a=rtpmap:102 H264/90000", "a=rtcp-fb:102 nack",
            "a=fmtp:102 packetization-mode=0;profile-level-id=640c1f").joinToString("\r\n")
        // Expected result: opus 111 moves ahead of 103 in m=audio. Video keeps only H264 102,
        // dropping VP8 96 and its rtx 97 lines. The fmtp becomes packetization-mode=1, profile
        // 42e01f with level-asymmetry-allowed=1. The trailing empty element makes the text end in
        // CRLF.
        val munged = listOf("v=0", "m=audio 9 UDP/TLS/RTP/SAVPF 111 103 9", "a=rtpmap:103 ISAC/16000", "a=rtpmap:111 opus/48000/2",
            "a=rtpmap:9 G722/8000", "m=video 9 UDP/TLS/RTP/SAVPF 102", "a=rtpmap:102 H264/90000", "a=rtcp-fb:102 nack",
            "a=fmtp:102 packetization-mode=1;profile-level-id=42e01f;level-asymmetry-allowed=1", "").joinToString("\r\n")
        assertEquals(munged, c.preferH264BaselineOnly(c.preferOpusPriority(offer)))
        // Without H264 the video section is left as it is.
        val vp8 = "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=rtpmap:96 VP8/90000"
        // The result gains a trailing CRLF.
        assertEquals("$vp8\r\n", c.preferH264BaselineOnly(c.ensureCrlf(vp8)))
    }

    @Test
    fun connectionStatesMapToLiveStates() {
        // Thread-safe list because the listener can be called off the test thread.
        val states = CopyOnWriteArrayList<String>()
        val c = client().apply { setLiveStateListener { s, detail, _ -> states += "$s $detail" } }
        val observer = PeerStateObserver(c)
        // Mapping only produces states while the client counts as publishing.
        c.isPublishing = true
        observer.onConnectionChange(CONNECTED)
        observer.onConnectionChange(DISCONNECTED)
        // FAILED yields Reconnecting "ice restarting", which arrives asynchronously, hence the
        // wait for three entries.
        observer.onConnectionChange(FAILED)
        waitUntil("ICE restart") { states.size == 3 }
        observer.onConnectionChange(CONNECTED)
        // Under a user stop, FAILED adds no state; with isPublishing false, DISCONNECTED adds none
        // either, so the list ends at four.
        c.userInitiatedStop = true
        observer.onConnectionChange(FAILED)
        c.isPublishing = false
        observer.onConnectionChange(DISCONNECTED)
        assertEquals(listOf("${LiveState.Publishing} null", "${LiveState.Reconnecting} ice disconnected",
            "${LiveState.Reconnecting} ice restarting", "${LiveState.Publishing} null"), states)
        c.stop()
    }

    @Test
    fun captureFormatTiers() {
        val c = client()
        val formats = listOf(CaptureFormat(1920, 1080, 15000, 30000), CaptureFormat(1280, 720, 15000, 30000), CaptureFormat(640, 480, 15000, 30000))
        // Strips the class name from the decision's toString, leaving its fields.
        fun decide(w: Int, h: Int, fps: Int) = c.call("selectCaptureDecision", w, h, fps, formats).toString().substringAfter("(")
        // A portrait 720x1280 request matches the 1280x720 format with the sides swapped; 25 fps
        // lies within 15 to 30.
        assertEquals("width=1280, height=720, fps=25, reason=full_match)", decide(720, 1280, 25))
        // 60 fps exceeds the 30 maximum, so the size is kept and fps is capped at 30.
        assertEquals("width=1280, height=720, fps=30, reason=fps_downgrade)", decide(1280, 720, 60))
        // The 1920 side matches; the shorter side drops from 1200 to the offered 1080.
        assertEquals("width=1920, height=1080, fps=30, reason=short_downgrade)", decide(1920, 1200, 30))
        // Nothing reaches 3840x2160, so the nearest, 1920x1080, is taken; 24 fps is in range and
        // kept.
        assertEquals("width=1920, height=1080, fps=24, reason=closest_fallback)", decide(3840, 2160, 24))
    }

    @Test
    fun bitmapSourceFollowsTheCaptureFormat() {
        val sizes = CopyOnWriteArrayList<String>()
        // The bitmap is 64x48, yet frames follow the requested capture size.
        val capturer = BitmapVideoCapturer(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888))
        capturer.initialize(null, app, object : CapturerObserver {
            override fun onCapturerStarted(success: Boolean) {}
            override fun onCapturerStopped() {}
            override fun onFrameCaptured(frame: VideoFrame) { sizes += "${frame.buffer.width}x${frame.buffer.height}" }
        })
        capturer.startCapture(32, 24, 30)
        waitUntil("first bitmap frame") { sizes.isNotEmpty() }
        capturer.changeCaptureFormat(16, 12, 30)
        // After changeCaptureFormat, frames switch to 16x12; earlier frames stay in the list.
        waitUntil("frames at the new size") { sizes.last() == "16x12" }
        capturer.stopCapture()
        // The first frame has the size given to startCapture.
        assertEquals("32x24", sizes.first())
    }
}
