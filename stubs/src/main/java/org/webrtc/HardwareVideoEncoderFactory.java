// Stand-in for WebRTC for Android (its native engine can't load on this JVM): MediaCodec encoders (none run here).
package org.webrtc;

public class HardwareVideoEncoderFactory implements VideoEncoderFactory {
  public HardwareVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
