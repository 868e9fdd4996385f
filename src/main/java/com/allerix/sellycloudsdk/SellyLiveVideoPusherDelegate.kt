/*
 * Optional callbacks for pusher status, errors and statistics, each one empty by default.
 */
package com.allerix.sellycloudsdk

/**
 * Callback interface for pusher status.
 */
interface SellyLiveVideoPusherDelegate {
    fun liveStatusDidChanged(status: SellyLiveStatus) {}
    fun onError(error: SellyLiveError) {}
    fun onStatisticsUpdate(stats: SellyLivePusherStats) {}
}
