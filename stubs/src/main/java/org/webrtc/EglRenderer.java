// Stand-in for WebRTC for Android (its native engine can't load on this JVM): counts the frames it would draw and calls one-shot frame listeners.
package org.webrtc;

import android.graphics.Bitmap;
import android.util.Log;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class EglRenderer implements VideoSink {
  public interface FrameListener {
    void onFrame(Bitmap frame);
  }

  private static final String TAG = "EglRenderer";
  private final String name;
  private final List<FrameListener> listeners = new ArrayList<>();
  private final List<Float> scales = new ArrayList<>();
  private boolean initialized;
  private long framesReceived;
  private long framesRendered;

  EglRenderer(String name) {
    this.name = name;
  }

  /**
   * Unlike the library's init, which takes an EGL context, config attributes and a drawer and
   * starts a render thread, this one only sets a flag.
   */
  synchronized void init() {
    if (initialized) throw new IllegalStateException(name + "Already initialized");
    initialized = true;
  }

  synchronized void release() {
    if (!initialized) return;
    initialized = false;
    Log.d(TAG, name + "Released. Frames received: " + framesReceived + ". Rendered: " + framesRendered);
  }

  synchronized void addFrameListener(FrameListener listener, float scale) {
    listeners.add(listener);
    scales.add(scale);
  }

  synchronized void removeFrameListener(FrameListener listener) {
    int i = listeners.indexOf(listener);
    if (i < 0) return;
    listeners.remove(i);
    scales.remove(i);
  }

  /** Frames are drawn only between init and release; each listener hears one drawn frame and is dropped first. */
  @Override
  public void onFrame(VideoFrame frame) {
    List<FrameListener> due;
    List<Float> dueScales;
    synchronized (this) {
      framesReceived++;
      if (!initialized) return;
      framesRendered++;
      due = new ArrayList<>(listeners);
      dueScales = new ArrayList<>(scales);
      listeners.clear();
      scales.clear();
    }
    // Listeners run here on the caller's thread, and the bitmap is built on the CPU from the I420
    // planes, where the library reads drawn pixels back on its render thread.
    for (int i = 0; i < due.size(); i++) due.get(i).onFrame(dueScales.get(i) == 0f ? null : bitmap(frame, dueScales.get(i)));
  }

  /** The frame, scaled, converted from I420 to ARGB. */
  private static Bitmap bitmap(VideoFrame frame, float scale) {
    VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
    try {
      int w = Math.max(1, (int) (i420.getWidth() * scale));
      int h = Math.max(1, (int) (i420.getHeight() * scale));
      ByteBuffer y = i420.getDataY(), u = i420.getDataU(), v = i420.getDataV();
      int[] argb = new int[w * h];
      for (int row = 0; row < h; row++) {
        int sy = row * i420.getHeight() / h;
        for (int col = 0; col < w; col++) {
          int sx = col * i420.getWidth() / w;
          int yy = 298 * ((y.get(sy * i420.getStrideY() + sx) & 0xff) - 16);
          int uu = (u.get(sy / 2 * i420.getStrideU() + sx / 2) & 0xff) - 128;
          int vv = (v.get(sy / 2 * i420.getStrideV() + sx / 2) & 0xff) - 128;
          argb[row * w + col] = 0xff000000 | clamp((yy + 409 * vv + 128) >> 8) << 16
              | clamp((yy - 100 * uu - 208 * vv + 128) >> 8) << 8 | clamp((yy + 516 * uu + 128) >> 8);
        }
      }
      return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    } finally {
      i420.release();
    }
  }

  private static int clamp(int c) {
    return Math.max(0, Math.min(255, c));
  }
}
