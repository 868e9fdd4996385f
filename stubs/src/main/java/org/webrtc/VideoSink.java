// Stand-in for WebRTC for Android (its native engine can't load on this JVM): consumer of video frames.
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
