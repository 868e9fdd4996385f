/*
 * Runs a SellyLiveVideoPusher in RTC mode while it publishes to a local WHIP HTTP server, and
 * checks where each control lands. Effects are read from the service's WhipClient fields, the size
 * of preview frames, CallerBeauty's log and frame count, and the bitrates in statistics. frame
 * grabs one preview frame's size. intercepts reports whether the beauty interceptor still sees new
 * frames. sends waits for a sample with a given mix of video and audio. The beauty engine is set
 * up before capture starts, live starts before the controls are exercised, and pause and resume
 * are checked after stopLive.
 */
package com.allerix.sellycloudsdk.whip

import android.graphics.Bitmap
import android.widget.FrameLayout
import com.allerix.sellycloudsdk.BitmapVideoCapturer
import com.allerix.sellycloudsdk.SellyLiveCameraPosition
import com.allerix.sellycloudsdk.SellyLiveMode
import com.allerix.sellycloudsdk.SellyLiveOrientation
import com.allerix.sellycloudsdk.SellyLiveStatus
import com.allerix.sellycloudsdk.SellyLiveVideoConfiguration
import com.allerix.sellycloudsdk.SellyLiveVideoPusher
import com.allerix.sellycloudsdk.SellyLiveVideoResolution
import com.allerix.sellycloudsdk.TestHost.app
import com.allerix.sellycloudsdk.TestHost.field
import com.allerix.sellycloudsdk.TestHost.install
import com.allerix.sellycloudsdk.TestHost.runFor
import com.allerix.sellycloudsdk.TestHost.waitUntil
import com.allerix.sellycloudsdk.WhipClient
import com.allerix.sellycloudsdk.beauty.BeautyEngine
import com.allerix.sellycloudsdk.push.CallerBeauty
import com.allerix.sellycloudsdk.push.PushRecorder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglRenderer
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack
import stubs.servers.StandInServers
import java.util.concurrent.atomic.AtomicReference

