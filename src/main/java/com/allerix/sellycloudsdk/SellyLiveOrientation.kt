/*
 * Lists three orientations: one portrait and two landscape directions.
 */
package com.allerix.sellycloudsdk

enum class SellyLiveOrientation { PORTRAIT, LANDSCAPE_LEFT, LANDSCAPE_RIGHT }
