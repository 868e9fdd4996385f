// Stand-in for WebRTC for Android (its native engine can't load on this JVM): an audio track (no samples flow here).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) {
    super(id, "audio");
  }
}
