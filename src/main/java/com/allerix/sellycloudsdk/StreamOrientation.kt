/*
 * Lists the two stream orientations that StreamConfig.orientation can take.
 */
package com.allerix.sellycloudsdk

enum class StreamOrientation {
    /**
     * StreamConfig uses this value by default.
     */
    PORTRAIT,
    LANDSCAPE
}
