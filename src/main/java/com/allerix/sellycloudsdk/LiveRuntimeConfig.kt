package com.allerix.sellycloudsdk

object LiveRuntimeConfig {
    /**
     * Optional proxy address; empty when unset.
     */
    @JvmField
    var proxyAddress: String = ""

    /**
     * Exposed as a plain static field, so Java reads it without accessors.
     */
    @JvmField
    var logEnabled: Boolean = true
}
