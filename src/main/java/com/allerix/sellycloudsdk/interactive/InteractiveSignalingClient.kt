/*
 * Keeps one OkHttp WebSocket open to a signaling server, wraps each outgoing signaling message in
 * a JSON envelope with a rising seq, and dispatches each incoming text envelope by its type to a
 * Listener. connect opens the socket; when it opens, the ping loop starts and a JOIN is sent,
 * marked as a reconnect once a JOIN_OK has been seen. Two failed pings in a row, a close or a
 * failure start a reconnect loop. That loop retries every 3 s until a socket opens, the
 * idle-timeout deadline passes, or disconnect is called. AUTH_OK and JOIN_OK replies update the
 * role, call type and token expiry that later envelopes and callbacks carry.
 */
package com.allerix.sellycloudsdk.interactive

import android.os.Build
import android.util.Log
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * The default client has no read timeout, so OkHttp never drops a quiet socket; liveness is judged
 * only by whether this client's PING envelopes can be sent.
 */
class InteractiveSignalingClient(
    private val config: InteractiveCallConfig,
    private val listener: Listener,
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .pingInterval(0, TimeUnit.SECONDS) // OkHttp keep-alive pings off; PING envelopes are sent by this client
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)
        .build()
) {
    /**
     * Callbacks may arrive on OkHttp's socket threads, on the scheduler threads, or on the
     * caller's thread when a send fails. Any exception thrown by a callback reached from
     * handleMessage is caught there and reported back through onSocketError.
     */
    interface Listener {
        fun onSocketOpen()
        fun onJoinOk(info: AuthOkPayload)
        fun onAuthOk(info: AuthOkPayload)
        fun onReady(role: String?, peerId: String?, turn: TurnCredentials?)
        fun onOffer(from: String, payload: JSONObject)
        fun onAnswer(from: String, payload: JSONObject)
        fun onIceCandidate(from: String, payload: JSONObject)
        fun onJoin(from: String, payload: JSONObject)
        fun onLeave(from: String, payload: JSONObject)
        fun onMessage(from: String, message: String)
        /**
         * Called when the server announces that the current token is about to expire.
         *
         * @param secondsRemaining  seconds left before the token expires
         * @param tokenExpiresAt    expiry time reported by the server
         */
        fun onTokenWillExpire(secondsRemaining: Long, tokenExpiresAt: Long)

        /**
         * Receives -1 when the server gave no positive tokenExpiresAt.
         */
        fun onTokenExpired(tokenExpiresAt: Long)
        /**
         * seq is read from the top level of the acknowledgement envelope, not from its payload,
         * and is -1 when it is absent.
         */
        fun onMessageAck(seq: Long, payload: JSONObject)
        fun onSignalError(code: String, message: String)
        /**
         * By the time this runs, the reconnect loop has already been asked to start, unless
         * disconnect was called.
         */
        fun onSocketClosed(code: Int, reason: String?)
        fun onSocketError(message: String, throwable: Throwable?)
        fun onControl(from: String, payload: JSONObject)
    }

    /**
     * Built by parseParticipant; entries without a userId are dropped before they reach a
     * listener.
     */
    data class ParticipantInfo(
        val userId: String,
        val role: String?,
        val playUrl: String?,
        val publishUrl: String?
    )

    /**
     * Parsed from the "turn" object of a READY payload; uris is empty when that object has no uris
     * array.
     */
    data class TurnCredentials(
        val uris: List<String>,
        val username: String?,
        val credential: String?
    )

    /**
     * Shared by onAuthOk and onJoinOk; idleTimeoutSeconds is only filled in from JOIN_OK.
     */
    data class AuthOkPayload(
        val role: String?,
        val callType: CallType,
        val publishUrl: String?,
        val participants: List<ParticipantInfo>,
        val tokenExpiresAtSec: Long? = null,
        val message: String? = null,
        val idleTimeoutSeconds: Long? = null
    )

    private val loggerTag = "InteractiveSignal"

    /**
     * Daemon threads keep the schedulers from holding the process open. A scheduler with nothing
     * scheduled lets its thread end after 3 s, so a disconnected and dropped client leaves no
     * thread behind, and a later connect starts one again.
     */
    private val pingScheduler: ScheduledExecutorService = scheduler("InteractiveSignal-Ping")
    /**
     * A separate thread, so reconnect attempts never wait behind ping runs.
     */
    private val reconnectScheduler: ScheduledExecutorService = scheduler("InteractiveSignal-Reconnect")
    @Volatile private var pingTask: ScheduledFuture<*>? = null
    @Volatile private var reconnectTask: ScheduledFuture<*>? = null
    /**
     * 0 means no deadline is set. With a 30000 ms idle timeout and a loop starting at t=100000,
     * the deadline is 130000; attempts run at 100000, 103000 and so on, and the first run after
     * 130000 gives up.
     */
    @Volatile private var reconnectDeadlineMillis: Long = 0
    @Volatile private var reconnecting: Boolean = false
    /**
     * Copied from hasJoinedOnce when a reconnect loop starts; onOpen reads it once and then clears
     * it.
     */
    @Volatile private var shouldSendReconnectJoin: Boolean = false
    /**
     * Set by disconnect and cleared by connect; while it is set, no reconnect loop starts and a
     * running loop stops itself.
     */
    @Volatile private var userInitiatedClose: Boolean = false
    /**
     * Set by each JOIN_OK and cleared by disconnect, so the JOIN after a fresh connect is never
     * marked as a reconnect.
     */
    @Volatile private var hasJoinedOnce: Boolean = false

    // Interval for both ping and reconnect attempts, in ms
    private val pingIntervalMillis: Long = TimeUnit.SECONDS.toMillis(3)
    /**
     * Reset by a successful ping send or by onOpen; the second failure in a row starts a reconnect
     * loop.
     */
    private var consecutivePingFailures: Int = 0
    /**
     * Bounds how long a reconnect loop keeps trying; replaced by JOIN_OK's idleTimeoutSeconds when
     * that value is positive.
     */
    @Volatile private var idleTimeoutMillis: Long = TimeUnit.SECONDS.toMillis(30)

    /**
     * Starts at 1 and is shared by every envelope type, including PING and AUTH, so each envelope
     * gets a distinct positive seq.
     */
    private val seqGenerator = AtomicLong(1)
    /**
     * null means there is no socket; connect does nothing while this is set.
     */
    private var webSocket: WebSocket? = null

    private var currentRole: String? = null
    /**
     * Starts from config, is replaced by AUTH_OK and JOIN_OK, and is stamped into every outgoing
     * envelope.
     */
    private var currentCallType: CallType = config.callType

    @Volatile private var authToken: String? = config.authToken
    /**
     * Refreshed by AUTH_OK and JOIN_OK when they carry a positive tokenExpiresAt.
     */
    @Volatile private var tokenExpiresAtSec: Long? = config.tokenExpiresAtSec

    /**
     * Returns at once; the result arrives later through wsListener. The reconnect loop calls this
     * after clearing webSocket.
     */
    fun connect() {
        if (webSocket != null) return
        // Clearing the flag lets reconnect loops run again after an earlier disconnect.
        userInitiatedClose = false
        val requestBuilder = Request.Builder()
            .url(config.signalingUrl)
        // Pass the current token as a Bearer header when one is set
        authToken?.takeIf { it.isNotBlank() }?.let { token ->
            requestBuilder.addHeader("Authorization", "Bearer $token")
        }
        val request = requestBuilder.build()
        webSocket = okHttpClient.newWebSocket(request, wsListener)
    }

    /**
     * The reconnect loop is stopped before the socket closes so it cannot open a new one. The
     * onClosed that follows the 1000 close then finds userInitiatedClose set and starts no loop.
     */
    fun disconnect() {
        userInitiatedClose = true
        hasJoinedOnce = false
        stopReconnectLoop()
        webSocket?.close(1000, "client_shutdown")
        webSocket = null
        stopPingLoop()
    }

    /**
     * Stores the token used for later connections; nothing is sent to the server.
     */
    fun updateAuthToken(token: String?, expiresAtSec: Long?) {
        // Takes effect only at the next connect, which includes each reconnect attempt.
        authToken = token
        tokenExpiresAtSec = expiresAtSec
    }

    /**
     * Also sent on every onOpen. The reconnect flag travels as the integer 1 or 0.
     */
    fun sendJoin(reconnect: Boolean = false, metadata: JSONObject? = null) {
        val payload = JSONObject().apply {
            put("reconnect", if (reconnect) 1 else 0)
            put("context", JSONObject().apply {
                put("platform", "android")
                // Build fields are null-guarded so the context object always has string values.
                put("osVersion", Build.VERSION.RELEASE ?: "")
                put("deviceModel", Build.MODEL ?: "")
                put("sdk", "android-native")
                put("sdkVersion", "1.0.0")
            })
            if (metadata != null) {
                put("metadata", metadata)
            }
        }
        send(type = "JOIN", payload = payload)
    }

    /**
     * The token is also stored, so later reconnects send it as the Bearer header; safeSend logs
     * this envelope with its payload redacted.
     */
    fun sendAuth(newToken: String) {
        authToken = newToken
        val payload = JSONObject().put("token", newToken)
        val envelope = baseEnvelope(type = "AUTH", payload = payload)
        safeSend(envelope)
    }

    /**
     * If the generator is at 7, the envelope gets seq 7 and 7 is returned. If the socket is
     * missing or refuses the frame, null is returned and seq 7 is still used up.
     */
    fun sendMessage(message: String, to: String? = null): Long? {
        val payload = JSONObject().put("message", message)
        val envelope = baseEnvelope(type = "MESSAGE", to = to, payload = payload)
        val sent = safeSend(envelope)
        // A message that was not handed to the socket (onSocketError was reported) has no seq.
        val seq = envelope.optLong("seq", -1)
        return if (sent && seq > 0) seq else null
    }

    /**
     * A null or blank target leaves "to" out of the envelope.
     */
    fun sendOffer(targetUserId: String?, sdp: String, sdpType: String) {
        val payload = JSONObject()
            .put("sdp", sdp)
            .put("sdpType", sdpType)
        send(type = "OFFER", to = targetUserId, payload = payload)
    }

    fun sendAnswer(targetUserId: String?, sdp: String, sdpType: String) {
        val payload = JSONObject()
            .put("sdp", sdp)
            .put("sdpType", sdpType)
        send(type = "ANSWER", to = targetUserId, payload = payload)
    }

    /**
     * candidateJson becomes the payload as given, with no fields added.
     */
    fun sendIceCandidate(targetUserId: String?, candidateJson: JSONObject) {
        send(type = "ICE", to = targetUserId, payload = candidateJson)
    }

    /**
     * A null or blank reason sends an empty payload object.
     */
    fun sendLeave(reason: String? = null) {
        val payload = JSONObject()
        if (!reason.isNullOrBlank()) {
            payload.put("reason", reason)
        }
        send(type = "LEAVE", payload = payload)
    }

    /**
     * Sends directly instead of through safeSend, so a failed ping is counted rather than reported
     * through onSocketError. One failure does nothing; a second in a row starts the reconnect
     * loop.
     */
    fun sendPing() {
        val ws = webSocket ?: run {
            consecutivePingFailures++
            if (consecutivePingFailures >= 2) startReconnectLoop("ping_no_socket")
            return
        }
        val envelope = baseEnvelope(type = "PING")
        Log.d(loggerTag, "SEND -> $envelope")
        val ok = ws.send(envelope.toString())
        if (!ok) {
            consecutivePingFailures++
            if (consecutivePingFailures >= 2) startReconnectLoop("ping_send_fail")
        } else {
            consecutivePingFailures = 0
        }
    }

    fun sendControl(payload: JSONObject) {
        send(type = "CONTROL", payload = payload)
    }

    /**
     * Schedules only when no task exists or the previous one is both cancelled and done, so at
     * most one ping task runs at a time. The first ping goes out 3 s after the start.
     */
    @Synchronized
    private fun startPingLoop() {
        if (pingIntervalMillis <= 0) return
        if ((pingTask == null || pingTask?.isCancelled == true) && (pingTask == null || pingTask?.isDone == true)) {
            pingTask = pingScheduler.scheduleWithFixedDelay({
                // Catching here matters because a periodic task that throws is never run again by
                // the executor.
                try {
                    sendPing()
                } catch (t: Throwable) {
                    Log.w(loggerTag, "Failed to send ping: ${t.message}")
                }
            }, pingIntervalMillis, pingIntervalMillis, TimeUnit.MILLISECONDS)
        }
    }

    @Synchronized
    private fun stopPingLoop() {
        // cancel(true) can interrupt a ping that is already running.
        pingTask?.cancel(true)
        pingTask = null
    }

    /**
     * removeOnCancelPolicy takes cancelled tasks off the queue at once, so an idle queue lets the
     * thread time out.
     */
    private fun scheduler(name: String) = ScheduledThreadPoolExecutor(1) { r -> Thread(r, name).apply { isDaemon = true } }.apply {
        removeOnCancelPolicy = true
        setKeepAliveTime(3, TimeUnit.SECONDS)
        allowCoreThreadTimeOut(true)
    }

    // Synchronized like the ping loop: the ping thread and the socket callbacks may trigger at once.
    @Synchronized
    private fun startReconnectLoop(trigger: String) {
        // Returns without scheduling after disconnect.
        if (userInitiatedClose) return
        // Returns while a loop is still active, so callbacks from the ping thread and from the
        // socket that fire together start a single loop.
        if (reconnectTask != null && reconnectTask?.isDone == false && reconnectTask?.isCancelled == false) return
        reconnecting = true
        shouldSendReconnectJoin = hasJoinedOnce
        // A deadline still in the future is kept, so a loop restarted within the same window does
        // not extend it.
        if (reconnectDeadlineMillis <= System.currentTimeMillis()) {
            reconnectDeadlineMillis = System.currentTimeMillis() + idleTimeoutMillis
        }
        // The first attempt runs at once, then one runs every 3 s. onOpen calls stopReconnectLoop,
        // which ends the loop. A handshake still pending after 3 s is cancelled by the next
        // attempt.
        reconnectTask = reconnectScheduler.scheduleWithFixedDelay({
            try {
                if (userInitiatedClose) {
                    stopReconnectLoop()
                    return@scheduleWithFixedDelay
                }
                // Once the deadline passes, the loop stops and reports a single error carrying the
                // timeout and the trigger.
                if (System.currentTimeMillis() > reconnectDeadlineMillis) {
                    stopReconnectLoop()
                    listener.onSocketError("Reconnect timeout after $idleTimeoutMillis ms (trigger=$trigger)", null)
                    return@scheduleWithFixedDelay
                }
                // Any callback from the cancelled socket finds this loop still active, so it
                // starts no second loop.
                try { webSocket?.cancel() } catch (_: Exception) {}
                webSocket = null
                connect()
            } catch (t: Throwable) {
                Log.w(loggerTag, "Reconnect attempt failed: ${t.message}")
            }
        }, 0, pingIntervalMillis, TimeUnit.MILLISECONDS)
    }

    /**
     * Resetting the deadline to 0 gives the next loop a fresh idle-timeout window.
     */
    @Synchronized
    private fun stopReconnectLoop() {
        reconnectTask?.cancel(true)
        reconnectTask = null
        reconnectDeadlineMillis = 0
        reconnecting = false
    }

    /**
     * Any failure has already been reported through onSocketError, so the result is not needed
     * here.
     */
    private fun send(type: String, to: String? = null, payload: JSONObject? = null) {
        safeSend(baseEnvelope(type, to, payload))
    }

    /**
     * Each call uses up one seq, even if the envelope is never sent.
     */
    private fun baseEnvelope(
        type: String,
        to: String? = null,
        payload: JSONObject? = null
    ): JSONObject {
        return JSONObject().apply {
            put("seq", seqGenerator.getAndIncrement())
            put("type", type)
            put("appId", config.appId)
            put("callId", config.callId)
            put("from", config.selfUserId)
            put("callType", currentCallType.code)
            put("timestamp", System.currentTimeMillis())
            if (!to.isNullOrBlank()) {
                put("to", to)
            }
            if (payload != null) {
                put("payload", payload)
            }
        }
    }

    /**
     * Logs before checking the socket, so envelopes that never leave the device still appear in
     * the log. It returns false, after reporting through onSocketError, when there is no socket or
     * the socket refuses the frame.
     */
    private fun safeSend(json: JSONObject): Boolean {
        val message = json.toString()
        // AUTH envelopes carry the token, so their payload is not logged
        val logged = if (json.optString("type") == "AUTH") "{\"type\":\"AUTH\",\"payload\":\"<redacted>\"}" else message
        Log.d(loggerTag, "SEND -> $logged")
        val ws = webSocket ?: run {
            listener.onSocketError("WebSocket not connected", null)
            return false
        }
        // send returns false when the socket is closing or its outgoing queue is full.
        if (!ws.send(message)) {
            listener.onSocketError("WebSocket send failed", null)
            return false
        }
        return true
    }

    /**
     * Type matching ignores case. A missing payload becomes an empty object, so handlers never see
     * null.
     */
    private fun handleMessage(message: String) {
        try {
            val json = JSONObject(message)
            Log.d(loggerTag, "RECV <- $json")
            val type = json.optString("type", "")
            val payload = json.optJSONObject("payload") ?: JSONObject()
            val normalizedFrom = resolveSender(json, payload)

            // Types this client does not know are only logged at verbose level.
            when (type.uppercase()) {
                "AUTH_OK" -> handleAuthOk(json, payload)
                "JOIN_OK" -> handleJoinOk(json, payload)
                "READY" -> handleReady(json, payload)
                "OFFER" -> listener.onOffer(normalizedFrom, payload)
                "ANSWER" -> listener.onAnswer(normalizedFrom, payload)
                "ICE" -> listener.onIceCandidate(normalizedFrom, payload)
                "JOIN" -> listener.onJoin(normalizedFrom, payload)
                "LEAVE" -> listener.onLeave(normalizedFrom, payload)
                "MESSAGE" -> {
                    val text = payload.optString("message", "")
                    listener.onMessage(normalizedFrom, text)
                }
                "CONTROL" -> listener.onControl(normalizedFrom, payload)
                "MESSAGE_ACK" -> listener.onMessageAck(json.optLong("seq", -1L), payload)
                "TOKEN_WILL_EXPIRE" -> handleTokenWillExpire(payload)
                "TOKEN_EXPIRED" -> handleTokenExpired(payload)
                "ERROR" -> {
                    val code = payload.optString("code", "unknown")
                    val msg = payload.optString("message", "Unknown error")
                    listener.onSignalError(code, msg)
                }
                "PONG" -> Unit // liveness OK
                else -> {
                    Log.v(loggerTag, "Unhandled signaling type=$type")
                }
            }
        } catch (t: Throwable) {
            listener.onSocketError("Failed to parse signaling message: ${t.message}", t)
        }
    }

    /**
     * Checked in this order: payload.userId, then "from", then top-level "userId", skipping blank
     * values. For example, {"from":"a","payload":{"userId":"b"}} resolves to "b", and when all
     * three are missing the result is "".
     */
    private fun resolveSender(json: JSONObject, payload: JSONObject): String {
        val payloadUser = payload.optString("userId", null)
        if (!payloadUser.isNullOrBlank()) return payloadUser
        val fromField = json.optString("from", null)
        if (!fromField.isNullOrBlank()) return fromField
        val userIdField = json.optString("userId", null)
        if (!userIdField.isNullOrBlank()) return userIdField
        return ""
    }

    /**
     * A missing or blank role keeps the previous role, and the call type changes only when the
     * envelope carries "callType". A tokenExpiresAt of 0 or less keeps the stored expiry.
     */
    private fun handleAuthOk(json: JSONObject, payload: JSONObject) {
        currentRole = payload.optString("role", null)?.takeIf { it.isNotBlank() } ?: currentRole
        val callTypeCode = if (json.has("callType")) {
            json.optInt("callType", currentCallType.code)
        } else {
            currentCallType.code
        }
        currentCallType = CallType.fromCode(callTypeCode)
        val publishUrl = payload.optString("publishUrl", null).takeIf { it?.isNotBlank() == true }
        val participants = parseParticipants(payload.optJSONArray("participants"))
        val expiresAt = payload.optLong("tokenExpiresAt", 0L).takeIf { it > 0 }
        tokenExpiresAtSec = expiresAt ?: tokenExpiresAtSec
        val info = AuthOkPayload(
            role = currentRole,
            callType = currentCallType,
            publishUrl = publishUrl,
            participants = participants,
            tokenExpiresAtSec = tokenExpiresAtSec,
            message = payload.optString("message", null)
        )
        listener.onAuthOk(info)
    }

    /**
     * Unlike AUTH_OK, this overwrites the role even when the payload has none. When "callType" is
     * absent it falls back to the configured call type, not the current one. It also marks the
     * client as joined, so the JOIN after a later reconnect carries reconnect=1.
     */
    private fun handleJoinOk(json: JSONObject, payload: JSONObject) {
        currentRole = payload.optString("role", null)
        currentCallType = CallType.fromCode(json.optInt("callType", config.callType.code))
        val publishUrl = payload.optString("publishUrl", null)
        val participants = parseParticipants(payload.optJSONArray("participants"))
        val expiresAt = payload.optLong("tokenExpiresAt", 0L).takeIf { it > 0 }
        tokenExpiresAtSec = expiresAt ?: tokenExpiresAtSec
        val idleTimeoutSec = payload.optLong("idleTimeoutSeconds", 0L)
        if (idleTimeoutSec > 0) {
            // For example, idleTimeoutSeconds 45 becomes 45000 ms for later reconnect deadlines.
            idleTimeoutMillis = TimeUnit.SECONDS.toMillis(idleTimeoutSec)
        }
        hasJoinedOnce = true
        val info = AuthOkPayload(
            role = currentRole,
            callType = currentCallType,
            publishUrl = publishUrl,
            participants = participants,
            tokenExpiresAtSec = tokenExpiresAtSec,
            message = payload.optString("message", null),
            idleTimeoutSeconds = if (idleTimeoutSec > 0) idleTimeoutSec else null
        )
        listener.onJoinOk(info)
    }

    private fun handleReady(json: JSONObject, payload: JSONObject) {
        val turnJson = payload.optJSONObject("turn")
        val turn = turnJson?.let { parseTurn(it) }
        val peerId = payload.optString("peerId", null)
        // Falls back to the role from the latest AUTH_OK or JOIN_OK when READY has none.
        val role = payload.optString("role", currentRole)
        listener.onReady(role, peerId, turn)
    }

    private fun handleTokenWillExpire(payload: JSONObject) {
        val secondsRemaining = payload.optLong("secondsRemaining", -1L)
        val expiresAt = payload.optLong("tokenExpiresAt", 0L)
        // Both values are required; a secondsRemaining of 0 is still passed on.
        if (secondsRemaining >= 0 && expiresAt > 0) {
            listener.onTokenWillExpire(secondsRemaining, expiresAt)
        } else {
            listener.onSocketError("TOKEN_WILL_EXPIRE payload invalid: $payload", null)
        }
    }

    private fun handleTokenExpired(payload: JSONObject) {
        val expiresAt = payload.optLong("tokenExpiresAt", 0L)
        if (expiresAt > 0) {
            listener.onTokenExpired(expiresAt)
        } else {
            // -1 marks an expiry the server did not state.
            listener.onTokenExpired(-1L)
        }
    }

    /**
     * Missing username or credential become null; uris keeps the server's order.
     */
    private fun parseTurn(json: JSONObject): TurnCredentials {
        val urisArray = json.optJSONArray("uris")
        val uris = mutableListOf<String>()
        if (urisArray != null) {
            for (i in 0 until urisArray.length()) {
                val uri = urisArray.optString(i, null)
                if (uri != null) uris.add(uri)
            }
        }
        return TurnCredentials(
            uris = uris,
            username = json.optString("username", null),
            credential = json.optString("credential", null)
        )
    }

    private fun parseParticipants(array: JSONArray?): List<ParticipantInfo> {
        if (array == null) return emptyList()
        val result = mutableListOf<ParticipantInfo>()
        for (i in 0 until array.length()) {
            // Entries that are not objects are skipped without an error.
            val obj = array.optJSONObject(i) ?: continue
            val info = parseParticipant(obj)
            if (info != null) result.add(info)
        }
        return result
    }

    private fun parseParticipant(obj: JSONObject?): ParticipantInfo? {
        if (obj == null) return null
        // Entries without a userId are dropped.
        val userId = obj.optString("userId", null) ?: return null
        return ParticipantInfo(
            userId = userId,
            role = obj.optString("role", null),
            playUrl = obj.optString("playUrl", null),
            publishUrl = obj.optString("publishUrl", null)
        )
    }

    /**
     * One listener serves every socket that connect creates, so callbacks from an earlier,
     * cancelled socket run this same code.
     */
    private val wsListener = object : WebSocketListener() {
        // The reconnect loop is stopped first so no pending attempt cancels this new socket. Only
        // then do pings start and the JOIN go out; clearing the flag keeps later JOINs from being
        // marked as reconnects.
        override fun onOpen(webSocket: WebSocket, response: Response) {
            reconnecting = false
            consecutivePingFailures = 0
            stopReconnectLoop()
            listener.onSocketOpen()
            startPingLoop()
            sendJoin(shouldSendReconnectJoin)
            shouldSendReconnectJoin = false
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            handleMessage(text)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // Binary frames are ignored.
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            Log.d(loggerTag, "WebSocket closing: code=$code reason=$reason")
            // Echoing the server's close completes the close handshake, which leads to onClosed
            // and so to the reconnect logic.
            webSocket.close(code, reason)
        }

        // The reconnect loop starts before the listener is told, so it is already scheduled when
        // onSocketClosed runs.
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Log.d(loggerTag, "WebSocket closed: code=$code reason=$reason")
            stopPingLoop()
            startReconnectLoop("closed")
            listener.onSocketClosed(code, reason)
        }

        // Ping is stopped before the reconnect loop starts, so a failed ping cannot start a second
        // loop alongside this one.
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.e(loggerTag, "WebSocket failure: ${t.message}", t)
            stopPingLoop()
            startReconnectLoop("failure:${t.message}")
            listener.onSocketError("WebSocket failure: ${t.message}", t)
        }
    }
}
