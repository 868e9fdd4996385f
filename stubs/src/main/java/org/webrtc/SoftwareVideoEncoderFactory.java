// Stand-in for WebRTC for Android (its native engine can't load on this JVM): libvpx/OpenH264 encoders (none run here).
package org.webrtc;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
  public SoftwareVideoEncoderFactory() {}
}
