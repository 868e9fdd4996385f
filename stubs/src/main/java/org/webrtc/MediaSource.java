// Stand-in for WebRTC for Android (its native engine can't load on this JVM): base of audio and video sources.
package org.webrtc;

public class MediaSource {
  public void dispose() {}
}
