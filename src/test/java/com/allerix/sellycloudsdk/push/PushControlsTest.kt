/*
 * Drives one RTMP push session and checks that each pusher control reaches the GenericStream
 * underneath, along with its GL filters and its camera and microphone sources. The session starts
 * with a beauty engine, a beauty level and an XOR key set before startLiveWithStreamId. It then
 * goes through camera switches, microphone mute, camera off with an orientation change, a bitmap
 * source, resolution and configuration changes while live, stop, and pause and resume of the
 * beauty filter. Private fields are read with field(), and the statistics in PushRecorder show the
 * changes on the live stream.
 */
package com.allerix.sellycloudsdk.push

import android.graphics.Bitmap
import android.media.MediaRecorder
import com.allerix.sellycloudsdk.AlleRixConfig
import com.allerix.sellycloudsdk.AlleRixManager
import com.allerix.sellycloudsdk.SellyLiveCameraPosition
import com.allerix.sellycloudsdk.SellyLiveOrientation
import com.allerix.sellycloudsdk.SellyLiveVideoConfiguration
import com.allerix.sellycloudsdk.SellyLiveVideoResolution
import com.allerix.sellycloudsdk.TestHost.app
import com.allerix.sellycloudsdk.TestHost.field
import com.allerix.sellycloudsdk.TestHost.install
import com.allerix.sellycloudsdk.TestHost.waitUntil
import com.allerix.sellycloudsdk.beauty.BeautyEngine
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender
import com.pedro.encoder.input.sources.audio.MicrophoneSource
import com.pedro.encoder.input.sources.video.BitmapSource
import com.pedro.encoder.input.sources.video.Camera2Source
import com.pedro.encoder.input.sources.video.NoVideoSource
import com.pedro.encoder.input.video.CameraHelper.Facing
import com.pedro.library.generic.GenericStream
import com.pedro.rtmp.flv.SellyStreamCipher
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.servers.StandInServers

@RunWith(RobolectricTestRunner::class)
class PushControlsTest {
    @Test
    fun j4ControlsReachTheRtmpPipeline() {
        val ingest = StandInServers.ingest(0)
        val svc = install()
        AlleRixManager.setProxyAddress(null)
        // The vhost is the ingest address, so pushing by stream id reaches the local ingest
        // server.
        AlleRixManager.initialize(app, "live", AlleRixConfig(vhost = StandInServers.address(ingest.port)))
        val beauty = CallerBeauty()
        val rec = PushRecorder()
        val pusher = startPusher(rec, SellyLiveCameraPosition.FRONT, before = {
            it.setBeautyEngine(beauty)
            it.setBeautyEnabled(true)
            it.setBeautyLevel(0.25f)
            it.setXorKey("0xA1b2")
        }) { it.startLiveWithStreamId("s1") }
        val rtmp = svc.rtmp()
        val stream = rtmp.field<GenericStream>("rtmpCamera")
        val gl = stream.glInterface
        fun filters() = gl.field<List<BaseFilterRender>>("filters")
        fun facing() = (stream.videoSource as Camera2Source).cameraFacing
        val mic = stream.audioSource as MicrophoneSource

        // The key "0xA1b2" arrives as the bytes 0xA1 and 0xB2, with the prefix dropped and case
        // ignored.
        assertArrayEquals(byteArrayOf(0xA1.toByte(), 0xB2.toByte()), SellyStreamCipher.key)
        // A beauty level of 0.25 reaches the engine as intensity 1.5.
        assertTrue(beauty.calls.containsAll(listOf("initialize", "enabled=true", "intensity=1.5")))
        // While beauty is on, the engine's filter is the only GL filter.
        assertEquals(listOf(beauty.filter), filters())
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, mic.field<Int>("audioSource"))

        assertEquals(Facing.FRONT, facing())
        // switchCamera toggles the facing and tells the beauty engine; switchCameraPosition to the
        // side already in use leaves it unchanged.
        pusher.switchCamera()
        assertEquals(Facing.BACK, facing())
        assertEquals("facing=BACK", beauty.calls.last())
        pusher.switchCameraPosition(SellyLiveCameraPosition.BACK)
        assertEquals(Facing.BACK, facing())
        pusher.switchCameraPosition(SellyLiveCameraPosition.FRONT)
        assertEquals(Facing.FRONT, facing())

