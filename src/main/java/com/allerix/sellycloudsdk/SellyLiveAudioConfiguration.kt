/*
 * A data class with a single Int field, placeholder, which defaults to zero.
 */
package com.allerix.sellycloudsdk

data class SellyLiveAudioConfiguration(
    val placeholder: Int = 0
)
