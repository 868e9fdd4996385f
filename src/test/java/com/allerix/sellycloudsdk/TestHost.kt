package com.allerix.sellycloudsdk

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.hardware.camera2.CameraManager
import android.os.Looper
import com.allerix.sellycloudsdk.internal.StreamingService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.time.Duration

/** The host's part under Robolectric: device, grants, and what Android does from the manifest. */
object TestHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Grants the runtime permissions, adds [cameras] cameras, creates StreamingService and hands its binder to bindService. */
    internal fun install(cameras: Int = 2): StreamingService {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_NETWORK_STATE)
        val cm = shadowOf(app.getSystemService(CameraManager::class.java))
        repeat(cameras) { cm.addCamera("$it", ShadowCameraCharacteristics.newCameraCharacteristics()) }
        val svc = Robolectric.buildService(StreamingService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, StreamingService::class.java), svc.onBind(Intent()))
        return svc
    }

    /** Lets network threads work for 20 ms of real time and runs the paused main looper [fakeMs] ahead. */
    fun step(fakeMs: Long = 20) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(fakeMs))
    }

    /** Steps until [done] holds. */
    fun waitUntil(what: String, timeoutMs: Long = 10_000, fakeStepMs: Long = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            step(fakeStepMs)
        }
    }

    fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do step() while (System.currentTimeMillis() < end)
    }

    /** Reads a private field, searching superclasses too. */
    @Suppress("UNCHECKED_CAST")
    fun <T> Any.field(name: String): T = generateSequence<Class<*>>(javaClass) { it.superclass }
        .firstNotNullOf { c -> c.declaredFields.firstOrNull { it.name == name } }
        .apply { isAccessible = true }.get(this) as T
}
