/*
 * Measures this process's CPU use as a share of all cores over the window since the previous
 * sample, keeping the last reading in object-wide fields. get serves the cached result inside
 * minIntervalMs; otherwise it compares process CPU time and wall time with the stored values.
 * reset clears them so the next call starts a new window.
 */
package com.allerix.sellycloudsdk

import android.os.SystemClock

object CpuUsage {

    private var lastProcCpuTimeMs: Long = -1
    private var lastWallNs: Long = -1
    private var lastResult: Usage? = null

    data class Usage(
        val processPercent: Double,
        val cores: Int,
        val timestampNs: Long
    )

    /**
     * 获取“应用进程 CPU%”（自上次调用以来的窗口）。
     * @param minIntervalMs 最小采样间隔，默认 500ms。小于该间隔直接返回上一次结果，避免抖动。
     */
    @JvmStatic
    @JvmOverloads
    fun getProcessPercent(minIntervalMs: Long = 500): Double {
        return get(minIntervalMs).processPercent
    }

    @JvmStatic
    @JvmOverloads
    fun get(minIntervalMs: Long = 500): Usage {
        val now = System.nanoTime()
        // 避免过于频繁采样
        lastResult?.let {
            val dt = (now - it.timestampNs) / 1_000_000
            if (dt in 0 until minIntervalMs) return it
        }

        val wallNs = SystemClock.elapsedRealtimeNanos()
        val procMs: Long = try {
            android.os.Process.getElapsedCpuTime()
        } catch (_: Throwable) {
            -1
        }

        val cores = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
        // The first call, or one where CPU time can't be read, only records a baseline and reports
        // 0%.
        if (lastProcCpuTimeMs < 0 || lastWallNs < 0 || procMs < 0) {
            // 首次采样，无法计算增量
            lastProcCpuTimeMs = procMs
            lastWallNs = wallNs
            val res = Usage(0.0, cores, now)
            lastResult = res
            return res
        }

        val dProc = (procMs - lastProcCpuTimeMs).coerceAtLeast(0)
        val dWallMs = (wallNs - lastWallNs).coerceAtLeast(0) / 1_000_000.0
        // Normalised by core count: 200 ms of CPU time over 1000 ms on 4 cores gives 200 / 4000 *
        // 100 = 5%.
        val percent = if (dWallMs > 0.0) (dProc.toDouble() / (dWallMs * cores)) * 100.0 else 0.0

        lastProcCpuTimeMs = procMs
        lastWallNs = wallNs

        val res = Usage(percent.coerceIn(0.0, 100.0), cores, now)
        lastResult = res
        return res
    }

    /** 手动重置缓存。*/
    @JvmStatic
    fun reset() {
        lastProcCpuTimeMs = -1
        lastWallNs = -1
        lastResult = null
    }
}
