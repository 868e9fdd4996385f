// Stand-in for WebRTC for Android (its native engine can't load on this JVM): a camera that produces blank frames, with camera events.
package org.webrtc;

import android.content.Context;
import java.util.Arrays;
import java.util.List;
import org.webrtc.CameraEnumerationAndroid.CaptureFormat;

final class CameraCapturer implements CameraVideoCapturer {
  /** What each camera offers; frame rates in fps x 1000. */
  static final List<CaptureFormat> FORMATS = Arrays.asList(new CaptureFormat(1920, 1080, 15000, 30000),
      new CaptureFormat(1280, 720, 15000, 30000), new CaptureFormat(640, 480, 15000, 30000),
      new CaptureFormat(320, 240, 15000, 30000));

  private final CameraEnumerator enumerator;
  private final CameraEventsHandler events;
  private final CaptureLoop loop = new CaptureLoop();
  private volatile String cameraName;

  CameraCapturer(CameraEnumerator enumerator, String cameraName, CameraEventsHandler events) {
    this.enumerator = enumerator;
    this.cameraName = cameraName;
    this.events = events;
  }

  @Override
  public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
    loop.initialize(surfaceTextureHelper, capturerObserver);
  }

  /** Ignored while a session is open. */
  @Override
  public void startCapture(int width, int height, int framerate) {
    loop.start(width, height, framerate, () -> {
      if (events != null) events.onCameraOpening(cameraName);
    }, () -> {
      if (events != null) events.onFirstFrameAvailable();
    });
  }

  @Override
  public void stopCapture() {
    if (loop.stop() && events != null) events.onCameraClosed();
  }

  @Override
  public synchronized void changeCaptureFormat(int width, int height, int framerate) {
    stopCapture();
    startCapture(width, height, framerate);
  }

  @Override
  public void dispose() {
    stopCapture();
  }

  @Override
  public boolean isScreencast() {
    return false;
  }

  /** Moves to the next camera of the enumerator; the frames go on. */
  @Override
  public void switchCamera(CameraSwitchHandler handler) {
    List<String> names = Arrays.asList(enumerator.getDeviceNames());
    if (names.size() < 2) {
      if (handler != null) handler.onCameraSwitchError("No camera to switch to.");
      return;
    }
    cameraName = names.get((names.indexOf(cameraName) + 1) % names.size());
    if (handler != null) handler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
  }
}
