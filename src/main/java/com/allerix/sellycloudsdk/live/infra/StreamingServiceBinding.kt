/*
 * Binds StreamingService with BIND_AUTO_CREATE through the application context and runs callers'
 * actions once the service is available. bind() starts the bind. runWhenBound() runs an action at
 * once when bound; otherwise it queues the action and arms a single timeout coroutine. When the
 * connection arrives, onBound runs first and the queue is then drained. If the timeout elapses
 * while the queue is still unbound, onError receives ServiceBindTimeout and the queue is dropped;
 * close() is one-shot and unbinds only when bindService succeeded.
 */
package com.allerix.sellycloudsdk.live.infra

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.allerix.sellycloudsdk.internal.StreamingService
import com.allerix.sellycloudsdk.live.model.LiveStreamingError
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 负责 StreamingService 的 bind / unbind 与在绑定就绪后执行操作。
 */
internal class StreamingServiceBinding(
    context: Context,
    private val bindTimeoutMs: Long,
    private val coroutineScope: CoroutineScope,
    private val onError: (LiveStreamingError) -> Unit,
    private val onBound: (StreamingService) -> Unit,
    private val onUnbound: () -> Unit,
    private val tag: String = "LiveStreamingServiceBinding",
) : Closeable {

    private val appContext = context.applicationContext
    /**
     * Set once by close(); every public entry point, the connect callback and the timeout check
     * it.
     */
    private val released = AtomicBoolean(false)

    private var boundService: StreamingService? = null
    private var isBound: Boolean = false
    /**
     * Holds the result of bindService, so close() calls unbindService only when a binding was
     * actually registered.
     */
    private var bindRequested = false

    /**
     * Emptied on connect, on bind timeout, or on close.
     */
    private val pendingActions = mutableListOf<(StreamingService) -> Unit>()
    private var bindTimeoutJob: Job? = null

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            if (released.get()) return
            // Any other binder type is logged and ignored, leaving queued actions to fail at the
            // timeout.
            val binder = service as? StreamingService.LocalBinder
            if (binder == null) {
                Log.w(tag, "Unexpected binder type: $service")
                return
            }
            boundService = binder.getService()
            isBound = true
            // Cancelled here so a timeout cannot report an error after a successful connect.
            bindTimeoutJob?.cancel()
            bindTimeoutJob = null
            val svc = boundService ?: return
            // Failures in onBound or in queued actions are only logged, so one failure does not
            // stop the rest.
            runCatching { onBound(svc) }.onFailure { Log.w(tag, "onBound error: ${it.message}") }
            if (pendingActions.isNotEmpty()) {
                // The queue is snapshotted and cleared before running, so the list is not iterated
                // while it changes.
                val actions = pendingActions.toList()
                pendingActions.clear()
                actions.forEach { action ->
                    runCatching { action(svc) }
                        .onFailure { Log.w(tag, "pending action error: ${it.message}") }
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // The binding is not released here, so actions queued after this wait for a reconnect
            // or the timeout.
            boundService = null
            isBound = false
            onUnbound()
        }
    }

    fun bind() {
        if (released.get()) return
        Intent(appContext, StreamingService::class.java).also { intent ->
            bindRequested = appContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)
        }
    }

    fun runWhenBound(action: (StreamingService) -> Unit) {
        if (released.get()) return
        val svc = boundService
        if (isBound && svc != null) {
            runCatching { action(svc) }.onFailure { Log.w(tag, "runWhenBound action failed: ${it.message}") }
        } else {
            pendingActions.add(action)
            scheduleBindTimeoutIfNeeded()
        }
    }

    fun getServiceOrNull(): StreamingService? = boundService

    fun isBound(): Boolean = isBound

    private fun scheduleBindTimeoutIfNeeded() {
        // Only one timer runs at a time. For example, with 5000 ms, actions queued at 0 ms and
        // 3000 ms both time out at 5000 ms.
        if (bindTimeoutJob?.isActive == true) return
        bindTimeoutJob = coroutineScope.launch {
            delay(bindTimeoutMs)
            if (released.get()) return@launch
            // The state is rechecked because a connection may have arrived during the delay.
            if (!isBound && pendingActions.isNotEmpty()) {
                onError(LiveStreamingError.ServiceBindTimeout("服务绑定超时"))
                pendingActions.clear()
            }
        }
    }

    override fun close() {
        // compareAndSet makes repeated close() calls no-ops.
        if (!released.compareAndSet(false, true)) return
        pendingActions.clear()
        bindTimeoutJob?.cancel()
        bindTimeoutJob = null
        if (bindRequested) {
            try {
                appContext.unbindService(conn)
            } catch (e: Exception) {
                // Unbind failures are ignored; state is reset regardless.
            } finally {
                boundService = null
                isBound = false
                bindRequested = false
            }
        }
    }
}
