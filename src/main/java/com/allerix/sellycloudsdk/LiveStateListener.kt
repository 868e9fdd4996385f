/*
 * Callback for push state changes, with optional detail and extras.
 */
package com.allerix.sellycloudsdk

fun interface LiveStateListener {
    fun onLiveStateChanged(state: LiveState, detail: String?, extras: Map<String, Any?>?)
}
