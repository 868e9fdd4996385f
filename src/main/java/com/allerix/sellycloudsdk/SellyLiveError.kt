/*
 * Describes an error by a string code and message, with an optional cause that defaults to null.
 */
package com.allerix.sellycloudsdk

data class SellyLiveError(
    val code: String,
    val message: String,
    val cause: Throwable? = null
)
