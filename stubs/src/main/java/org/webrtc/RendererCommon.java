// Stand-in for WebRTC for Android (its native engine can't load on this JVM): renderer types (scaling, drawer, events).
package org.webrtc;

public class RendererCommon {
  public interface RendererEvents {}

  public interface GlDrawer {}

  public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}
