/*
 * Tests small SDK helpers under Robolectric, one per test: the picture-in-picture controller, the
 * performance monitor and CPU readings, NetworkStateManager's listener dispatch, the capture
 * format comparators, and UdpSocket over loopback. The only shared state is the
 * NetworkStateManager singleton, which tearDown releases after each test. Time checks advance the
 * paused main looper with idleFor and add a real sleep where frames per second are measured.
 */
package com.allerix.sellycloudsdk.misc

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.util.Rational
import android.view.View
import com.allerix.sellycloudsdk.CaptureDecisionByLong
import com.allerix.sellycloudsdk.CaptureDecisionByLongAndShort
import com.allerix.sellycloudsdk.CaptureDecisionTieBreakA
import com.allerix.sellycloudsdk.CpuUsage
import com.allerix.sellycloudsdk.NetworkStateManager
import com.allerix.sellycloudsdk.PerformanceMonitor
import com.allerix.sellycloudsdk.SellyPipAction
import com.allerix.sellycloudsdk.SellyPipController
import com.allerix.sellycloudsdk.ThenByFramerate
import com.allerix.sellycloudsdk.ThenByHeight
import com.allerix.sellycloudsdk.WidthOrder
import com.pedro.common.socket.base.SocketType
import com.pedro.common.socket.base.UdpType
import com.pedro.srt.mpeg2ts.MpegTsPacket
import com.pedro.udp.utils.UdpSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.webrtc.CameraEnumerationAndroid.CaptureFormat
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HelperJobsTest {

    /**
     * Keeps the last params passed in, so the test can read the aspect ratio and actions the
     * controller built.
     */
    class PipActivity : Activity() {
        var params: PictureInPictureParams? = null
        override fun enterPictureInPictureMode(params: PictureInPictureParams): Boolean {
            this.params = params
            return super.enterPictureInPictureMode(params)
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The manager is a process-wide singleton, so it is released after every test.
     */
    @After
    fun tearDown() = NetworkStateManager.getInstance().release()

    @Test
    fun pipEntersWithTheViewAspectRatioAndActions() {
        val activity = Robolectric.buildActivity(PipActivity::class.java).setup().get()
        // Laid out at 1280x720, which reduces to 16:9.
        val view = View(activity).apply { layout(0, 0, 1280, 720) }
        // An immutable broadcast intent for the action button.
        val intent = PendingIntent.getBroadcast(activity, 0, Intent("pause"), PendingIntent.FLAG_IMMUTABLE)
        val action = SellyPipAction(android.R.drawable.ic_media_pause, "Pause", intent)

        assertTrue(SellyPipController(activity).enterPictureInPictureMode(view, listOf(action)))

        // The activity reports that it is in picture-in-picture mode after the call.
        assertTrue(activity.isInPictureInPictureMode)
        assertEquals(Rational(16, 9), activity.params!!.aspectRatio)
        assertEquals("Pause", activity.params!!.actions.single().title)
        // A view that is not laid out falls back to 16:9; one wider than the system allows is held to 239:100.
        SellyPipController(activity).enterPictureInPictureMode(View(activity))
        // A view with no size falls back to 16:9.
        assertEquals(Rational(16, 9), activity.params!!.aspectRatio)
        SellyPipController(activity).enterPictureInPictureMode(View(activity).apply { layout(0, 0, 3000, 720) })
        // 3000x720 is about 4.17:1, wider than 239:100 (2.39:1), so the ratio is clamped to that.
        assertEquals(Rational(239, 100), activity.params!!.aspectRatio)
    }

    @Test
    fun performanceMonitorReportsWhileStartedOnly() {
        var updates = 0
        var fps = -1
        val monitor = PerformanceMonitor(app)
        monitor.setListener(object : PerformanceMonitor.PerformanceListener {
            override fun onPerformanceUpdate(cpuUsage: Float, memoryUsageMB: Long, fpsEstimate: Int) {
                // Every update must give a CPU percentage in 0..100.
                assertTrue(cpuUsage in 0f..100f)
                updates++
                fps = fpsEstimate
            }
        })
        monitor.startMonitoring()
        // Three seconds of looper time must give at least three updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue("updates while started: $updates", updates >= 3)
        // 24 frames rendered over about a second of real time.
        repeat(24) { monitor.onFrameRendered() }
        // A real sleep lets about a second of wall time pass for the 24 frames; one more looper
        // second then lets an update report the estimate.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // For 24 frames in about a second, the estimate must fall between 15 and 24.
        assertTrue("fps: $fps", fps in 15..24)

        monitor.stopMonitoring()
        // After stopping, three more looper seconds must add no update.
        val stopped = updates
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(stopped, updates)

        // CpuUsage readings are checked on their own: percentages in 0..100 and at least one core.
        val usage = CpuUsage.get(0)
        assertTrue(usage.processPercent in 0.0..100.0 && usage.cores >= 1)
        assertTrue(CpuUsage.getProcessPercent(0) in 0.0..100.0)
    }

    @Test
    fun networkListenersHearAvailableAndLost() {
        // The permission lets the manager read network state.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val validated = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        // The active network gets internet and validated capabilities, so the manager starts with
        // the network up.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, validated)
        val manager = NetworkStateManager.getInstance()
        manager.initialize(app)
        val events = mutableListOf<String>()
        val listener = object : NetworkStateManager.NetworkStateListener {
            override fun onNetworkAvailable() { events += "available" }
            override fun onNetworkLost() { events += "lost" }
        }
        // One that removes itself on the first loss, ahead of the other.
        manager.addNetworkStateListener(object : NetworkStateManager.NetworkStateListener {
            override fun onNetworkAvailable() {}
            // Removes itself while the loss is being dispatched; the other listener must still get
            // "lost".
            override fun onNetworkLost() { manager.removeNetworkStateListener(this) }
        })
        manager.addNetworkStateListener(listener)
        // The manager registered exactly one callback with ConnectivityManager.
        val callback = shadowOf(cm).networkCallbacks.single()
        // Two distinct network handles, by id.
        val network = ShadowNetwork.newInstance(7)
        val next = ShadowNetwork.newInstance(8)

        // Already up at initialize: a validated capability update is no transition.
        callback.onCapabilitiesChanged(network, validated)
        // Losing the current network gives "lost", and its return gives "available".
        callback.onLost(network)
        callback.onAvailable(network)
        // A handover: the old network goes while the next one is up.
        callback.onAvailable(next)
        // The expected list holds one loss, so neither the old network going during the handover
        // nor the loss after removal reaches the listener as "lost".
        callback.onLost(network)
        manager.removeNetworkStateListener(listener)
        callback.onLost(next)

        assertEquals(listOf("lost", "available", "available"), events)
    }

    @Test
    fun captureFormatsSortAsTheComparatorsSay() {
        // The frame rate is given in thousandths, as CaptureFormat's range takes it, with a
        // minimum of 15 fps.
        fun f(w: Int, h: Int, fps: Int = 30) = CaptureFormat(w, h, 15_000, fps * 1000)
        // Labels such as 1280x720@30, with the maximum frame rate back in whole fps.
        fun List<CaptureFormat>.sizes() = map { "${it.width}x${it.height}@${it.framerate.max / 1000}" }
        val formats = listOf(f(640, 480), f(1280, 720), f(1920, 1080), f(1280, 960), f(720, 1280))

        // Against a long edge of 1280, the three formats whose long edge is 1280 come first:
        // 1280x720, then portrait 720x1280, then 1280x960. 640x480 and 1920x1080 follow.
        assertEquals(listOf("1280x720@30", "720x1280@30", "1280x960@30", "640x480@30", "1920x1080@30"),
            formats.sortedWith(CaptureDecisionTieBreakA(CaptureDecisionByLong(1280))).sizes())
        // Adding a 720 short edge gives the same order for these formats.
        assertEquals(listOf("1280x720@30", "720x1280@30", "1280x960@30", "640x480@30", "1920x1080@30"),
            formats.sortedWith(CaptureDecisionTieBreakA(CaptureDecisionByLongAndShort(1280, 720))).sizes())
        // Sorted by width, then height, then frame rate, each ascending, so the two 1280x720
        // entries split as 30 before 60.
        assertEquals(listOf("640x480@30", "1280x720@30", "1280x720@60", "1280x960@30"),
            listOf(f(1280, 960), f(640, 480), f(1280, 720, 60), f(1280, 720))
                .sortedWith(ThenByFramerate(ThenByHeight(WidthOrder()))).sizes())
    }

    @Test
    fun udpSocketCarriesTsPacketsOverLoopback() = runBlocking {
        // A plain Java socket on loopback with a free port plays the remote end.
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { peer ->
            val socket = UdpSocket(SocketType.JAVA, "127.0.0.1", UdpType.UNICAST, peer.localPort, 2000)
            socket.connect()
            // 188 bytes, the size of one MPEG-TS packet.
            val packet = ByteArray(188) { (it + 0x47).toByte() }
            // write returns the number of bytes sent.
            assertEquals(188, socket.write(MpegTsPacket(packet)))

            // Takes up to 1500 bytes per datagram; the copy is cut to the bytes that arrived.
            val received = DatagramPacket(ByteArray(1500), 1500).also { peer.receive(it) }
            assertEquals(packet.toList(), received.data.copyOf(received.length).toList())
            // Echoes back to the address the datagram came from, which is UdpSocket's own local
            // port.
            peer.send(DatagramPacket(packet, 188, received.socketAddress))
            // readBuffer returns the datagram that was received.
            assertEquals(packet.toList(), socket.readBuffer().toList())
            socket.close()
        }
    }
}
