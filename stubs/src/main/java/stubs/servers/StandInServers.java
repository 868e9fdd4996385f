// Stand-in for the servers the SDK talks to that can't be had here: RTMP ingest, WHIP/WHEP endpoint,
// proxy node-ip, signaling (SignalingServer) and VOD files over HTTP. All bind to loopback (setting stubs.host).
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONObject;

public final class StandInServers {
    private StandInServers() {}

    static String host() {
        return System.getProperty("stubs.host", "127.0.0.1");
    }

    /** "host:port" on the loopback setting, as the node-ip answer and the SDK's URLs carry it. */
    public static String address(int port) {
        String h = host();
        return (h.contains(":") ? "[" + h + "]" : h) + ":" + port;
    }

    public static Ingest ingest(int port) throws IOException {
        return new Ingest(port);
    }

    /** nodeIp: "host:port", or "RTMP=host:port,RTC=…,SIGNALING=…" by media_type; null or unmatched = this server. */
    public static Http http(int port, String nodeIp, File filesDir) throws IOException {
        return new Http(port, nodeIp, filesDir);
    }

    public static SignalingServer signaling(int port) throws IOException {
        return signaling(port, 0);
    }

    /** tokenTtlSec > 0: each token lasts that long; TOKEN_WILL_EXPIRE at half-time, TOKEN_EXPIRED at the end. */
    public static SignalingServer signaling(int port, long tokenTtlSec) throws IOException {
        return new SignalingServer(new InetSocketAddress(host(), port), tokenTtlSec).begin();
    }

    static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** RTMP ingest: accepts TCP connections, counts what arrives, closes when the client does. */
    public static final class Ingest implements AutoCloseable {
        private final ServerSocket server;
        private final Set<Socket> open = ConcurrentHashMap.newKeySet();
        private final AtomicLong bytes = new AtomicLong();
        private final AtomicInteger connections = new AtomicInteger();

        Ingest(int port) throws IOException {
            server = new ServerSocket(port, 50, InetAddress.getByName(host()));
            daemon("ingest-accept", () -> {
                try {
                    while (true) {
                        Socket s = server.accept();
                        connections.incrementAndGet();
                        open.add(s);
                        daemon("ingest-read", () -> read(s)).start();
                    }
                } catch (IOException closed) {
                    // server closed
                }
            }).start();
        }

        /**
         * This only reads. A real RTMP server answers the client's C0/C1 handshake with S0, S1 and
         * S2, but nothing is ever written here, so an RTMP client that waits for the handshake
         * stalls until its own timeout while its bytes are still counted.
         */
        private void read(Socket s) {
            byte[] buf = new byte[16384];
            try (s; InputStream in = s.getInputStream()) {
                for (int n; (n = in.read(buf)) > 0; ) bytes.addAndGet(n);
            } catch (IOException ignored) {
                // reset by the client or closed by close()
            } finally {
                open.remove(s);
            }
        }

        public int getPort() { return server.getLocalPort(); }
        public long bytes() { return bytes.get(); }
        public int connections() { return connections.get(); }
        public int openConnections() { return open.size(); }

        @Override
        public void close() throws IOException {
            server.close();
            for (Socket s : open) s.close();
        }
    }

    /** WHIP/WHEP (POST application/sdp on any path), GET /live/sdk/node-ip, and GET of files under filesDir. */
    public static final class Http implements AutoCloseable {
        private final HttpServer server;
        private final ExecutorService executor = Executors.newCachedThreadPool(r -> daemon("stand-in-http", r));
        /**
         * The socket is only bound so the answer has a port to name; it is never read or written.
         * Unlike a real WHIP or WHEP endpoint, no ICE connectivity check or DTLS handshake is
         * answered, and media sent to it is dropped.
         */
        private final DatagramSocket media; // the port of the answers' host candidate
        private final Map<String, String> nodeIp = new HashMap<>();
        private final Path files;
        private final AtomicInteger offers = new AtomicInteger();

        Http(int port, String nodeIpSpec, File filesDir) throws IOException {
            server = HttpServer.create(new InetSocketAddress(host(), port), 0);
            media = new DatagramSocket(new InetSocketAddress(host(), 0));
            for (String e : nodeIpSpec == null ? new String[0] : nodeIpSpec.split(",")) {
                int i = e.indexOf('=');
                if (!e.isBlank()) nodeIp.put(i < 0 ? "" : e.substring(0, i).trim().toUpperCase(Locale.ROOT), e.substring(i + 1).trim());
            }
            files = filesDir == null ? null : filesDir.toPath().toRealPath();
            server.setExecutor(executor);
            server.createContext("/", this::handle);
            server.start();
        }

