/*
 * Checks, one rule at a time, the parts the two-user call depends on, by reaching into
 * InteractiveRtcEngine and InteractiveCallClient. hidden invokes a private method, TestHost.field
 * reads a private field, and recorder builds a java.lang.reflect.Proxy that logs listener calls by
 * name. Most tests drive listener callbacks by hand, then run the paused main looper with idle
 * before asserting on what reached the app. Two tests talk to Endpoint, a loopback WebSocket
 * server that records frames and the Authorization header and lets the test push raw text.
 */
package com.allerix.sellycloudsdk.interactive

import android.os.Looper
import com.allerix.sellycloudsdk.AlleRixManager
import com.allerix.sellycloudsdk.TestHost.field
import com.allerix.sellycloudsdk.TestHost.waitUntil
import com.allerix.sellycloudsdk.WebRtcInitializer
import com.allerix.sellycloudsdk.interactive.InteractiveSignalingClient.AuthOkPayload
import com.allerix.sellycloudsdk.interactive.InteractiveSignalingClient.ParticipantInfo
import com.allerix.sellycloudsdk.stats.RtcStatsCollector
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.PeerConnection
import org.webrtc.PeerConnection.IceConnectionState
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceViewRenderer
import stubs.servers.StandInServers

/** The rules J8 rests on: the signaling URL, state and reason mapping, message acks, and the signaling envelopes. */
@RunWith(RobolectricTestRunner::class)
class InteractiveRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Join answer used by hand: no role, ONE_TO_ONE and no participants.
     */
    private val joinOk = AuthOkPayload(null, CallType.ONE_TO_ONE, null, emptyList())

    /**
     * Tests set the proxy address process-wide; clearing it keeps it out of the next test.
     */
    @After
    fun tearDown() = AlleRixManager.setProxyAddress(null)

    /**
     * Runs every task queued on the paused main looper, so events posted there reach the recorder
     * before the assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Call config for app "app", call c1, user a, GROUP type; the URL and token change per test.
     */
    private fun config(url: String = "ws://sig.test/ws", token: String? = null) = InteractiveCallConfig(url, "app", "c1", "a", CallType.GROUP, token)
    /**
     * Each call on the proxy passes the method name and its arguments (an empty list when there
     * are none) to record. It returns null, which only fits methods that return nothing or a
     * nullable value.
     */
    private inline fun <reified T> recorder(crossinline record: (String, List<Any?>) -> Unit) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, a -> record(m.name, a.orEmpty().toList()); null } as T
    /**
     * Picks the first declared method with that name on the object's own class (superclasses are
     * not searched), makes it accessible and invokes it.
     */
    private fun Any.hidden(name: String, vararg args: Any?): Any? =
        javaClass.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(this, *args)

    @Test
    fun signalingUrlFromTheNodeIpAnswer() {
        val e = InteractiveRtcEngine.create(InteractiveRtcEngineConfig(app, "app", signalingUrlPrefix = "wss://", signalingUrlSuffix = " "))
        // Parses an address with the private parser and formats the parsed pair back, giving "host
        // port formatted".
        fun hostPort(ip: String) = (e.hidden("parseHostPort", ip) as Pair<*, *>).let { (h, p) -> "$h $p " + e.hidden("formatHostPort", h, p) }
        assertEquals(
            listOf("sig.test 81 sig.test:81", "sig.test 82 sig.test:82", "2001:db8::5 83 [2001:db8::5]:83", "[2001:db8::5] 84 [2001:db8::5]:84",
                "2001:db8::5 null [2001:db8::5]", "sig.test null sig.test"),
            listOf(" sig.test:81 ", "http://sig.test:82/x", "[2001:db8::5]:83", "ws://[2001:db8::5]:84", "2001:db8::5", "sig.test").map(::hostPort),
        )
        // The node-ip stand-in's SIGNALING answer (asked until it answers within the resolver's 1 s); a blank suffix falls back.
        StandInServers.http(0, "SIGNALING=sig.test:85", null).use {
            AlleRixManager.setProxyAddress("http://" + StandInServers.address(it.port))
            var url: Any? = null
            // resolveSignalingUrl can return null until the resolver gets an answer in time, so it
            // is retried; the last result is kept in url.
            waitUntil("node-ip answer") { e.hidden("resolveSignalingUrl").also { u -> url = u } != null }
            assertEquals("wss://sig.test:85/ws/signaling", url)
        }
        AlleRixManager.setProxyAddress(null)
        val rec = CallRecorder().also(e::setEventHandler)
        // With no proxy and no local video, joinChannel throws at once.
        assertThrows(IllegalStateException::class.java) { e.joinChannel(null, "c1", "a", InteractiveChannelMediaOptions()) }
        e.setupLocalVideo(InteractiveVideoCanvas(SurfaceViewRenderer(app), "a"))
        // With local video set, the same join does not throw; it reports the missing signaling
        // address as an error event.
        e.joinChannel(null, "c1", "a", InteractiveChannelMediaOptions())
        idle()
        // Keeps only the part before the message text, so only the error code is checked.
        assertEquals(listOf("error signaling_unavailable"), rec.events.map { it.substringBefore(" 信令") })
        // The failed join keeps no call client.
        assertNull(e.field<Any?>("callClient"))
    }

    @Test
    fun clientStatesReachTheAppWithReasons() {
        val rec = CallRecorder()
        val e = InteractiveRtcEngine.create(InteractiveRtcEngineConfig(app, "app")).apply { setEventHandler(rec) }
        // The client gets the engine's private callListener, so each client event is checked in
        // the form the app receives.
        val c = InteractiveCallClient(app, config(), e.field("callListener"))
        val sig = c.field<InteractiveSignalingClient.Listener>("signalingListener")
        sig.onJoinOk(joinOk)
        sig.onSocketClosed(1001, null)
        // The expected list shows a second "Connected 1" but only one join entry.
        sig.onJoinOk(joinOk) // after a reconnect: no second join
        WebRtcInitializer.ensureInitialized(app)
        // The ICE observer the client builds for peer b.
        val obs = c.hidden("peerObserver", "b") as PeerConnection.Observer
        // A real peer connection needs the WebRTC library set up first.
        val pc = PeerConnectionFactory.builder().createPeerConnectionFactory().createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), obs)!!
        // Puts b into the client's private peer map with that connection.
        c.field<MutableMap<String, Any>>("peers")["b"] = InteractiveCallClient.PeerHolder("b", pc, RtcStatsCollector(CoroutineScope(Job())))
        // CHECKING gives no entry; CONNECTED, DISCONNECTED and FAILED give b's stream states
        // CONNECTED 0, RECONNECTING 4 and LOST 5.
        listOf("CHECKING", "CONNECTED", "DISCONNECTED", "FAILED").forEach { obs.onIceConnectionChange(IceConnectionState.valueOf(it)) }
        sig.onSocketError("Reconnect timeout after 30000 ms (trigger=closed)", null)
        idle()
        c.leave("client_leave")
        idle()
        // The first join gives Connected 1 and one join entry with an empty channel and user, and
        // the 1001 close gives Reconnecting 2. The socket error and the leave end with Failed 3,
        // leave, call_failed carrying the socket error text, and Disconnected 6.
        assertEquals(
            listOf("Connected 1", "join  ", "Reconnecting 2", "Connected 1", "stream b CONNECTED 0", "stream b RECONNECTING 4",
                "stream b LOST 5", "Failed 3", "leave", "error call_failed Reconnect timeout after 30000 ms (trigger=closed)", "Disconnected 6"),
            rec.events,
        )
    }

    @Test
    fun messageAcksMatchTheirSeq() {
        val server = Endpoint()
        // A listener that ignores every call.
        val c = InteractiveCallClient(app, config(), recorder { _, _ -> })
        val sig = c.field<InteractiveSignalingClient.Listener>("signalingListener")
        val results = mutableMapOf<String, Throwable?>()
        // With no signaling client yet, the callback gets IllegalStateException.
        c.sendMessage("early", null) { results["early"] = it } // not connected yet
        // Swaps in a client that is never connected; a send through it fails the same way.
        c.signalingClient = InteractiveSignalingClient(config(), sig) // no socket: a message is not sent, and says so
        sig.onJoinOk(joinOk)
        idle()
        c.sendMessage("unsent", "b") { results["unsent"] = it }
        // A client connected to the endpoint; its first frame is the JOIN.
        c.signalingClient = InteractiveSignalingClient(config(server.url), sig).also { it.connect() }
        assertEquals("JOIN", server.next()["type"])
        // Sends m1 to m3 in order and maps each one to the seq the endpoint read from its
        // envelope.
        val seq = listOf("m1", "m2", "m3").associateWith { m -> c.sendMessage(m, "b") { results[m] = it }; server.next().getLong("seq") }
        // An ack for m2 completes only m2, with no error.
        sig.onMessageAck(seq.getValue("m2"), JSONObject())
        // A seq that no pending message has is ignored.
        sig.onMessageAck(seq.getValue("m3") + 100, JSONObject())
        // The envelope seq decides: this ack completes m3 although its payload names m1, which
        // stays waiting.
        sig.onMessageAck(seq.getValue("m3"), JSONObject().put("seq", seq.getValue("m1")))
        idle()
        // results keeps insertion order, and m1 is absent because it is still waiting.
        assertEquals(listOf("early" to "IllegalStateException", "unsent" to "IllegalStateException", "m2" to null, "m3" to null),
            results.map { (k, v) -> k to v?.javaClass?.simpleName })
        c.leave("client_leave") // fails what is still waiting
        assertTrue(results["m1"] is IllegalStateException)
        server.stop(1000)
    }

    /** A WebSocket endpoint that records what arrives and lets the test send. */
    private class Endpoint : WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
        /**
         * Every text frame, parsed as JSON, in arrival order.
         */
        val received = LinkedBlockingQueue<JSONObject>()
        /**
         * The Authorization header of each handshake, one per connection, so a reconnect adds
         * another.
         */
        val auth = LinkedBlockingQueue<String>()
        /**
         * The latest connection, used to push frames to the client.
         */
        @Volatile var socket: WebSocket? = null
        /**
         * Binds loopback on a free port and waits until the port is known, since url reads it.
         */
        init { start(); waitUntil("WebSocket endpoint") { port > 0 } }
        /**
         * An IPv6 loopback address goes in brackets so the port stays separate.
         */
        val url get() = "ws://" + address.address.hostAddress.let { if (':' in it) "[$it]" else it } + ":$port/ws"
        /**
         * Waits up to 10 s for each frame and skips PING frames; a timeout fails with a
         * NullPointerException from !!.
         */
        fun next(): JSONObject = generateSequence { received.poll(10, SECONDS)!! }.first { it.optString("type") != "PING" }
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) { socket = conn; auth += handshake.getFieldValue("Authorization") }
        override fun onMessage(conn: WebSocket, message: String) { received += JSONObject(message) }
        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = Unit
        override fun onError(conn: WebSocket?, ex: Exception) = Unit
        override fun onStart() = Unit
    }

    @Test
    fun signalingEnvelopes() {
        val server = Endpoint()
        val events = CopyOnWriteArrayList<Pair<String, List<Any?>>>()
        val sig = InteractiveSignalingClient(config(server.url, "t1"), recorder { name, args ->
            events += name to args.map { if (it is JSONObject) it.toString() else it }
        })
        sig.connect()
        // The config token goes out as a Bearer header in the handshake.
        assertEquals("Bearer t1", server.auth.poll(10, SECONDS))
        // Every envelope: seq, type, appId, callId, from, callType, timestamp; JOIN is sent on open.
        val join = server.next()
        // GROUP is sent as callType 1, and a first JOIN has reconnect 0.
        assertEquals(listOf("JOIN", "app", "c1", "a", 1, 0), listOf("type", "appId", "callId", "from", "callType").map(join::get) + join.getJSONObject("payload").getInt("reconnect"))
        assertTrue(join.getLong("seq") > 0 && join.getLong("timestamp") > 0 && !join.has("to"))
        // sendMessage returns the seq it put in the envelope.
        val seq = sig.sendMessage("hi", "b")
        val msg = server.next()
        assertEquals(listOf(seq, "MESSAGE", "b", "hi"), listOf(msg.getLong("seq"), msg["type"], msg["to"], msg.getJSONObject("payload")["message"]))
        sig.sendControl(JSONObject().put("video", false))
        // A control frame carries no to field.
        assertTrue(server.next().let { it["type"] == "CONTROL" && !it.has("to") })

        // Raw frames pushed in order. The expected list below pins how each is read: an ack by its
        // envelope seq and payload; ICE by the payload's userId c rather than from or userId; NEWS
        // is dropped with no call; JOIN_OK maps callType 0 to ONE_TO_ONE and keeps only
        // participants with a userId. TOKEN_WILL_EXPIRE without secondsRemaining becomes a socket
        // error, TOKEN_EXPIRED without a payload gives -1, and an empty ERROR becomes unknown.
        for (text in listOf(
            """{"type":"message_ack","seq":7,"payload":{"seq":99}}""",
            """{"type":"ICE","from":"b","userId":"z","payload":{"userId":"c","candidate":"x"}}""",
            """{"type":"NEWS","from":"b"}""",
            """{"type":"JOIN_OK","callType":0,"payload":{"role":"host","participants":[{"userId":"b"},{"role":"x"},1],"tokenExpiresAt":50,"idleTimeoutSeconds":5}}""",
            """{"type":"TOKEN_WILL_EXPIRE","payload":{"secondsRemaining":30,"tokenExpiresAt":50}}""",
            """{"type":"TOKEN_WILL_EXPIRE","payload":{"tokenExpiresAt":50}}""",
            """{"type":"TOKEN_EXPIRED"}""",
            """{"type":"ERROR"}""",
            "not json",
        )) server.socket!!.send(text)
        // The text that cannot be parsed is pushed last, so its error shows that every earlier
        // frame has been handled.
        waitUntil("the last envelope") { events.any { it.second.firstOrNull().toString().startsWith("Failed to parse") } }
        // The parse error is dropped from the comparison; only its opening words were checked.
        assertEquals(
            listOf(
                "onSocketOpen" to emptyList(),
                "onMessageAck" to listOf(7L, """{"seq":99}"""),
                "onIceCandidate" to listOf("c", """{"userId":"c","candidate":"x"}"""),
                "onJoinOk" to listOf(AuthOkPayload("host", CallType.ONE_TO_ONE, null, listOf(ParticipantInfo("b", null, null, null)), 50, null, 5)),
                "onTokenWillExpire" to listOf(30L, 50L),
                "onSocketError" to listOf("""TOKEN_WILL_EXPIRE payload invalid: {"tokenExpiresAt":50}""", null),
                "onTokenExpired" to listOf(-1L),
                "onSignalError" to listOf("unknown", "Unknown error"),
            ),
            events.dropLast(1),
        )
        // A renewed token goes out as AUTH and is the one a reconnect presents; after JOIN_OK the new JOIN says reconnect.
        sig.sendAuth("t2")
        // sendAuth sends an AUTH frame carrying the new token.
        assertEquals("t2", server.next().let { assertEquals("AUTH", it["type"]); it.getJSONObject("payload")["token"] })
        // A server-side close with code 1001 makes the client reconnect by itself.
        server.socket!!.close(1001, "restart")
        // The reconnect handshake presents t2, not t1.
        assertEquals("Bearer t2", server.auth.poll(10, SECONDS))
        // The JOIN after the reconnect carries reconnect 1.
        assertEquals(1, server.next().let { assertEquals("JOIN", it["type"]); it.getJSONObject("payload")["reconnect"] })
        sig.disconnect()
        server.stop(1000)
    }
}
