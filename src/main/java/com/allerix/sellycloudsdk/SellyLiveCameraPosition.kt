/*
 * Enumerates two camera positions, FRONT and BACK, with no extra data.
 */
package com.allerix.sellycloudsdk

enum class SellyLiveCameraPosition { FRONT, BACK }
