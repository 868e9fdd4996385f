// Stand-in for the call signaling server (WebSocket) behind InteractiveSignalingClient: routes its envelopes
// between the users of a call, keyed by (appId, callId) and the envelope's "from".
package stubs.servers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

public final class SignalingServer extends WebSocketServer implements AutoCloseable {
    private final long tokenTtlSec;
    private final Map<String, Map<String, WebSocket>> calls = new LinkedHashMap<>();
    private final ScheduledExecutorService timer =
            Executors.newSingleThreadScheduledExecutor(r -> StandInServers.daemon("signaling-token", r));
    private final CountDownLatch started = new CountDownLatch(1);
    private final AtomicLong seq = new AtomicLong(1);
    private volatile Exception startError;

    /** A joined user: its call, the JOIN it came with, and its pending token events. */
    private static final class Member {
        final String call, userId;
        final JSONObject join;
        ScheduledFuture<?>[] token = {};

        Member(String call, String userId, JSONObject join) {
            this.call = call;
            this.userId = userId;
            this.join = join;
        }
    }

    SignalingServer(InetSocketAddress address, long tokenTtlSec) {
        super(address);
        this.tokenTtlSec = tokenTtlSec;
        setReuseAddr(true);
        setDaemon(true);
    }

    SignalingServer begin() throws IOException {
        start();
        try {
            started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (startError != null) throw new IOException(startError);
        return this;
    }

    /** Sends TOKEN_WILL_EXPIRE to every socket of userId; returns how many got it. */
    public synchronized int tokenWillExpire(String userId, long secondsRemaining, long tokenExpiresAt) {
        return toUser(userId, "TOKEN_WILL_EXPIRE", "{\"secondsRemaining\":" + secondsRemaining + ",\"tokenExpiresAt\":" + tokenExpiresAt + "}");
    }

    /** Sends TOKEN_EXPIRED to every socket of userId; returns how many got it. */
    public synchronized int tokenExpired(String userId, long tokenExpiresAt) {
        return toUser(userId, "TOKEN_EXPIRED", "{\"tokenExpiresAt\":" + tokenExpiresAt + "}");
    }

    private int toUser(String userId, String type, String payload) {
        int n = 0;
        for (Map<String, WebSocket> users : calls.values()) {
            WebSocket ws = users.get(userId);
            if (ws != null && send(ws, envelope(type, seq.getAndIncrement(), ((Member) ws.getAttachment()).join, null, payload))) n++;
        }
        return n;
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        JSONObject env;
        try {
            env = new JSONObject(text);
        } catch (Exception e) {
            return;
        }
        String type = env.optString("type").toUpperCase(Locale.ROOT);
        Member me = conn.getAttachment();
        long s = env.optLong("seq");
        switch (type) {
            case "PING":
                send(conn, envelope("PONG", s, env, null, "{}"));
                break;
            case "AUTH":
                long exp = me == null ? 0 : armToken(me);
                send(conn, envelope("AUTH_OK", seq.getAndIncrement(), env, null, exp > 0 ? "{\"tokenExpiresAt\":" + exp + "}" : "{}"));
                break;
            case "JOIN":
                join(conn, env);
                break;
            case "LEAVE":
                JSONObject p = env.optJSONObject("payload");
                leave(conn, p == null ? "" : p.optString("reason"));
                break;
            case "OFFER": case "ANSWER": case "ICE": case "MESSAGE": case "CONTROL":
                if (me == null) return;
                Map<String, WebSocket> users = calls.get(me.call);
                String to = type.equals("CONTROL") ? "" : env.optString("to");
                for (Map.Entry<String, WebSocket> u : users.entrySet()) {
                    if (to.isEmpty() ? !u.getKey().equals(me.userId) : u.getKey().equals(to)) send(u.getValue(), text);
                }
                if (type.equals("MESSAGE")) {
                    send(conn, envelope("MESSAGE_ACK", s, me.join, null, "{\"seq\":" + s + "}"));
                }
                break;
            default:
                break;
        }
    }

    private void join(WebSocket conn, JSONObject env) {
        String user = env.optString("from");
        if (user.isEmpty()) return;
        String call = env.optString("appId") + "/" + env.optString("callId");
        Map<String, WebSocket> users = calls.computeIfAbsent(call, k -> new LinkedHashMap<>());
        WebSocket old = users.put(user, conn);
        if (old != null && old != conn) { // the same user back on a new socket: the old one no longer counts
            cancelToken(old.getAttachment());
            old.setAttachment(null);
        }
        Member m = new Member(call, user, env);
        conn.setAttachment(m);
        StringBuilder others = new StringBuilder();
        for (String u : users.keySet()) {
            if (!u.equals(user)) others.append(others.length() == 0 ? "" : ",").append("{\"userId\":").append(JSONObject.quote(u)).append("}");
        }
        long exp = armToken(m);
        send(conn, envelope("JOIN_OK", seq.getAndIncrement(), env, null, "{\"participants\":[" + others + "]" + (exp > 0 ? ",\"tokenExpiresAt\":" + exp : "") + "}"));
        if (old == null) broadcast(m, envelope("JOIN", seq.getAndIncrement(), env, user, "{\"userId\":" + JSONObject.quote(user) + "}"));
    }

    private void leave(WebSocket conn, String reason) {
        Member m = conn.getAttachment();
        if (m == null) return;
        conn.setAttachment(null);
        cancelToken(m);
        Map<String, WebSocket> users = calls.get(m.call);
        users.remove(m.userId);
        if (users.isEmpty()) calls.remove(m.call);
        broadcast(m, envelope("LEAVE", seq.getAndIncrement(), m.join, m.userId, "{\"userId\":" + JSONObject.quote(m.userId)
                + (reason.isEmpty() ? "" : ",\"reason\":" + JSONObject.quote(reason)) + "}"));
    }

    private void broadcast(Member from, String message) {
        Map<String, WebSocket> users = calls.get(from.call);
        if (users == null) return;
        for (Map.Entry<String, WebSocket> u : users.entrySet()) {
            if (!u.getKey().equals(from.userId)) send(u.getValue(), message);
        }
    }

    /** With a token lifetime set, (re)starts this user's token: returns its expiry in epoch seconds, else 0. */
    private long armToken(Member m) {
        cancelToken(m);
        if (tokenTtlSec <= 0) return 0;
        long exp = System.currentTimeMillis() / 1000 + tokenTtlSec;
        long half = tokenTtlSec / 2;
        m.token = new ScheduledFuture<?>[] {
            timer.schedule(() -> tokenWillExpire(m.userId, tokenTtlSec - half, exp), half, TimeUnit.SECONDS),
            timer.schedule(() -> tokenExpired(m.userId, exp), tokenTtlSec, TimeUnit.SECONDS)
        };
        return exp;
    }

    private static void cancelToken(Member m) {
        if (m != null) for (ScheduledFuture<?> f : m.token) f.cancel(false);
    }

    private static String envelope(String type, long seq, JSONObject src, String from, String payload) {
        return "{\"seq\":" + seq + ",\"type\":\"" + type + "\",\"appId\":" + JSONObject.quote(src.optString("appId"))
                + ",\"callId\":" + JSONObject.quote(src.optString("callId")) + ",\"callType\":" + src.optInt("callType")
                + (from == null ? "" : ",\"from\":" + JSONObject.quote(from))
                + ",\"timestamp\":" + System.currentTimeMillis() + ",\"payload\":" + payload + "}";
    }

    private static boolean send(WebSocket ws, String message) {
        try {
            ws.send(message);
            return true;
        } catch (WebsocketNotConnectedException closed) {
            return false;
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {}

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        leave(conn, "socket_closed");
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
            started.countDown();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void close() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        timer.shutdownNow();
    }
}
