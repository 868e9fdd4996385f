// Stand-in for WebRTC for Android (its native engine can't load on this JVM): reports playout start/stop of remote audio; no device is opened.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
  public interface AudioTrackStateCallback {
    void onWebRtcAudioTrackStart();
    void onWebRtcAudioTrackStop();
  }

  public static class Builder {
    private AudioTrackStateCallback audioTrackStateCallback;

    private Builder() {}

    public Builder setAudioTrackStateCallback(AudioTrackStateCallback audioTrackStateCallback) {
      this.audioTrackStateCallback = audioTrackStateCallback;
      return this;
    }

    public JavaAudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule(audioTrackStateCallback);
    }
  }

  public static Builder builder(Context context) {
    return new Builder();
  }

  private final AudioTrackStateCallback audioTrackStateCallback;
  private int playouts;

  private JavaAudioDeviceModule(AudioTrackStateCallback audioTrackStateCallback) {
    this.audioTrackStateCallback = audioTrackStateCallback;
  }

  /** Stand-in hook: a peer connection's remote audio starts (true) or stops (false) playing out. */
  public void playout(boolean start) {
    boolean edge;
    synchronized (this) {
      playouts += start ? 1 : -1;
      edge = playouts == (start ? 1 : 0);
    }
    if (!edge || audioTrackStateCallback == null) return;
    if (start) audioTrackStateCallback.onWebRtcAudioTrackStart();
    else audioTrackStateCallback.onWebRtcAudioTrackStop();
  }

  @Override
  public void release() {}
}
