/*
 * Turns a playback address string into a ResolvedSource the player can open. detectType classifies
 * the string by its prefix, and resolve dispatches on that type. Network and android.resource
 * addresses pass through unchanged. Local paths and file URIs are checked for existence and
 * readability first. Asset and content sources are copied into subfolders of the app cache
 * directory and returned as file URLs. Both copy helpers write to a ".tmp" sibling and then move
 * it onto the target name, deleting the temp file if anything throws.
 */
package com.allerix.sellycloudsdk

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import java.io.File
import java.io.FileNotFoundException

/**
 * 将各种 URL / URI 解析为可播放的 [ResolvedSource]。
 *
 * asset 与 content URI 会被拷贝到 `cacheDir` 下的缓存目录后再播放。
 */
object VodSourceResolver {
    private const val TAG = "VodSourceResolver"

    private const val SCHEME_HTTP = "http://"
    private const val SCHEME_HTTPS = "https://"
    private const val SCHEME_FILE = "file://"
    private const val SCHEME_ASSET = "asset:///"
    private const val SCHEME_CONTENT = "content://"
    private const val SCHEME_ANDROID_RESOURCE = "android.resource://"

    private const val ASSET_CACHE_DIR = "vod_assets"
    private const val CONTENT_CACHE_DIR = "vod_content"

    fun detectType(url: String): VodSourceType {
        if (url.isBlank()) return VodSourceType.UNKNOWN
        val trimmed = url.trim()
        return when {
            trimmed.startsWith(SCHEME_CONTENT, ignoreCase = true) -> VodSourceType.CONTENT_URI
            trimmed.startsWith(SCHEME_ANDROID_RESOURCE, ignoreCase = true) -> VodSourceType.ANDROID_RESOURCE
            trimmed.startsWith(SCHEME_ASSET, ignoreCase = true) -> VodSourceType.ASSET
            trimmed.startsWith(SCHEME_FILE, ignoreCase = true) -> VodSourceType.FILE_URI
            trimmed.startsWith(SCHEME_HTTP, ignoreCase = true) -> VodSourceType.NETWORK
            trimmed.startsWith(SCHEME_HTTPS, ignoreCase = true) -> VodSourceType.NETWORK
            trimmed.startsWith("/") -> VodSourceType.LOCAL_PATH
            else -> VodSourceType.UNKNOWN
        }
    }

    /**
     * Every type other than NETWORK and UNKNOWN counts as local, including CONTENT_URI and
     * ANDROID_RESOURCE.
     */
    fun isLocalSource(type: VodSourceType): Boolean {
        return type != VodSourceType.NETWORK && type != VodSourceType.UNKNOWN
    }

    fun resolve(
        context: Context,
        url: String,
        instanceId: String = ""
    ): ResolvedSource {
        // Trimming here means the helpers get the cleaned string. UNKNOWN throws
        // IllegalArgumentException, and the helpers can throw FileNotFoundException or
        // SecurityException.
        val trimmed = url.trim()
        val type = detectType(trimmed)
        return when (type) {
            VodSourceType.NETWORK -> ResolvedSource.Url(trimmed)
            VodSourceType.LOCAL_PATH -> resolveLocalPath(trimmed)
            VodSourceType.FILE_URI -> resolveFileUri(trimmed)
            VodSourceType.ASSET -> resolveAsset(context, trimmed)
            // instanceId is used only on this branch, as the prefix of the cache file name; the
            // empty default gives names starting with "_".
            VodSourceType.CONTENT_URI -> resolveContentUri(context, Uri.parse(trimmed), instanceId)
            VodSourceType.ANDROID_RESOURCE -> ResolvedSource.ContextUri(Uri.parse(trimmed))
            VodSourceType.UNKNOWN -> throw IllegalArgumentException("不支持的播放地址格式: $trimmed")
        }
    }

    private fun resolveLocalPath(path: String): ResolvedSource {
        val file = File(path)
        if (!file.exists()) {
            throw FileNotFoundException("本地文件不存在: $path")
        }
        if (!file.canRead()) {
            throw SecurityException("无权限读取文件: $path")
        }
        return ResolvedSource.Url(Uri.fromFile(file).toString())
    }

    private fun resolveFileUri(fileUri: String): ResolvedSource {
        val uri = Uri.parse(fileUri)
        // When the URI has no path, both checks are skipped and the string is still returned.
        uri.path?.let { path ->
            val file = File(path)
            if (!file.exists()) {
                throw FileNotFoundException("本地文件不存在: $path")
            }
            if (!file.canRead()) {
                throw SecurityException("无权限读取文件: $path")
            }
        }
        return ResolvedSource.Url(fileUri)
    }

