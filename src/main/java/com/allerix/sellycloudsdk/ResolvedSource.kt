package com.allerix.sellycloudsdk

import android.net.Uri
import java.io.File

/**
 * 代理播放时对输入源的解析结果
 */
sealed class ResolvedSource {
    /**
     * HTTP(S) 地址。
     * - [url] 为最终可供播放器访问的地址。
     * - [cacheFile] 可选的本地缓存文件。
     */
    data class Url(
        val url: String,
        val cacheFile: File? = null
    ) : ResolvedSource()

    /**
     * Android Content URI。
     */
    data class ContextUri(
        val uri: Uri
    ) : ResolvedSource()
}
