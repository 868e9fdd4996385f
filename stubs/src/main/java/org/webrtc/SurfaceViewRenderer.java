// Stand-in for WebRTC for Android (its native engine can't load on this JVM): a SurfaceView that takes frames into its EglRenderer; nothing is drawn.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  private final EglRenderer eglRenderer = new EglRenderer("SurfaceViewRenderer: ");

  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    eglRenderer.init();
  }

  public void release() {
    eglRenderer.release();
  }

  public void addFrameListener(EglRenderer.FrameListener listener, float scale, RendererCommon.GlDrawer drawerParam) {
    eglRenderer.addFrameListener(listener, scale);
  }

  public void removeFrameListener(EglRenderer.FrameListener listener) {
    eglRenderer.removeFrameListener(listener);
  }

  /** Layout and drawing options: no drawing happens here. */
  public void setEnableHardwareScaler(boolean enabled) {}

  public void setMirror(boolean mirror) {}

  public void setScalingType(RendererCommon.ScalingType scalingType) {}

  public void setScalingType(RendererCommon.ScalingType scalingTypeMatchOrientation,
      RendererCommon.ScalingType scalingTypeMismatchOrientation) {}

  public void clearImage() {}

  @Override
  public void onFrame(VideoFrame frame) {
    eglRenderer.onFrame(frame);
  }
}
