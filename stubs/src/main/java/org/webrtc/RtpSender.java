// Stand-in for WebRTC for Android (its native engine can't load on this JVM): sends a track; keeps the parameters set and counts what it sends.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RtpSender {
  MediaStreamTrack track;
  final RtpCounter counter = new RtpCounter();
  private RtpParameters parameters;

  RtpSender(List<RtpParameters.Encoding> encodings) {
    parameters = new RtpParameters(RtpParameters.DegradationPreference.BALANCED,
        encodings.isEmpty() ? Collections.singletonList(new RtpParameters.Encoding(null, true, null)) : encodings);
  }

  public synchronized RtpParameters getParameters() {
    return parameters.copy();
  }

  public synchronized boolean setParameters(RtpParameters parameters) {
    this.parameters = parameters.copy();
    return true;
  }

  /** Counts a frame as the first active encoding sends it: scaled down, its size held under the bitrate cap. */
  synchronized void send(int width, int height) {
    for (RtpParameters.Encoding e : parameters.encodings) {
      if (!e.active) continue;
      double scale = e.scaleResolutionDownBy != null && e.scaleResolutionDownBy > 1 ? e.scaleResolutionDownBy : 1;
      int w = (int) (width / scale);
      int h = (int) (height / scale);
      int size = RtpCounter.frameBytes(w, h);
      if (e.maxBitrateBps != null) {
        int fps = e.maxFramerate != null && e.maxFramerate > 0 ? e.maxFramerate : 30;
        size = Math.max(1, Math.min(size, e.maxBitrateBps / 8 / fps));
      }
      counter.frame(w, h, size);
      return;
    }
  }

  synchronized boolean active() {
    for (RtpParameters.Encoding e : parameters.encodings) if (e.active) return true;
    return false;
  }

  synchronized List<String> rids() {
    List<String> rids = new ArrayList<>();
    for (RtpParameters.Encoding e : parameters.encodings) if (e.rid != null) rids.add(e.rid);
    return rids;
  }
}
