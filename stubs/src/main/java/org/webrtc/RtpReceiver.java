// Stand-in for WebRTC for Android (its native engine can't load on this JVM): the remote track of a transceiver and what it received.
package org.webrtc;

public class RtpReceiver {
  private final MediaStreamTrack track;
  final RtpCounter counter = new RtpCounter();

  RtpReceiver(MediaStreamTrack track) {
    this.track = track;
  }

  public MediaStreamTrack track() {
    return track;
  }
}