        public int getPort() { return server.getAddress().getPort(); }
        /** SDP offers answered so far. */
        public int offers() { return offers.get(); }

        private void handle(HttpExchange ex) throws IOException {
            try (ex) {
                String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
                // A DELETE, the request WHIP and WHEP clients use to end a session, gets 405 here
                // like any other method but GET and POST, so no session is ever ended.
                if (method.equals("POST")) answer(ex, path);
                else if (!method.equals("GET")) reply(ex, 405, "text/plain", "GET or POST");
                else if (path.equals("/live/sdk/node-ip")) {
                    String type = ex.getRequestHeaders().getFirst("media_type");
                    String ip = nodeIp.getOrDefault(type == null ? "" : type.toUpperCase(Locale.ROOT),
                            nodeIp.getOrDefault("", address(getPort())));
                    reply(ex, 200, "application/json", "{\"ip\":" + JSONObject.quote(ip) + "}");
                } else file(ex, path);
            }
        }

        private void answer(HttpExchange ex, String path) throws IOException {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/sdp")) {
                reply(ex, 415, "text/plain", "Content-Type must be application/sdp");
                return;
            }
            String offer = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer = SdpAnswer.answer(offer, host(), media.getLocalPort());
            if (answer == null) {
                reply(ex, 400, "text/plain", "empty or malformed SDP offer");
                return;
            }
            offers.incrementAndGet();
            // The reply carries no Location header, which the WHIP standard requires with its 201
            // so the client can later address the session.
            reply(ex, path.toLowerCase(Locale.ROOT).contains("whip") ? 201 : 200, "application/sdp", answer);
        }

        private void file(HttpExchange ex, String path) throws IOException {
            Path p = files == null ? null : files.resolve(path.substring(1)).normalize();
            if (p == null || !p.startsWith(files) || !Files.isRegularFile(p)) {
                reply(ex, 404, "text/plain", "not found");
                return;
            }
            String type = URLConnection.guessContentTypeFromName(p.getFileName().toString());
            long size = Files.size(p);
            ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            ex.sendResponseHeaders(200, size == 0 ? -1 : size);
            try (OutputStream os = ex.getResponseBody()) {
                Files.copy(p, os);
            }
        }

        private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
            if (b.length > 0) ex.getResponseBody().write(b);
        }

        @Override
        public void close() {
            server.stop(0);
            media.close();
            executor.shutdownNow();
        }
    }

    /**
     * Starts the roles named by arguments or system properties (stubs.NAME): --host (default 127.0.0.1),
     * --ingest PORT, --http PORT [--node-ip SPEC] [--files DIR], --signaling PORT [--token-ttl SECONDS].
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) o.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        for (String k : new String[] {"host", "ingest", "http", "node-ip", "files", "signaling", "token-ttl"}) {
            if (!o.containsKey(k) && System.getProperty("stubs." + k) != null) o.put(k, System.getProperty("stubs." + k));
        }
        if (o.containsKey("host")) System.setProperty("stubs.host", o.get("host"));
        if (!o.containsKey("ingest") && !o.containsKey("http") && !o.containsKey("signaling")) {
            System.err.println("usage: [--host H] [--ingest PORT] [--http PORT [--node-ip SPEC] [--files DIR]] [--signaling PORT [--token-ttl S]]");
            System.exit(2);
        }
        if (o.containsKey("ingest")) System.out.println("ingest " + address(ingest(Integer.parseInt(o.get("ingest"))).getPort()));
        if (o.containsKey("signaling")) {
            SignalingServer s = signaling(Integer.parseInt(o.get("signaling")), Long.parseLong(o.getOrDefault("token-ttl", "0")));
            System.out.println("signaling ws://" + address(s.getPort()) + "/ws/signaling");
        }
        if (o.containsKey("http")) {
            Http h = http(Integer.parseInt(o.get("http")), o.get("node-ip"), o.containsKey("files") ? new File(o.get("files")) : null);
            System.out.println("http http://" + address(h.getPort()));
        }
        Thread.currentThread().join();
    }
}
