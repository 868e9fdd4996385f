package com.pedro.rtmp.flv

/**
 * Process-wide XOR key for outgoing RTMP media, shared by every stream in the process; null while off.
 */
object SellyStreamCipher {
    @Volatile
    var key: ByteArray? = null
        private set

    fun enable(key: ByteArray) {
        this.key = key.copyOf()
    }

    fun disable() {
        key = null
    }
}
