// Stand-in for WebRTC for Android (its native engine can't load on this JVM): screen capture as blank frames; no projection is opened.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid implements VideoCapturer {
  private final CaptureLoop loop = new CaptureLoop();
  private int framerate;

  public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {}

  @Override
  public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
    loop.initialize(surfaceTextureHelper, capturerObserver);
  }

  /** Ignored while capturing. */
  @Override
  public synchronized void startCapture(int width, int height, int framerate) {
    if (loop.start(width, height, framerate, () -> {}, () -> {})) this.framerate = framerate;
  }

  @Override
  public void stopCapture() {
    loop.stop();
  }

  /** Resizes a running capture; the frame rate stays. */
  @Override
  public synchronized void changeCaptureFormat(int width, int height, int ignoredFramerate) {
    if (loop.stop()) startCapture(width, height, framerate);
  }

  @Override
  public void dispose() {
    stopCapture();
  }

  @Override
  public boolean isScreencast() {
    return true;
  }
}
