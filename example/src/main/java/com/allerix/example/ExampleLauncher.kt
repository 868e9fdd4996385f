/*
 * Runs ExampleActivity on the JVM through Robolectric, with a JUnit test as the entry point. The
 * test reads system properties, optionally opens an ingest listener, and grants permissions. It
 * registers two cameras and binds the SDK's streaming service. Then it launches the activity and
 * pumps the paused main looper in real time so its delayed stop and release run. The process exit
 * code reports whether the test passed.
 */
package com.allerix.example

import android.Manifest
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.hardware.camera2.CameraManager
import android.os.Looper
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import stubs.servers.StandInServers
import java.time.Duration
import kotlin.system.exitProcess

/**
 * Starts ExampleActivity under Robolectric as the Android host. Settings (system properties):
 * example.seconds, example.port (ingest port, 0 = free), example.url (default: the ingest),
 * example.ingest=false to push with no ingest listening.
 */
object ExampleLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        // JUnitCore supplies the Robolectric runner's Android environment; each failure trace is
        // printed, and the exit code is 0 only on success.
        val result = JUnitCore().run(Host::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    class Host {
        @Test
        fun run() {
            // A non-numeric value makes toInt throw, which fails the test.
            val seconds = System.getProperty("example.seconds", "8").toInt()
            // A blank port means 0, which asks for any free port.
            val port = System.getProperty("example.port", "0").ifBlank { "0" }.toInt()
            // toBoolean is true only for "true" in any case, so any other value runs without an
            // ingest listener, and ingest is then null.
            val ingest = if (System.getProperty("example.ingest", "true").toBoolean()) StandInServers.ingest(port) else null
            // Port choice for the default URL: the ingest's bound port, else a configured positive
            // port, else 1. For example, example.ingest=false with port 0 gives address(1).
            val url = System.getProperty("example.url").orEmpty().ifBlank {
                "rtmp://${StandInServers.address(ingest?.port ?: port.takeIf { it > 0 } ?: 1)}/live/demo"
            }

            // What Android does from the manifest and the device: permissions, two cameras, and the bound service.
            val app = RuntimeEnvironment.getApplication()
            // Grants the camera, microphone and network-state permissions.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_NETWORK_STATE)
            // Registers camera ids "0" and "1" with default characteristics.
            shadowOf(app.getSystemService(CameraManager::class.java))
                .apply { for (id in listOf("0", "1")) addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics()) }
            // Android creates the SDK's service from the name its manifest declares.
            val serviceClass = Class.forName("com.allerix.sellycloudsdk.internal.StreamingService").asSubclass(Service::class.java)
            // Creates the service through its lifecycle so its onBind binder can be returned to
            // bindService calls.
            val service = Robolectric.buildService(serviceClass).create().get()
            // Any bindService for this component now receives the binder created above.
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, serviceClass), service.onBind(Intent()))

            val intent = Intent(app, ExampleActivity::class.java)
                .putExtra(ExampleActivity.EXTRA_URL, url)
                .putExtra(ExampleActivity.EXTRA_SECONDS, seconds)
            // setup drives the activity through create, start and resume, so onCreate schedules
            // the stop and release.
            Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()
            // Runs two seconds past the push time. With 8 seconds this gives 10 s, which covers
            // the stop at 8 s and the release about 1 s later.
            val end = System.currentTimeMillis() + (seconds + 2) * 1000L
            while (System.currentTimeMillis() < end) {
                // idleFor advances the paused main looper's clock by 50 ms and runs due tasks,
                // including the postDelayed callbacks. The sleep keeps this in step with real time
                // so background threads can progress.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(50)
            }
            // Reports how many bytes the ingest received, then closes it; this is skipped when no
            // ingest was opened.
            ingest?.let { println("ingest received ${it.bytes()} bytes"); it.close() }
        }
    }
}
