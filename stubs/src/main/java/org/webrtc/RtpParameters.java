// Stand-in for WebRTC for Android (its native engine can't load on this JVM): a sender's encodings, kept as set.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Lacks the library's transactionId, codecs, header extensions and rtcp fields, and Encoding lacks
 * fields such as bitratePriority and ssrc.
 */
public class RtpParameters {
  public enum DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }

  public static class Encoding {
    public String rid;
    public boolean active = true;
    public Integer maxBitrateBps;
    public Integer minBitrateBps;
    public Integer maxFramerate;
    public Double scaleResolutionDownBy;
    public String scalabilityMode;

    public Encoding(String rid, boolean active, Double scaleResolutionDownBy) {
      this.rid = rid;
      this.active = active;
      this.scaleResolutionDownBy = scaleResolutionDownBy;
    }

    Encoding copy() {
      Encoding e = new Encoding(rid, active, scaleResolutionDownBy);
      e.maxBitrateBps = maxBitrateBps;
      e.minBitrateBps = minBitrateBps;
      e.maxFramerate = maxFramerate;
      e.scalabilityMode = scalabilityMode;
      return e;
    }
  }

  public DegradationPreference degradationPreference;
  public final List<Encoding> encodings;

  RtpParameters(DegradationPreference degradationPreference, List<Encoding> encodings) {
    this.degradationPreference = degradationPreference;
    this.encodings = new ArrayList<>();
    for (Encoding e : encodings) this.encodings.add(e.copy());
  }

  RtpParameters copy() {
    return new RtpParameters(degradationPreference, encodings);
  }
}
