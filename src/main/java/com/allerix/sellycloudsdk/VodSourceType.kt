package com.allerix.sellycloudsdk

/**
 * 播放源类型，由 [VodSourceResolver.detectType] 推断。
 */
enum class VodSourceType {
    /** HTTP / HTTPS 流媒体或文件 */
    NETWORK,
    /** 设备本地的绝对路径，例如 `/storage/emulated/0/Movies/a.mp4` */
    LOCAL_PATH,
    /** `file://` URI */
    FILE_URI,
    /** `asset:///` 资源路径，会被拷贝到 cacheDir 再播放 */
    ASSET,
    /** `content://` URI（媒体库 / 文档提供者），会拷贝到 cacheDir */
    CONTENT_URI,
    /** `android.resource://` URI，以 ContextUri 形式直接返回 */
    ANDROID_RESOURCE,
    /** 无法识别的字符串 */
    UNKNOWN
}
