package com.allerix.sellycloudsdk

import android.content.Context

object AlleRixManager {

    @Volatile
    var config: AlleRixConfig = AlleRixConfig()
        private set

    @Volatile
    var isInitialized: Boolean = false
        private set

    @Volatile
    var appContext: Context? = null
        private set

    fun initialize(context: Context, appId: String, config: AlleRixConfig? = null) {
        // Example: appId " demo " with no config gives appId "demo" and appName "demo". A blank
        // appName also falls back to the trimmed appId.
        val resolved = (config ?: AlleRixConfig()).copy(
            appId = appId.trim(),
            appName = config?.appName?.takeIf { it.isNotBlank() } ?: appId.trim()
        )
        // Only the application context is kept, so a passed Activity is not retained.
        this.appContext = context.applicationContext
        this.config = resolved
        // Start network state tracking with the application context.
        NetworkStateManager.getInstance().initialize(context.applicationContext)
        // Propagate the log-enable flag to the runtime config.
        LiveRuntimeConfig.logEnabled = resolved.logEnabled
        // Set last. Because both fields are volatile, a reader that sees true also sees the config
        // and appContext written above.
        isInitialized = true
    }

    /**
     * 设置 HTTPS 加速代理地址。
     *
     * 该方法可在 [initialize] 之前或之后调用．
     *
     * @param[address] 代理地址（例如 "http://proxy.example.com:8080"）．
     *                 传入 null 或空字符串将清除代理地址．
     * @throws IllegalArgumentException 当地址非空且不以 `http://` 或 `https://`
     *                                  开头时抛出．
     */
    @JvmStatic
    fun setProxyAddress(address: String?) {
        // Null and whitespace-only input both become "", which clears the proxy.
        val normalized = address?.trim().orEmpty()
        require(
            normalized.isEmpty() ||
                normalized.startsWith("http://") ||
                normalized.startsWith("https://")
        ) {
            "proxyAddress must start with http:// or https://, got: $normalized"
        }
        // A cleared proxy is stored as "", not null; getProxyAddress reports it as null.
        LiveRuntimeConfig.proxyAddress = normalized
    }

    /**
     * 获取当前配置的 HTTPS 代理地址．
     *
     * @return 代理地址字符串（例如 "http://proxy.example.com:8080"），
     *         若未设置或为空白则返回 null．
     */
    @JvmStatic
    fun getProxyAddress(): String? {
        val addr = LiveRuntimeConfig.proxyAddress
        return if (addr.isNullOrBlank()) null else addr
    }
}