        // stopMicrophone, startMicrophone and setMuted all act on the mute flag of the same
        // MicrophoneSource.
        pusher.stopMicrophone()
        assertTrue(mic.isMuted)
        pusher.startMicrophone()
        assertFalse(mic.isMuted)
        pusher.setMuted(true)
        assertTrue(mic.isMuted)

        // A rebuild while live restarts the stream, still audio-only while the camera is off.
        pusher.stopCamera()
        assertTrue(stream.videoSource is NoVideoSource)
        // LANDSCAPE_LEFT turns off portrait in GL and sets a rotation of 270.
        pusher.setStreamOrientation(SellyLiveOrientation.LANDSCAPE_LEFT)
        assertFalse(gl.field<Boolean>("portrait"))
        assertEquals(270, stream.field<Int>("rotation"))
        // The stream stays live and audio-only and keeps the same muted microphone object.
        assertTrue(rtmp.isStreaming() && stream.streamClient.field<Boolean>("onlyAudio") && mic === stream.audioSource && mic.isMuted)
        val n = rec.stats.size
        // Only statistics from this point on count; they must show no video bitrate and some audio
        // bitrate.
        waitUntil("audio-only statistics") { rec.stats.drop(n).any { it.videoBitrateKbps == 0 && (it.audioBitrateKbps ?: 0) > 0 } }
        pusher.startCamera()
        assertTrue(stream.videoSource is Camera2Source && !stream.streamClient.field<Boolean>("onlyAudio"))

        assertTrue(pusher.setBitmapAsVideoSource(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)))
        assertTrue(stream.videoSource is BitmapSource)
        // The bitmap source runs without the beauty filter, and restoring the camera puts the
        // filter back.
        assertTrue(filters().isEmpty())
        pusher.restoreCameraVideoSource()
        assertTrue(stream.videoSource is Camera2Source)
        assertEquals(listOf(beauty.filter), filters())

        // The restarted stream keeps its retries and XOR key.
        pusher.changeResolution(640, 360)
        assertEquals(640, stream.videoSource.width)
        // One open connection at the new width shows the restart left no old connection open.
        waitUntil("statistics at the new size") { rec.stats.last().width == 640 && ingest.openConnections() == 1 }
        assertEquals(5, stream.streamClient.field<Int>("retries"))
        assertTrue(SellyStreamCipher.key != null)

        // A configuration set while live reaches the stream.
        pusher.setVideoConfiguration(SellyLiveVideoConfiguration(SellyLiveVideoResolution.RES_960x540, videoFrameRate = 15,
            videoBitRate = 600_000, outputImageOrientation = SellyLiveOrientation.LANDSCAPE_LEFT))
        // 600,000 bps is 600 kbps; the range 550..650 allows for measurement slack.
        waitUntil("statistics of the new configuration") { rec.stats.last().let { it.width == 960 && it.height == 540 && it.videoBitrateKbps in 550..650 } }
        // A direct call on the service after the configuration change still sets 640x360.
        rtmp.changeResolution(640, 360)
        assertEquals(640 to 360, stream.videoSource.width to stream.videoSource.height)

        pusher.stopLive()
        waitUntil("stopped") { !rtmp.isStreaming() && ingest.openConnections() == 0 }
        // stopLive clears the global cipher key.
        assertNull(SellyStreamCipher.key)

        // onPause removes the beauty filter and onResume adds it back; disabling beauty removes it
        // again and tells the engine.
        pusher.onPause()
        assertTrue(filters().isEmpty())
        pusher.onResume()
        assertEquals(listOf(beauty.filter), filters())
        pusher.setBeautyEnabled(false)
        assertTrue(filters().isEmpty())
        assertEquals("enabled=false", beauty.calls.last())
        pusher.release()
        ingest.close()
    }
}
