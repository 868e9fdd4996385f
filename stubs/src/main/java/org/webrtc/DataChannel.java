// Stand-in for WebRTC for Android (its native engine can't load on this JVM): data channels are never opened here.
package org.webrtc;

public class DataChannel {
  private DataChannel() {}
}
