// Stand-in for WebRTC for Android (its native engine can't load on this JVM): an audio device module.
package org.webrtc.audio;

public interface AudioDeviceModule {
  void release();
}
