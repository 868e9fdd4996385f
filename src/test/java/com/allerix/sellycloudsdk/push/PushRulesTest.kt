/*
 * Checks three pushing rules without a live stream. LivePushUrlBuilder must assemble and validate
 * publish URLs, and UrlParamAppender must merge query parameters. Status broadcasts from
 * StreamingService must reach a SellyLiveVideoPusher delegate as states and statistics.
 * LiveStreamingEngine must tie its protocol to the kind of preview view attached and report
 * mismatches through its event handler. Broadcasts and engine errors arrive on the paused
 * Robolectric main looper, so each test idles that looper before it asserts.
 */
package com.allerix.sellycloudsdk.push

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.allerix.sellycloudsdk.LivePushUrlBuilder
import com.allerix.sellycloudsdk.Protocol
import com.allerix.sellycloudsdk.SellyLiveMode
import com.allerix.sellycloudsdk.SellyLivePusherStats
import com.allerix.sellycloudsdk.SellyLiveStatus
import com.allerix.sellycloudsdk.SellyLiveVideoPusher
import com.allerix.sellycloudsdk.TestHost.app
import com.allerix.sellycloudsdk.TestHost.install
import com.allerix.sellycloudsdk.UrlParamAppender
import com.allerix.sellycloudsdk.internal.StreamingService
import com.allerix.sellycloudsdk.live.api.LiveStreamingEngine
import com.allerix.sellycloudsdk.live.api.LiveStreamingEngineConfig
import com.allerix.sellycloudsdk.live.api.LiveStreamingEngineEventHandler
import com.allerix.sellycloudsdk.live.model.LiveStreamingError
import com.pedro.library.view.OpenGlView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.SurfaceViewRenderer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PushRulesTest {
    @Test
    fun publishUrlsAreBuiltAndMerged() {
        // RTMP trace: the padded input is trimmed and only its host and port are kept, so the
        // scheme and path "x" are dropped. App and stream become the path. The token is
        // form-encoded (space to "+", "&" to "%26"). The vhost, port included, is appended with
        // ":" encoded as "%3A".
        assertEquals("rtmp://h.example:1935/app/s1?token=a+b%26c&vhost=h.example%3A1935",
            LivePushUrlBuilder.buildPublishUrl(Protocol.RTMP, " rtmp://h.example:1935/x ", "app", "s1", "a b&c"))
        // With WHIP, a bare host yields the http whip API path with app, stream and vhost as query
        // parameters, and no token parameter when none is passed.
        assertEquals("http://h/index/api/whip?app=app&stream=s1&vhost=h",
            LivePushUrlBuilder.buildPublishUrl(Protocol.WHIP, "h", "app", "s1"))
        // Each triple must be rejected: a blank vhost, a URL whose host is empty, an empty app,
        // and a blank stream.
        for ((vhost, app, stream) in listOf(Triple(" ", "a", "s"), Triple("http:///p", "a", "s"), Triple("h", "", "s"), Triple("h", "a", " "))) {
            assertThrows(IllegalArgumentException::class.java) { LivePushUrlBuilder.buildPublishUrl(Protocol.RTMP, vhost, app, stream) }
        }
        // An existing key is removed and its new value is appended at the end. Other parameters
        // keep their order, and the fragment stays after the query.
        assertEquals("rtmp://h/a/s?x=1&token=new#f", UrlParamAppender.appendParams("rtmp://h/a/s?token=old&x=1#f", mapOf("token" to "new")))
        // A key without a value ("k") is dropped and the new pair follows the remaining ones; a
        // URL without a scheme is accepted.
        assertEquals("a/s?y=2&t=1", UrlParamAppender.appendParams("a/s?k&y=2", mapOf("t" to "1")))
    }

    @Test
    fun serviceStatusBroadcastsBecomeDelegateStatesAndStatistics() {
        install()
        val rec = PushRecorder()
        // The delegate is set before any broadcast is sent, so every translated event lands in
        // rec.
        val pusher = SellyLiveVideoPusher.initWithLiveMode(app, SellyLiveMode.RTMP).also { it.delegate = rec }
        // The intent is limited to the app's own package and carries the state name plus, when
        // given, a statistics bundle under "extras".
        fun send(state: String, extras: Bundle?) = app.sendBroadcast(Intent(StreamingService.ACTION_STATUS_UPDATE)
            .setPackage(app.packageName).putExtra("state", state).apply { extras?.let { putExtra("extras", it) } })
        // These keys map one by one onto the SellyLivePusherStats fields asserted below: 24 fps,
        // 1500 and 64 kbps, 12 ms, 1280x720.
        send("Publishing", Bundle().apply {
            putInt("fps", 24); putLong("video_bitrate_kbps", 1500); putLong("audio_bitrate_kbps", 64)
            putLong("rtt_ms", 12); putInt("width", 1280); putInt("height", 720)
        })
        // An unrecognised state name produces no delegate state, and its empty bundle produces no
        // statistics sample.
        send("Unknown", Bundle())
        // Failed without extras yields a state change only.
        send("Failed", null)
        // Receivers run on the paused main looper; idling it delivers the three broadcasts in the
        // order sent.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(SellyLiveStatus.Publishing, SellyLiveStatus.Failed), rec.states)
        assertEquals(listOf(SellyLivePusherStats(24, 1500, 64, 12, 1280, 720)), rec.stats)
        pusher.release()
    }

    @Test
    fun protocolIsValidatedAgainstTheActivePreview() {
        install()
        val errors = mutableListOf<LiveStreamingError>()
        val engine = LiveStreamingEngine.create(LiveStreamingEngineConfig(app))
        engine.setEventHandler(object : LiveStreamingEngineEventHandler {
            override fun onError(error: LiveStreamingError) { errors += error }
        })
        // With no preview attached there is nothing to validate against, so the result is null and
        // the first invalid_state error is reported.
        assertNull(engine.validateProtocolOrNotify())
        engine.setPreviewView(OpenGlView(app))
        // An OpenGlView preview matches RTMP, the default protocol, so validation passes without
        // an error.
        assertEquals(Protocol.RTMP, engine.validateProtocolOrNotify())
        // Changing only the configured protocol while the RTMP preview stays makes the mismatch.
        // The second error carries the exact message asserted below.
        engine.updateStreamConfig(protocol = Protocol.WHIP)
        assertNull(engine.validateProtocolOrNotify())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("invalid_state", "invalid_state"), errors.map { it.code })
        assertEquals("协议不匹配：当前为 RTMP，请先停止并释放后再切换到 WHIP", errors[1].message)
        // A preview of the other kind takes the configured protocol along.
        engine.updateStreamConfig(protocol = Protocol.RTMP)
        // A SurfaceViewRenderer preview carries the configured protocol over to WHIP instead of
        // raising an error, so the error count stays at two.
        engine.setPreviewView(SurfaceViewRenderer(app))
        // Advancing the main looper by a second lets delayed work from the preview change run
        // before validating.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(Protocol.WHIP, engine.validateProtocolOrNotify())
        assertEquals(2, errors.size)
        engine.release()
    }
}
