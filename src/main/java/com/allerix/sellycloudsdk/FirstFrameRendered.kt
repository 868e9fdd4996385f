/*
 * Dispatches the Playing state first, then triggers the owner's first-frame notification.
 */
package com.allerix.sellycloudsdk

internal suspend fun firstFrameRendered(owner: WhepClient) {
    owner.dispatchState(SCPlayerState.SCPlayerStatePlaying, "First frame rendered")
    owner.notifyFirstFrameRendered()
}
