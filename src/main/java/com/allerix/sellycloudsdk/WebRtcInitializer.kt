/*
 * Initializes WebRTC's PeerConnectionFactory at most once using double-checked locking on a
 * volatile flag. If the first initialize throws UnsatisfiedLinkError, it tries several native
 * library names and stops at the first that loads, then calls initialize again. An error from that
 * second call propagates and leaves the flag false, so a later call tries again.
 */
package com.allerix.sellycloudsdk

import android.content.Context
import android.util.Log
import org.webrtc.PeerConnectionFactory

/**
 * WebRTC 全局只初始化一次；普通初始化失败时，先手动加载 native 库再重试。
 */
object WebRtcInitializer {
    /**
     * Volatile lets the unlocked fast-path check see a true value written inside the lock.
     */
    @Volatile
    private var initialized = false

    @JvmStatic
    fun ensureInitialized(context: Context) {
        if (initialized) return
        synchronized(this) {
            // Re-checked under the lock because another thread may have finished initializing
            // while this one waited.
            if (initialized) return
            val appCtx = context.applicationContext
            try {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(appCtx)
                        .setEnableInternalTracer(false)
                        .createInitializationOptions()
                )
                // The flag is set only after initialize returns normally.
                initialized = true
                Log.d("WebRtcInitializer", "WebRTC native initialized once (normal)")
            } catch (e: UnsatisfiedLinkError) {
                Log.w("WebRtcInitializer", "Normal initialize failed: ${e.message}. Trying manual System.loadLibrary...")
                // Names are tried in this order, and any Throwable from one is swallowed before
                // moving to the next.
                val candidates = listOf("jingle_peerconnection_so", "jingle_peerconnection", "webrtc")
                var loaded = false
                for (lib in candidates) {
                    try {
                        System.loadLibrary(lib)
                        Log.d("WebRtcInitializer", "Loaded native library: $lib")
                        loaded = true
                        break
                    } catch (_: Throwable) {
                        // try next
                    }
                }
                // 再次初始化，若仍失败则异常直接抛出
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(appCtx)
                        .setEnableInternalTracer(false)
                        .createInitializationOptions()
                )
                initialized = true
                // The second initialize can succeed even when no manual load worked, which is why
                // loaded is only logged.
                Log.d("WebRtcInitializer", "WebRTC native initialized once (after manual load=$loaded)")
            }
        }
    }
}
