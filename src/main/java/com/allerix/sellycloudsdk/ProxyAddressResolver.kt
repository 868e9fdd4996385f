/*
 * Asks a local proxy, by HTTP GET, for a service node IP and returns it, or null on any failure.
 * resolveRealIp hands off to requestRealIpAddressInBackground, which runs performHttpRequest and
 * then parseIpFromResponse on a new single-thread executor, blocking the caller for up to
 * REQUEST_TIMEOUT_SECONDS. A non-200 status, bad JSON, a missing ip, a timeout and thrown
 * exceptions are all logged and turned into null.
 */
package com.allerix.sellycloudsdk

import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.text.Charsets

/**
 * 代理地址解析器
 * 
 * 用于解析本地代理地址，获取真实的服务节点IP地址
 */
object ProxyAddressResolver {

    /**
     * 推流类型，对应 SDK Header 中的 domain/media_type。
     *
     * Every mode currently carries a blank domainHeader, so performHttpRequest adds no domain
     * header for any of them.
     */
    enum class StreamMode(val domainHeader: String) {
        RTMP(""),
        RTC(""),
        SIGNALING("")
    }

    private const val TAG = "ProxyAddressResolver"

    /** HTTP请求超时时间（秒） */
    private const val REQUEST_TIMEOUT_SECONDS = 1L

    /**
     * 解析本地代理地址，获取真实IP
     * 
     * @param proxyBaseUrl 本地代理地址，如 "http://10.255.206.106:9999"
     * @return 真实IP地址，如果解析失败返回 null
     */
    fun resolveRealIp(proxyBaseUrl: String, mode: StreamMode): String? {
        Log.d(TAG, "开始解析真实IP, proxy=$proxyBaseUrl, mode=${mode.name}")

        // 验证输入参数
        if (proxyBaseUrl.isBlank()) {
            return null
        }

        return try {
            // 在后台线程中执行网络请求
            requestRealIpAddressInBackground(proxyBaseUrl, mode)
        } catch (e: Exception) {
            Log.e(TAG, "解析异常: ${e.message}", e)
            null
        }
    }

    /**
     * 在后台线程中请求真实IP地址
     * 
     * @param localUrl 本地代理服务的URL
     * @return 真实IP地址，如果请求失败或超时返回 null
     */
    private fun requestRealIpAddressInBackground(localUrl: String, mode: StreamMode): String? {
        Log.d(TAG, "在后台线程请求真实IP地址... (超时: ${REQUEST_TIMEOUT_SECONDS}秒)")
        // The lowercase name is only used in the log line below; the header that is sent uses the
        // enum name as declared.
        val mediaType = mode.name.lowercase()
        Log.d(TAG, "发送HTTP请求到: $localUrl/live/sdk/node-ip (mode=$mediaType)")

        return try {
            // Each call creates a new executor, so each resolve gets its own worker thread; the
            // finally block below shuts it down once the wait ends.
            val executor = Executors.newSingleThreadExecutor()
            val future: Future<String?> = executor.submit(Callable {
                // Failures inside the task are caught here and returned as null, so the wait below
                // mostly sees a normal result rather than an ExecutionException.
                try {
                    val response = performHttpRequest(localUrl, mode)
                    parseIpFromResponse(response)
                } catch (e: Exception) {
                    Log.e(TAG, "HTTP请求执行异常: ${e.message}", e)
                    null
                }
            })

            // The wait is capped at 1 second, which is shorter than the 5-second connect and read
            // timeouts, so a slow proxy ends in the TimeoutException branch.
            try {
                // 等待结果，如果超时则抛出 TimeoutException
                future.get(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            } catch (e: TimeoutException) {
                Log.e(TAG, "HTTP请求超时 (${REQUEST_TIMEOUT_SECONDS}秒)")
                // cancel(true) interrupts the worker thread that is running the abandoned request.
                future.cancel(true)
                null
            } catch (e: ExecutionException) {
                Log.e(TAG, "HTTP请求执行异常: ${e.cause?.message}", e.cause)
                null
            } finally {
                executor.shutdownNow()
            }
        } catch (e: Exception) {
            Log.e(TAG, "后台HTTP请求异常: ${e.message}", e)
            null
        }
    }

    /**
     * 执行HTTP请求获取代理网关IP
     * 
     * @param baseUrl 本地代理服务的基础URL
     * @return 服务器返回的JSON响应，如果失败返回 null
     */
     private fun performHttpRequest(baseUrl: String, mode: StreamMode): String? {
        val endpoint = "/live/sdk/node-ip"
        val fullUrl = "${baseUrl.trimEnd('/')}$endpoint"
        val url = URL(fullUrl)

        // 创建 HttpURLConnection 连接
        val connection = url.openConnection() as HttpURLConnection
        
        // 设置 HTTP 方法为 GET
        connection.requestMethod = "GET"
        
        // 设置请求头
        connection.setRequestProperty("sdk_version", "1.0.0")
        if (mode.domainHeader.isNotBlank()) {
            connection.setRequestProperty("domain", mode.domainHeader)
        }
        connection.setRequestProperty("token", UUID.randomUUID().toString())
        // media_type carries the enum name as declared, for example RTMP, not the lowercase form
        // logged earlier.
        connection.setRequestProperty("media_type", mode.name)
        connection.setRequestProperty("Accept", "application/json")
        
        // 设置超时时间
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        
        Log.d(TAG, "请求头设置完成，开始连接... (domain=${mode.domainHeader})")
        
         // 获取响应码
        val responseCode = connection.responseCode
        Log.d(TAG, "HTTP 响应码: $responseCode")
        
         // Only status 200 reads the body; any other code, including other 2xx codes, yields null.
         return if (responseCode == 200) {
            // HTTP 200 OK: 读取响应数据流
            val response = connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                reader.readText()
            }
            Log.d(TAG, "HTTP 响应内容: $response")
            response
         } else {
            // HTTP 返回其他错误状态码
            Log.e(TAG, "HTTP 请求失败，响应码: $responseCode")
            // The error body is not read, so the connection is closed rather than left holding it.
            connection.disconnect()
            null
        }
    }

    /**
     * 从JSON响应中解析出IP地址
     * 
     * @param jsonResponse 服务器返回的JSON响应
     * @return 解析出的IP地址，如果解析失败返回 null
     */
    private fun parseIpFromResponse(jsonResponse: String?): String? {
        // Null means performHttpRequest got a non-200 status, and empty means a 200 response with
        // no body.
        if (jsonResponse.isNullOrEmpty()) {
            return null
        }

        Log.d(TAG, "开始解析JSON响应...")

        return try {
            // Text that is not a JSON object throws here and falls into the catch, which returns
            // null.
            val jsonObject = JSONObject(jsonResponse)
            val ip = jsonObject.optString("ip", "")
            
            // A missing ip key and an ip of empty string both end as null, because optString falls
            // back to "".
            if (ip.isNotEmpty()) {
                Log.d(TAG, "解析到IP: $ip")
                ip
            } else {
                Log.w(TAG, "JSON响应中未找到 'ip' 字段")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "JSON解析异常: ${e.message}", e)
            null
        }
    }

}
