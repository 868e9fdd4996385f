// Stand-in for WebRTC for Android (its native engine can't load on this JVM): I420 planes in Java direct buffers, reference-counted.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
  private final int width;
  private final int height;
  private final int strideUV;
  private final ByteBuffer dataY;
  private final ByteBuffer dataU;
  private final ByteBuffer dataV;
  private final AtomicInteger refCount = new AtomicInteger(1);

  private JavaI420Buffer(int width, int height, int strideUV, ByteBuffer all) {
    this.width = width;
    this.height = height;
    this.strideUV = strideUV;
    int sizeY = width * height;
    int sizeUV = strideUV * ((height + 1) / 2);
    dataY = all.slice(0, sizeY);
    dataU = all.slice(sizeY, sizeUV);
    dataV = all.slice(sizeY + sizeUV, sizeUV);
  }

  public static JavaI420Buffer allocate(int width, int height) {
    int strideUV = (width + 1) / 2;
    return new JavaI420Buffer(width, height, strideUV,
        ByteBuffer.allocateDirect(width * height + 2 * strideUV * ((height + 1) / 2)));
  }

  @Override public int getWidth() { return width; }
  @Override public int getHeight() { return height; }
  @Override public ByteBuffer getDataY() { return dataY.slice(); }
  @Override public ByteBuffer getDataU() { return dataU.slice(); }
  @Override public ByteBuffer getDataV() { return dataV.slice(); }
  @Override public int getStrideY() { return width; }
  @Override public int getStrideU() { return strideUV; }
  @Override public int getStrideV() { return strideUV; }

  @Override
  public VideoFrame.I420Buffer toI420() {
    retain();
    return this;
  }

  @Override
  public void retain() {
    if (refCount.incrementAndGet() < 2) throw new IllegalStateException("retain() called on an object with refcount < 1");
  }

  @Override
  public void release() {
    // Reaching a count of zero frees nothing in this stub, while the library's buffer then runs
    // its release callback and frees the native memory from allocate.
    if (refCount.decrementAndGet() < 0) throw new IllegalStateException("release() called on an object with refcount < 1");
  }
}
