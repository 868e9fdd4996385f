// Stand-in for WebRTC for Android (its native engine can't load on this JVM): hardware-with-software-fallback decoders (none run here).
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
