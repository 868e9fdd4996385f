/*
 * Holds mutable video encoding settings; the defaults give 1280x720 portrait at 25 fps, with lower
 * floors for frame rate and bit rate.
 */
package com.allerix.sellycloudsdk

data class SellyLiveVideoConfiguration(
    var videoSize: SellyLiveVideoResolution = SellyLiveVideoResolution.RES_1280x720,
    var videoFrameRate: Int = 25,
    var videoMinFrameRate: Int = 15,
    var videoBitRate: Int = 1024_000,
    var videoMinBitRate: Int = 512_000,
    var videoMaxKeyframeInterval: Int = 1,
    var outputImageOrientation: SellyLiveOrientation = SellyLiveOrientation.PORTRAIT
) {
    companion object {
        /**
         * Each call builds a fresh instance, so changing one never alters another.
         */
        fun defaultConfiguration(): SellyLiveVideoConfiguration = SellyLiveVideoConfiguration()
    }
}
