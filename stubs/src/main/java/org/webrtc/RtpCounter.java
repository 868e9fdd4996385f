// Stand-in for WebRTC for Android (its native engine can't load on this JVM), shared helper: counts the frames and bytes an RTP stream passed.
package org.webrtc;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;

final class RtpCounter {
  private long bytes;
  private long frames;
  private int width;
  private int height;
  private double fps;
  private long windowStartNs;
  private long lastFrameNs;
  private int windowFrames;

  /** The encoded size assumed for a blank frame: one byte per 200 pixels. */
  static int frameBytes(int width, int height) {
    return Math.max(1, width * height / 200);
  }

  synchronized void frame(int width, int height, int size) {
    long now = System.nanoTime();
    lastFrameNs = now;
    frames++;
    bytes += size;
    this.width = width;
    this.height = height;
    if (windowFrames++ == 0) windowStartNs = now;
    if (now - windowStartNs >= 1_000_000_000L) {
      fps = (windowFrames - 1) * 1e9 / (now - windowStartNs);
      windowStartNs = now;
      windowFrames = 1;
    }
  }

  synchronized void bytes(int size) {
    bytes += size;
  }

  synchronized Map<String, Object> members(String kind, boolean outbound, String codecId) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("kind", kind);
    m.put(outbound ? "bytesSent" : "bytesReceived", BigInteger.valueOf(bytes));
    if (codecId != null) m.put("codecId", codecId);
    if ("video".equals(kind)) {
      m.put(outbound ? "framesEncoded" : "framesDecoded", frames);
      if (frames > 0) {
        m.put("frameWidth", (long) width);
        m.put("frameHeight", (long) height);
        m.put("framesPerSecond", System.nanoTime() - lastFrameNs < 1_000_000_000L ? fps : 0.0);
      }
    }
    return m;
  }
}
