// Stand-in for WebRTC for Android (its native engine can't load on this JVM): receives a stats report.
package org.webrtc;

public interface RTCStatsCollectorCallback {
  void onStatsDelivered(RTCStatsReport report);
}
