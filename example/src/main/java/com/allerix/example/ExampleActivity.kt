/*
 * Shows a minimal RTMP push session. It initializes AlleRixManager, creates an RTMP pusher with a
 * printing delegate, previews into a FrameLayout, starts the front camera and begins pushing. A
 * main-looper handler stops the push after the requested time and releases the pusher one second
 * later.
 */
package com.allerix.example

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.allerix.sellycloudsdk.AlleRixConfig
import com.allerix.sellycloudsdk.AlleRixManager
import com.allerix.sellycloudsdk.SellyLiveCameraPosition
import com.allerix.sellycloudsdk.SellyLiveError
import com.allerix.sellycloudsdk.SellyLiveMode
import com.allerix.sellycloudsdk.SellyLivePusherStats
import com.allerix.sellycloudsdk.SellyLiveStatus
import com.allerix.sellycloudsdk.SellyLiveVideoConfiguration
import com.allerix.sellycloudsdk.SellyLiveVideoPusher
import com.allerix.sellycloudsdk.SellyLiveVideoPusherDelegate

/** Pushes RTMP to the URL it is given, prints the delegate's events, and stops after the given seconds. */
class ExampleActivity : Activity() {

    /**
     * Assigned in onCreate; the delayed stop and release callbacks use it.
     */
    private lateinit var pusher: SellyLiveVideoPusher

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = FrameLayout(this)
        setContentView(layout)
        // A missing URL extra becomes an empty string, and a missing seconds extra defaults to 8.
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        val seconds = intent.getIntExtra(EXTRA_SECONDS, 8)

        // The manager is initialized before the pusher is created. After that come the delegate,
        // the preview, camera capture and then the push.
        AlleRixManager.initialize(this, "example", AlleRixConfig(appName = "live"))
        pusher = SellyLiveVideoPusher.initWithLiveMode(this, SellyLiveMode.RTMP)
        pusher.delegate = object : SellyLiveVideoPusherDelegate {
            override fun liveStatusDidChanged(status: SellyLiveStatus) = println("status: $status")
            override fun onStatisticsUpdate(stats: SellyLivePusherStats) = println("statistics: $stats")
            override fun onError(error: SellyLiveError) = println("error: $error")
        }
        pusher.attachPreview(layout)
        pusher.startRunning(SellyLiveCameraPosition.FRONT, SellyLiveVideoConfiguration.defaultConfiguration())
        pusher.startLiveWithUrl(url)
        println("pushing to $url for $seconds s")

        // With the default 8 seconds, stopLive runs 8000 ms after onCreate and release runs at
        // about 9000 ms.
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            pusher.stopLive()
            // Released a moment later, so the Stopped state still reaches the delegate.
            handler.postDelayed({ pusher.release() }, 1000)
        }, seconds * 1000L)
    }

    /**
     * Intent extra keys; ExampleLauncher sets both when it starts this activity.
     */
    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_SECONDS = "seconds"
    }
}
