// Stand-in for WebRTC for Android (its native engine can't load on this JVM): the Camera1 API's back and front camera.
package org.webrtc;

import java.util.Collections;
import java.util.List;
import org.webrtc.CameraEnumerationAndroid.CaptureFormat;

public class Camera1Enumerator implements CameraEnumerator {
  /**
   * captureToTexture is ignored here, unlike WebRTC, where it picks texture frames.
   */
  public Camera1Enumerator(boolean captureToTexture) {}

  @Override
  public String[] getDeviceNames() {
    // Fixed here; WebRTC lists the device's cameras.
    return new String[] {"Camera 0, Facing back, Orientation 90", "Camera 1, Facing front, Orientation 270"};
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    return deviceName != null && deviceName.contains(", Facing front,");
  }

  @Override
  public boolean isBackFacing(String deviceName) {
    return deviceName != null && deviceName.contains(", Facing back,");
  }

  @Override
  public List<CaptureFormat> getSupportedFormats(String deviceName) {
    return isFrontFacing(deviceName) || isBackFacing(deviceName) ? CameraCapturer.FORMATS : Collections.emptyList();
  }

  @Override
  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new CameraCapturer(this, deviceName, eventsHandler);
  }
}
