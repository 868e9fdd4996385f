// Stand-in for WebRTC for Android (its native engine can't load on this JVM): callbacks of create/set description.
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription sdp);
  void onSetSuccess();
  void onCreateFailure(String error);
  void onSetFailure(String error);
}