/** J4 in RTC mode: each push control reaches WhipClient and changes what it captures or sends to the WHIP stand-in. */
@RunWith(RobolectricTestRunner::class)
class WhipControlsTest {
    @Test
    fun j4ControlsReachWhipClient() {
        val whipServer = StandInServers.http(0, null, null)
        val svc = install()
        val beauty = CallerBeauty()
        val rec = PushRecorder()
        val pusher = SellyLiveVideoPusher.initWithLiveMode(app, SellyLiveMode.RTC).also { it.delegate = rec }
        // The engine, its enabled state and its level are set before capture starts.
        pusher.setBeautyEngine(beauty)
        pusher.setBeautyEnabled(true)
        pusher.setBeautyLevel(0.25f)
        // In RTC mode the preview view is a SurfaceViewRenderer.
        val view = pusher.attachPreview(FrameLayout(app)) as SurfaceViewRenderer
        pusher.startRunning(SellyLiveCameraPosition.FRONT, SellyLiveVideoConfiguration())
        fun frame(): Pair<Int, Int> {
            val f = AtomicReference<Bitmap>()
            // A scale of 1 gives a full-size bitmap; the listener fires for one frame only.
            view.addFrameListener(EglRenderer.FrameListener { f.set(it) }, 1f, null)
            waitUntil("a preview frame") { f.get() != null }
            return f.get().width to f.get().height
        }
        fun frameBecomes(size: Pair<Int, Int>) = waitUntil("preview frames of $size") { frame() == size }
        /** After a short pause, whether the caller's interceptor sees frames. */
        fun intercepts(expected: Boolean) {
            // Lets a change made just before take effect before the count is sampled.
            runFor(200)
            val from = beauty.seen.get()
            // Waits up to 5 s when frames are expected and only 500 ms when they are not;
            // runCatching turns a timeout into false.
            assertEquals(expected, runCatching { waitUntil("intercepted frames", if (expected) 5_000 else 500) { beauty.seen.get() > from } }.isSuccess)
        }
        // The front camera's preview frames measure 404x720.
        frameBecomes(404 to 720)
        pusher.startLiveWithUrl("http://${StandInServers.address(whipServer.port)}/index/api/whip?app=live&stream=s1")
        waitUntil("Publishing with statistics") { rec.publishedSince(0) }
        val whip = svc.field<WhipClient>("whipClient")
        // The asserts show "1" for the front camera and "0" for the back one.
        fun camera() = whip.field<String>("currentCameraName")
        fun videoTrack() = whip.field<VideoTrack>("videoTrack")
        // Skips the first sample after the call (n + 1), which may still reflect the previous
        // state.
        fun sends(what: String, video: Boolean, audio: Boolean) = rec.stats.size.let { n ->
            waitUntil(what, 15_000) { rec.stats.drop(n + 1).any { ((it.videoBitrateKbps ?: 0) > 0) == video && ((it.audioBitrateKbps ?: 0) > 0) == audio } }
        }

        // A level of 0.25 is logged as intensity 1.5.
        assertTrue(beauty.calls.containsAll(listOf("initialize", "enabled=true", "intensity=1.5")))
        intercepts(true)
        assertEquals("1", camera())
        fun switches() = beauty.calls.count { it.startsWith("facing=") }
        val before = switches()
        pusher.switchCamera()
        waitUntil("back camera") { camera() == "0" && beauty.calls.last() == "facing=BACK" }
        // The current position is no switch: one more in all.
        pusher.switchCameraPosition(SellyLiveCameraPosition.BACK)
        pusher.switchCameraPosition(SellyLiveCameraPosition.FRONT)
        waitUntil("front camera") { camera() == "1" && beauty.calls.last() == "facing=FRONT" }
        // Only the switches to BACK and then to FRONT count.
        assertEquals(before + 2, switches())

        pusher.stopMicrophone()
        // stopMicrophone and startMicrophone toggle the audio track's enabled flag.
        assertFalse(whip.audioTrack!!.enabled())
        pusher.startMicrophone()
        assertTrue(whip.audioTrack!!.enabled())
        pusher.setMuted(true)
        // While muted, samples show video bitrate but no audio bitrate.
        sends("video without audio", video = true, audio = false)
        pusher.stopCamera()
        pusher.setMuted(false)
        // stopCamera disables the video track; unmuting brings audio back.
        assertFalse(videoTrack().enabled())
        sends("audio without video", video = false, audio = true)
        pusher.startCamera()
        assertTrue(videoTrack().enabled())
        sends("video and audio", video = true, audio = true)

        // The bitmap source makes whole portrait frames, where the camera's are cropped; the caller's interceptor rests meanwhile.
        assertTrue(pusher.setBitmapAsVideoSource(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)))
        assertTrue(whip.field<Any>("videoCapturer") is BitmapVideoCapturer)
        // A 16x16 bitmap still yields 720x1280 frames, so the frame size follows the
        // configuration, not the bitmap.
        frameBecomes(720 to 1280)
        intercepts(false)
        pusher.restoreCameraVideoSource()
        // Restoring puts a camera capturer back, the cropped 404x720 frames return, and the
        // interceptor sees frames again.
        assertTrue(whip.field<Any>("videoCapturer") is CameraVideoCapturer)
        frameBecomes(404 to 720)
        intercepts(true)

        pusher.setStreamOrientation(SellyLiveOrientation.LANDSCAPE_LEFT)
        // LANDSCAPE_LEFT swaps the frame to 1280x720.
        frameBecomes(1280 to 720)
        pusher.changeResolution(640, 360)
        frameBecomes(640 to 360)
        waitUntil("statistics at the new size", 15_000) { rec.stats.last().let { it.width == 640 && it.height == 360 } }

        // A configuration set while live reaches the stream, orientation included.
        pusher.setVideoConfiguration(SellyLiveVideoConfiguration(SellyLiveVideoResolution.RES_480x360, videoFrameRate = 15,
            videoBitRate = 800_000, outputImageOrientation = SellyLiveOrientation.PORTRAIT))
        // RES_480x360 with PORTRAIT orientation shows up in statistics as 360x480.
        waitUntil("statistics of the new configuration", 15_000) { rec.stats.last().let { it.width == 360 && it.height == 480 } }

        pusher.stopLive()
        waitUntil("Stopped") { rec.states.last() == SellyLiveStatus.Stopped }
        // The preview keeps running after stopLive; onPause stops the frames reaching the
        // interceptor, and onResume brings them back.
        pusher.onPause()
        intercepts(false)
        pusher.onResume()
        intercepts(true)
        pusher.setBeautyEnabled(false)
        // Disabling beauty is passed to the engine, and its interceptor then sees no frames.
        assertEquals("enabled=false", beauty.calls.last())
        intercepts(false)
        pusher.release()
        whipServer.close()
    }
}
