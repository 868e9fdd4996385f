// Stand-in for WebRTC for Android (its native engine can't load on this JVM): passes captured frames, adapted to the requested format, to the tracks made from it.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource extends MediaSource {
  final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
  private volatile int[] format; // landscape width, height, portrait width, height

  private final CapturerObserver capturerObserver = new CapturerObserver() {
    @Override
    public void onCapturerStarted(boolean success) {}

    @Override
    public void onCapturerStopped() {}

    @Override
    public void onFrameCaptured(VideoFrame frame) {
      VideoFrame out = adapt(frame);
      try {
        for (VideoTrack track : tracks) track.deliver(out);
      } finally {
        if (out != frame) out.release();
      }
    }
  };

  VideoSource() {}

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }

  /** As in the library: the larger side is the landscape width and the portrait height. */
  public void adaptOutputFormat(int width, int height, int fps) {
    int maxSide = Math.max(width, height);
    int minSide = Math.min(width, height);
    adaptOutputFormat(maxSide, minSide, minSide, maxSide, fps);
  }

  /**
   * Frames wider than tall (as displayed) take the landscape format, others the portrait one: cropped to
   * its aspect ratio and scaled down to at most its pixel count. The frame rate is kept here.
   */
  public void adaptOutputFormat(int landscapeWidth, int landscapeHeight, int portraitWidth, int portraitHeight, int fps) {
    format = new int[] {landscapeWidth, landscapeHeight, portraitWidth, portraitHeight};
  }

  private VideoFrame adapt(VideoFrame frame) {
    int[] f = format;
    if (f == null) return frame;
    boolean turned = frame.getRotation() % 180 != 0;
    int bw = frame.getBuffer().getWidth(), bh = frame.getBuffer().getHeight();
    int w = turned ? bh : bw, h = turned ? bw : bh;
    int tw = w > h ? f[0] : f[2], th = w > h ? f[1] : f[3];
    if (tw <= 0 || th <= 0) return frame;
    int cw = Math.min(w, (int) ((long) h * tw / th)), ch = Math.min(h, (int) ((long) w * th / tw));
    double scale = Math.min(1, Math.sqrt((double) tw * th / ((double) cw * ch)));
    int ow = Math.max(2, (int) (cw * scale) & ~1), oh = Math.max(2, (int) (ch * scale) & ~1);
    if (ow == w && oh == h) return frame;
    if (turned) {
      int t = cw; cw = ch; ch = t;
      t = ow; ow = oh; oh = t;
    }
    VideoFrame.I420Buffer in = frame.getBuffer().toI420();
    JavaI420Buffer out = JavaI420Buffer.allocate(ow, oh);
    try {
      int x = (bw - cw) / 2, y = (bh - ch) / 2;
      sample(in.getDataY(), in.getStrideY(), x, y, cw, ch, out.getDataY(), out.getStrideY(), ow, oh);
      sample(in.getDataU(), in.getStrideU(), x / 2, y / 2, cw / 2, ch / 2, out.getDataU(), out.getStrideU(), (ow + 1) / 2, (oh + 1) / 2);
      sample(in.getDataV(), in.getStrideV(), x / 2, y / 2, cw / 2, ch / 2, out.getDataV(), out.getStrideV(), (ow + 1) / 2, (oh + 1) / 2);
    } finally {
      in.release();
    }
    return new VideoFrame(out, frame.getRotation(), frame.getTimestampNs());
  }

  /** Nearest-neighbour scaling of the (x, y, w, h) crop of one plane into another. */
  private static void sample(ByteBuffer src, int srcStride, int x, int y, int w, int h, ByteBuffer dst, int dstStride, int ow, int oh) {
    for (int row = 0; row < oh; row++) {
      int sr = (y + row * Math.max(1, h) / oh) * srcStride + x;
      for (int col = 0; col < ow; col++) dst.put(row * dstStride + col, src.get(sr + col * Math.max(1, w) / ow));
    }
  }

  /** Nothing here tunes for screen content. */
  public void setIsScreencast(boolean isScreencast) {}

  @Override
  public void dispose() {
    tracks.clear();
    super.dispose();
  }
}
