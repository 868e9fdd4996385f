/*
 * Maps numeric call-type codes to CallType values, with ONE_TO_ONE as the fallback.
 */
package com.allerix.sellycloudsdk.interactive

enum class CallType(val code: Int) {
    ONE_TO_ONE(0),
    GROUP(1);

    companion object {
        /**
         * Both a null code and an unmatched code such as 5 yield ONE_TO_ONE.
         */
        fun fromCode(code: Int?): CallType =
            values().firstOrNull { it.code == code } ?: ONE_TO_ONE
    }
}
