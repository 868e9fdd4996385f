/*
 * Describes one PiP button, which SellyPipController turns into a RemoteAction.
 */
package com.allerix.sellycloudsdk

import android.app.PendingIntent

import androidx.annotation.DrawableRes

data class SellyPipAction(
    @DrawableRes val iconRes: Int,
    val title: String,
    val intent: PendingIntent
)
