/*
 * Fixed video sizes, each entry carrying its pixel width and height.
 */
package com.allerix.sellycloudsdk

enum class SellyLiveVideoResolution(val width: Int, val height: Int) {
    RES_480x360(480, 360),
    RES_640x360(640, 360),
    RES_640x480(640, 480),
    RES_854x480(854, 480),
    RES_960x540(960, 540),
    RES_1280x720(1280, 720)
}
