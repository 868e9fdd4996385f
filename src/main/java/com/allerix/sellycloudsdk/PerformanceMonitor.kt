package com.allerix.sellycloudsdk

import android.content.Context
import android.os.Debug
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicInteger

class PerformanceMonitor(private val context: Context) {
    
    interface PerformanceListener {
        fun onPerformanceUpdate(cpuUsage: Float, memoryUsageMB: Long, fpsEstimate: Int)
    }
    
    /**
     * Updates are posted to the main looper, so the listener always runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var isMonitoring = false
    private var monitoringRunnable: Runnable? = null
    private var listener: PerformanceListener? = null
    
    // FPS calculation
    private var lastFpsTime = System.currentTimeMillis()
    private val frameCount = AtomicInteger()
    private var lastFps = 0
    
    /** Counts one rendered video frame; the app calls it for each video frame it draws. */
    fun onFrameRendered() {
        frameCount.incrementAndGet()
    }
    
    fun setListener(listener: PerformanceListener) {
        this.listener = listener
    }
    
    fun startMonitoring() {
        // A second start is ignored, so only one update loop exists.
        if (isMonitoring) return
        
        isMonitoring = true
        monitoringRunnable = object : Runnable {
            override fun run() {
                // Checking the flag ends the chain even if a run was already executing when
                // stopMonitoring() removed callbacks.
                if (isMonitoring) {
                    val cpuUsage = getCpuUsage()
                    val memoryUsage = getMemoryUsage()
                    val fps = calculateFPS()

                    listener?.onPerformanceUpdate(cpuUsage, memoryUsage, fps)
                    
                    // Schedule next update in 1 second
                    handler.postDelayed(this, 1000)
                }
            }
        }
        handler.post(monitoringRunnable!!)
    }
    
    fun stopMonitoring() {
        isMonitoring = false
        monitoringRunnable?.let { handler.removeCallbacks(it) }
    }
    
    private fun getCpuUsage(): Float {
        return CpuUsage.getProcessPercent(1000).toFloat()
    }
    
    private fun getMemoryUsage(): Long {
        val memoryInfo = Debug.MemoryInfo()
        Debug.getMemoryInfo(memoryInfo)
        // totalPss is in kB; integer division truncates, e.g. 205000 / 1024 = 200 MB.
        return (memoryInfo.totalPss / 1024).toLong() // Total PSS memory in MB
    }
    
    private fun calculateFPS(): Int {
        // Counts the frames reported through onFrameRendered, e.g. 45 frames over 1500 ms gives
        // 45 * 1000 / 1500 = 30.
        val currentTime = System.currentTimeMillis()
        val timeDiff = currentTime - lastFpsTime
        
        if (timeDiff >= 1000) { // Update FPS every second
            lastFps = (frameCount.getAndSet(0) * 1000L / timeDiff).toInt()
            lastFpsTime = currentTime
        }
        
        // Less than 1000 ms since the last reset repeats the last figure.
        return lastFps
    }
}