    private fun resolveAsset(context: Context, assetUrl: String): ResolvedSource {
        val assetPath = assetUrl.substring(SCHEME_ASSET.length)
        if (assetPath.isBlank()) {
            throw IllegalArgumentException("asset 路径不能为空")
        }
        val assets = context.assets
        try {
            // Opening and closing the asset probes for it before any cache directory is made; any
            // error becomes FileNotFoundException.
            assets.open(assetPath).close()
        } catch (e: Exception) {
            throw FileNotFoundException("asset 文件未找到: $assetPath")
        }

        val cacheDir = File(context.cacheDir, ASSET_CACHE_DIR)
        val targetFile = File(cacheDir, assetPath)
        // An existing non-empty copy is reused without comparing contents, and a zero-length file
        // is treated as missing.
        if (!targetFile.exists() || targetFile.length() == 0L) {
            copyAssetToCache(context, assetPath, targetFile)
        }
        return ResolvedSource.Url(Uri.fromFile(targetFile).toString())
    }

    private fun resolveContentUri(
        context: Context,
        contentUri: Uri,
        instanceId: String
    ): ResolvedSource {
        val cacheDir = File(context.cacheDir, CONTENT_CACHE_DIR)
        val targetFile = buildContentCacheFile(context, contentUri, cacheDir, instanceId)
        // Unlike assets, content is copied again on every resolve, overwriting a file with the
        // same name.
        copyContentUriToCache(context, contentUri, targetFile)
        Log.i(TAG, "Resolved content URI to cache file: ${targetFile.absolutePath}")
        return ResolvedSource.Url(Uri.fromFile(targetFile).toString(), targetFile)
    }

    private fun buildContentCacheFile(
        context: Context,
        contentUri: Uri,
        cacheDir: File,
        instanceId: String
    ): File {
        // The hash is turned into unsigned hex, so a hashCode of -1 gives "ffffffff" rather than a
        // negative number.
        val uriHash = contentUri.toString().hashCode().toUInt().toString(16)
        val displayName = queryDisplayName(context, contentUri)
        // This fallback is used when the display name is missing or sanitizes to an empty string.
        val safeName = sanitizeFileName(displayName).ifBlank { "content_${uriHash}.mp4" }
        // For example, instanceId "p1", hash "1a2b" and name "clip.mp4" give "p1_1a2b_clip.mp4".
        return File(cacheDir, "${instanceId}_$uriHash${'_'}$safeName")
    }

    private fun queryDisplayName(context: Context, contentUri: Uri): String? {
        // Any failure from the query becomes null, which leads to the hash-based fallback name.
        return runCatching {
            context.contentResolver.query(
                contentUri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null
            )?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // Only the first row is read, and a missing column yields null.
                if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
            }
        }.getOrNull()
    }

    private fun sanitizeFileName(rawName: String?): String {
        // Drops any directory part, replaces characters outside [A-Za-z0-9._-] with '_', then
        // trims '_' and '.' from both ends. For example, "My Clip.mp4" becomes "My_Clip.mp4",
        // "..hidden_" becomes "hidden", and null becomes "".
        val name = rawName?.substringAfterLast('/')
        val sanitized = name?.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return sanitized?.trim('_', '.') ?: ""
    }

    private fun copyAssetToCache(context: Context, assetPath: String, targetFile: File) {
        // Asset paths with subfolders need their nested parent directories created here.
        targetFile.parentFile?.mkdirs()
        val tmpFile = File(targetFile.parentFile, targetFile.name + ".tmp")
        try {
            context.assets.open(assetPath).use { input ->
                tmpFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            // If the rename fails, the temp file is copied over the target and then removed.
            if (!tmpFile.renameTo(targetFile)) {
                tmpFile.copyTo(targetFile, overwrite = true)
                tmpFile.delete()
            }
        } catch (e: Exception) {
            // The temp file is removed and the original exception is rethrown to the caller.
            tmpFile.delete()
            throw e
        }
    }

    private fun copyContentUriToCache(context: Context, contentUri: Uri, targetFile: File) {
        targetFile.parentFile?.mkdirs()
        val tmpFile = File(targetFile.parentFile, targetFile.name + ".tmp")
        try {
            // A null stream is turned into FileNotFoundException inside the try block, so the temp
            // cleanup still runs.
            context.contentResolver.openInputStream(contentUri).use { input ->
                if (input == null) {
                    throw FileNotFoundException("content uri 无法打开: $contentUri")
                }
                tmpFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            if (!tmpFile.renameTo(targetFile)) {
                tmpFile.copyTo(targetFile, overwrite = true)
                tmpFile.delete()
            }
        } catch (e: Exception) {
            tmpFile.delete()
            throw e
        }
    }
}
