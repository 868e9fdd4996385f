// Stand-in for WebRTC for Android (its native engine can't load on this JVM): a microphone source (no samples here).
package org.webrtc;

public class AudioSource extends MediaSource {
  AudioSource() {}
}
