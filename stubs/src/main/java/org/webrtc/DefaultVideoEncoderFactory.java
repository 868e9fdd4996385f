// Stand-in for WebRTC for Android (its native engine can't load on this JVM): hardware-with-software-fallback encoders (none run here).
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
  public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
