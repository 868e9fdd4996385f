/*
 * Builds publish URLs for RTMP or WHIP from a host, app name and stream name. The host is
 * normalized first, and blank parts are rejected. The protocol-specific base URL is then built,
 * and token and vhost query parameters are added through UrlParamAppender.appendParams.
 */
package com.allerix.sellycloudsdk

import java.net.URI

object LivePushUrlBuilder {
    fun buildPublishUrl(
        protocol: Protocol,
        vhost: String,
        appName: String,
        streamName: String,
        token: String? = null,
        scheme: String? = null
    ): String {
        val normalizedVhost = normalizeHost(vhost)
        // The check runs after normalizing, so a full URL without a parsable host fails here.
        require(normalizedVhost.isNotBlank()) { "vhost is blank" }
        require(appName.isNotBlank()) { "appName is blank" }
        require(streamName.isNotBlank()) { "streamName is blank" }
        return when (protocol) {
            Protocol.RTMP -> buildRtmpUrl(normalizedVhost, appName, streamName, token, scheme)
            Protocol.WHIP -> buildWhipUrl(normalizedVhost, appName, streamName, token, scheme)
        }
    }

    private fun buildRtmpUrl(
        vhost: String,
        appName: String,
        streamName: String,
        token: String?,
        scheme: String?
    ): String {
        // A null or blank scheme falls back to rtmp, and http for WHIP below.
        val useScheme = scheme?.takeIf { it.isNotBlank() } ?: "rtmp"
        val base = "$useScheme://$vhost/$appName/$streamName"
        return appendAuthParams(base, token, vhost)
    }

    private fun buildWhipUrl(
        vhost: String,
        appName: String,
        streamName: String,
        token: String?,
        scheme: String?
    ): String {
        val useScheme = scheme?.takeIf { it.isNotBlank() } ?: "http"
        // App and stream go into the query string as given, without encoding.
        val base = "$useScheme://$vhost/index/api/whip?app=$appName&stream=$streamName"
        return appendAuthParams(base, token, vhost)
    }

    private fun appendAuthParams(base: String, token: String?, vhost: String): String {
        val useToken = token?.takeIf { it.isNotBlank() }
        // buildPublishUrl has already rejected a blank vhost, so calls from it always add the
        // vhost parameter.
        val useVhost = vhost.takeIf { it.isNotBlank() }.orEmpty()
        if (useToken == null && useVhost.isBlank()) {
            return base
        }
        val params = buildMap<String, String> {
            if (useToken != null) {
                put("token", useToken)
            }
            if (useVhost.isNotBlank()) {
                put("vhost", useVhost)
            }
        }
        return UrlParamAppender.appendParams(base, params)
    }

    internal fun normalizeHost(host: String): String {
        val trimmed = host.trim()
        if (trimmed.isBlank()) {
            return trimmed
        }
        // Only input with "://" is parsed, so plain "host:1935" passes through unchanged.
        if (!trimmed.contains("://")) {
            return trimmed
        }
        return try {
            val uri = URI(trimmed)
            buildString {
                append(uri.host ?: "")
                if (uri.port != -1) {
                    append(":").append(uri.port)
                }
            }
        } catch (e: Throwable) {
            trimmed
        }
    }
}
