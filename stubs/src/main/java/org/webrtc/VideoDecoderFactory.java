// Stand-in for WebRTC for Android (its native engine can't load on this JVM): a factory of video decoders (none run here).
package org.webrtc;

public interface VideoDecoderFactory {}
