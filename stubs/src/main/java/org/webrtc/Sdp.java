// Stand-in for WebRTC for Android (its native engine can't load on this JVM), shared helper: writes and reads the SDP of offers and answers.
package org.webrtc;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Sdp {
  static final class Section {
    final String kind;
    String mid;
    String direction = "sendrecv";
    String msid;
    final List<String> payloads = new ArrayList<>();
    final List<String> codecLines = new ArrayList<>();
    final List<String> tail = new ArrayList<>();

    Section(String kind) {
      this.kind = kind;
    }
  }

  private static final String[] VIDEO_FEEDBACK = {"goog-remb", "transport-cc", "ccm fir", "nack", "nack pli"};

  /** A section offering the engine's codecs: VP8 and H264 with rtx for video, opus among others for audio. */
  static Section offered(String kind) {
    // The codec list is fixed, while the library's offer depends on the encoder and decoder
    // factories it was built with.
    Section s = new Section(kind);
    if ("video".equals(kind)) {
      codec(s, "96", "VP8/90000", null, VIDEO_FEEDBACK);
      codec(s, "97", "rtx/90000", "apt=96");
      codec(s, "102", "H264/90000", "level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f", VIDEO_FEEDBACK);
      codec(s, "103", "rtx/90000", "apt=102");
    } else {
      codec(s, "0", "PCMU/8000", null);
      codec(s, "8", "PCMA/8000", null);
      codec(s, "111", "opus/48000/2", "minptime=10;useinbandfec=1", "transport-cc");
      codec(s, "126", "telephone-event/8000", null);
    }
    return s;
  }

  /** A section answering {@code offer}: its mid and codecs, in its order. */
  static Section answering(Section offer) {
    Section s = new Section(offer.kind);
    s.mid = offer.mid;
    s.payloads.addAll(offer.payloads);
    s.codecLines.addAll(offer.codecLines);
    return s;
  }

  private static void codec(Section s, String pt, String name, String fmtp, String... feedback) {
    s.payloads.add(pt);
    s.codecLines.add("a=rtpmap:" + pt + " " + name);
    for (String fb : feedback) s.codecLines.add("a=rtcp-fb:" + pt + " " + fb);
    if (fmtp != null) s.codecLines.add("a=fmtp:" + pt + " " + fmtp);
  }

  static String write(String sessionId, long version, boolean offer, String ufrag, String pwd, String fingerprint,
      List<Section> sections) {
    StringBuilder b = new StringBuilder();
    line(b, "v=0");
    line(b, "o=- " + sessionId + " " + version + " IN IP4 " + InetAddress.getLoopbackAddress().getHostAddress());
    line(b, "s=-");
    line(b, "t=0 0");
    if (!sections.isEmpty()) {
      StringBuilder group = new StringBuilder("a=group:BUNDLE");
      for (Section s : sections) group.append(' ').append(s.mid);
      line(b, group.toString());
    }
    line(b, "a=extmap-allow-mixed");
    line(b, "a=msid-semantic: WMS");
    // No a=extmap or a=ssrc lines are written, though the library's descriptions carry header
    // extensions and, for sending sections, ssrc lines.
    for (Section s : sections) {
      line(b, "m=" + s.kind + " 9 UDP/TLS/RTP/SAVPF " + String.join(" ", s.payloads));
      line(b, "c=IN IP4 0.0.0.0");
      line(b, "a=rtcp:9 IN IP4 0.0.0.0");
      line(b, "a=ice-ufrag:" + ufrag);
      line(b, "a=ice-pwd:" + pwd);
      line(b, "a=ice-options:trickle");
      line(b, "a=fingerprint:sha-256 " + fingerprint);
      line(b, "a=setup:" + (offer ? "actpass" : "active"));
      line(b, "a=mid:" + s.mid);
      line(b, "a=" + s.direction);
      if (s.msid != null) line(b, s.msid);
      line(b, "a=rtcp-mux");
      if ("video".equals(s.kind)) line(b, "a=rtcp-rsize");
      for (String l : s.codecLines) line(b, l);
      for (String l : s.tail) line(b, l);
    }
    return b.toString();
  }

  private static void line(StringBuilder b, String line) {
    b.append(line).append("\r\n");
  }

  /** The m-sections of an SDP: kind, mid, direction, payloads and codec lines. */
  static List<Section> parse(String sdp) {
    List<Section> out = new ArrayList<>();
    Section cur = null;
    for (String line : sdp.split("\r?\n")) {
      if (line.startsWith("m=")) {
        String[] f = line.substring(2).trim().split(" +");
        cur = new Section(f[0]);
        for (int i = 3; i < f.length; i++) cur.payloads.add(f[i]);
        out.add(cur);
      } else if (cur == null) {
        continue;
      } else if (line.startsWith("a=mid:")) {
        cur.mid = line.substring(6).trim();
      } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
        cur.direction = line.substring(2);
      } else if (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:") || line.startsWith("a=rtcp-fb:")) {
        cur.codecLines.add(line);
      }
    }
    for (int i = 0; i < out.size(); i++) if (out.get(i).mid == null) out.get(i).mid = Integer.toString(i);
    return out;
  }

  /** The MIME type of the section's first payload, e.g. "video/VP8", or null. */
  static String firstCodec(Section s) {
    if (s.payloads.isEmpty()) return null;
    String prefix = "a=rtpmap:" + s.payloads.get(0) + " ";
    for (String l : s.codecLines) {
      if (l.startsWith(prefix)) return s.kind + "/" + l.substring(prefix.length()).split("/")[0];
    }
    return null;
  }

  static String attribute(RtpTransceiver.RtpTransceiverDirection d) {
    return d.name().toLowerCase(Locale.US).replace("_", "");
  }

  static String direction(boolean send, boolean receive) {
    return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
  }

  static boolean sends(String direction) {
    return "sendrecv".equals(direction) || "sendonly".equals(direction);
  }

  static boolean receives(String direction) {
    return "sendrecv".equals(direction) || "recvonly".equals(direction);
  }
}
