// Stand-in for the answering side of a WHIP/WHEP media server: an ICE-lite SDP answer made from the
// received offer (same m-sections in order, directions flipped, the offer's codecs, own ICE on loopback).
package stubs.servers;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;

final class SdpAnswer {
    private static final Set<String> DROPPED = Set.of("ice-ufrag", "ice-pwd", "ice-options", "ice-lite", "fingerprint",
            "setup", "candidate", "end-of-candidates", "ssrc", "ssrc-group", "msid", "rtcp", "simulcast", "rid");
    private static final Map<String, String> FLIP = Map.of("sendonly", "recvonly", "recvonly", "sendonly",
            "sendrecv", "sendrecv", "inactive", "inactive");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final StringBuilder out = new StringBuilder();
    private final String host, ip, ufrag = token(8), pwd = token(24), stream = token(12), fingerprint;
    private final int port;
    private String kind, dir, setup;

    private SdpAnswer(String host, int port) {
        this.host = host;
        this.ip = host.contains(":") ? "IP6 " : "IP4 ";
        this.port = port;
        // The fingerprint is random bytes that belong to no certificate, so, unlike a real
        // endpoint, nothing here can complete a DTLS handshake that checks it.
        byte[] b = new byte[32];
        RANDOM.nextBytes(b);
        StringBuilder f = new StringBuilder();
        for (byte x : b) f.append(f.length() == 0 ? "" : ":").append(String.format("%02X", x));
        fingerprint = f.toString();
    }

    /** The answer to offer with a host candidate at host:port, or null when the offer is empty or malformed. */
    static String answer(String offer, String host, int port) {
        String[] lines = offer.strip().split("\r?\n");
        if (!lines[0].equals("v=0")) return null;
        SdpAnswer a = new SdpAnswer(host, port);
        for (String line : lines) {
            if (!line.matches("[a-z]=.*")) return null;
            String attr = line.startsWith("a=") ? line.substring(2) : "";
            if (line.startsWith("m=")) {
                String[] f = line.split(" ");
                if (f.length < 4) return null;
                a.endSection();
                if (!f[1].equals("0")) f[1] = String.valueOf(port);
                a.add(String.join(" ", f)).add("c=IN " + a.ip + host);
                a.kind = f[0].substring(2);
                a.dir = "sendrecv";
                a.setup = "actpass";
            } else if (line.startsWith("o=")) {
                a.add("o=- " + (RANDOM.nextLong() & Long.MAX_VALUE) + " 2 IN " + a.ip + host);
            } else if (FLIP.containsKey(attr)) {
                a.dir = FLIP.get(attr);
            } else if (attr.startsWith("setup:")) {
                a.setup = attr.substring(6);
            } else if (!line.startsWith("c=") && !DROPPED.contains(attr.split(":", 2)[0])) {
                a.add(line);
            }
        }
        if (a.kind == null) return null;
        a.endSection();
        return a.out.toString();
    }

    private SdpAnswer add(String line) {
        out.append(line).append("\r\n");
        return this;
    }

    /** Closes the session part (ice-lite) or the current m-section (own ICE, DTLS role, flipped direction). */
    private void endSection() {
        if (kind == null) {
            add("a=ice-lite");
            return;
        }
        add("a=ice-ufrag:" + ufrag).add("a=ice-pwd:" + pwd).add("a=fingerprint:sha-256 " + fingerprint);
        add("a=setup:" + (setup.equals("passive") ? "active" : "passive"));
        if (!kind.equals("application")) {
            add("a=" + dir);
            if (dir.startsWith("send")) add("a=msid:" + stream + " " + kind + "-" + stream);
        }
        add("a=candidate:1 1 udp 2130706431 " + host + " " + port + " typ host").add("a=end-of-candidates");
    }

    private static String token(int n) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return s.toString();
    }
}
