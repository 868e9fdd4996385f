/*
 * Adds or replaces query parameters on a URL string and returns the new string, keeping no state
 * between calls. appendParams first tries java.net.URI and, when the URL has a scheme and an
 * authority, rebuilds it from the raw scheme, authority, path, merged query and fragment. Any
 * other input is split by plain string indexing instead. Both routes go through mergeQuery, which
 * keeps the existing raw pairs whose keys are not being set and appends the new pairs encoded as
 * UTF-8.
 */
package com.allerix.sellycloudsdk

import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object UrlParamAppender {
    fun appendParams(url: String, params: Map<String, String>): String {
        // With no parameters the input is returned untouched, even if it cannot be parsed.
        if (params.isEmpty()) return url
        val parsed = runCatching { URI(url) }.getOrNull()
        // Inputs such as "mailto:x" (no authority) or a relative path (no scheme) fail this check
        // and go to fallbackAppend.
        if (parsed != null && parsed.scheme != null && parsed.rawAuthority != null) {
            val existingRawQuery = parsed.rawQuery ?: ""
            val merged = mergeQuery(existingRawQuery, params)
            val base = buildString {
                append(parsed.scheme)
                append("://")
                append(parsed.rawAuthority)
                append(parsed.rawPath)
            }
            // Raw parts are used throughout, so escapes already in the URL are not encoded a
            // second time.
            val fragment = parsed.rawFragment?.let { "#$it" } ?: ""
            return if (merged.isEmpty()) base + fragment else base + "?" + merged + fragment
        }
        return fallbackAppend(url, params)
    }

    private data class RawPair(val key: String, val rawPair: String)

    // Plain string splitting for URLs that URI cannot parse or that lack a scheme/authority.
    private fun fallbackAppend(url: String, params: Map<String, String>): String {
        val hashIndex = url.indexOf('#')
        val fragment = if (hashIndex >= 0) url.substring(hashIndex) else ""
        val beforeHash = if (hashIndex >= 0) url.substring(0, hashIndex) else url
        val questionIndex = beforeHash.indexOf('?')
        val base = if (questionIndex >= 0) beforeHash.substring(0, questionIndex) else beforeHash
        /**
         * Everything after the first '?' and before the first '#' is treated as the query.
         */
        val existingRawQuery = if (questionIndex >= 0) beforeHash.substring(questionIndex + 1) else ""
        val merged = mergeQuery(existingRawQuery, params)
        return if (merged.isBlank()) base + fragment else "$base?$merged$fragment"
    }

    private fun mergeQuery(rawQuery: String, params: Map<String, String>): String {
        if (rawQuery.isBlank()) {
            return buildEncodedPairs(params)
        }
        // Existing keys are compared in their raw form with the unencoded new keys.
        val existing = parseRawPairs(rawQuery)
            .filterNot { pair -> params.keys.contains(pair.key) }
        val merged = existing.map { it.rawPair } + buildEncodedPairs(params)
        return merged.filter { it.isNotBlank() }.joinToString("&")
    }

    /**
     * Example: "a=1&b&c=3" with {c: "x y"} gives "a=1&c=x+y", because "b" has no '=' and is
     * dropped.
     */
    private fun parseRawPairs(rawQuery: String): List<RawPair> {
        if (rawQuery.isBlank()) return emptyList()
        return rawQuery.split("&").mapNotNull { pair ->
            if (pair.isBlank()) return@mapNotNull null
            val equalsIndex = pair.indexOf('=')
            if (equalsIndex <= 0) return@mapNotNull null
            val rawKey = pair.substring(0, equalsIndex)
            if (rawKey.isBlank()) return@mapNotNull null
            RawPair(rawKey, pair)
        }
    }

    private fun buildEncodedPairs(params: Map<String, String>): String {
        // URLEncoder uses form encoding, so a space becomes '+'.
        return params.entries.joinToString("&") { (key, value) ->
            URLEncoder.encode(key, StandardCharsets.UTF_8.toString()) +
                "=" +
                URLEncoder.encode(value, StandardCharsets.UTF_8.toString())
        }
    }
}
