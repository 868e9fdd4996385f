// Stand-in for WebRTC for Android (its native engine can't load on this JVM): receives a capturer's frames.
package org.webrtc;

public interface CapturerObserver {
  void onCapturerStarted(boolean success);
  void onCapturerStopped();
  void onFrameCaptured(VideoFrame frame);
}
