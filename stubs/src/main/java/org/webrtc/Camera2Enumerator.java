// Stand-in for WebRTC for Android (its native engine can't load on this JVM): the Camera2 API's back ("0") and front ("1") camera.
package org.webrtc;

import android.content.Context;
import java.util.Collections;
import java.util.List;
import org.webrtc.CameraEnumerationAndroid.CaptureFormat;

public class Camera2Enumerator implements CameraEnumerator {
  public Camera2Enumerator(Context context) {}

  /** The stand-in's cameras support Camera2. */
  public static boolean isSupported(Context context) {
    return true;
  }

  @Override
  public String[] getDeviceNames() {
    return new String[] {"0", "1"};
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    return "1".equals(deviceName);
  }

  @Override
  public boolean isBackFacing(String deviceName) {
    return "0".equals(deviceName);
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
