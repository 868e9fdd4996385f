// Stand-in for WebRTC for Android (its native engine can't load on this JVM): simulcast over a primary and a fallback factory (none run here).
package org.webrtc;

public class SimulcastVideoEncoderFactory implements VideoEncoderFactory {
  public SimulcastVideoEncoderFactory(VideoEncoderFactory primary, VideoEncoderFactory fallback) {}
}
