// Stand-in for WebRTC for Android (its native engine can't load on this JVM), shared helper: runs a task at a fixed rate on its own thread.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.LockSupport;

final class Pump {
  private volatile Thread thread;

  /** Starts ticking {@code hz} times a second; false if already running. */
  synchronized boolean start(String name, int hz, Runnable tick) {
    if (thread != null) return false;
    long period = 1_000_000_000L / Math.max(1, hz);
    Thread t = new Thread(() -> {
      long next = System.nanoTime();
      while (thread == Thread.currentThread()) {
        tick.run();
        next = Math.max(next + period, System.nanoTime() - period);
        long wait;
        while (thread == Thread.currentThread() && (wait = next - System.nanoTime()) > 0) LockSupport.parkNanos(wait);
      }
    }, name);
    t.setDaemon(true);
    thread = t;
    t.start();
    return true;
  }

  boolean isRunning() {
    return thread != null;
  }

  /** Stops and waits for the thread, unless called from it. */
  void stop() {
    Thread t;
    synchronized (this) {
      t = thread;
      thread = null;
    }
    if (t == null || t == Thread.currentThread()) return;
    LockSupport.unpark(t);
    try {
      t.join(2000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** A tick that hands the sink a blank (black) I420 frame of the given size. */
  static Runnable blankFrames(int width, int height, VideoSink sink) {
    JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
    fill(buffer.getDataY(), 16);
    fill(buffer.getDataU(), 128);
    fill(buffer.getDataV(), 128);
    return () -> {
      buffer.retain();
      VideoFrame frame = new VideoFrame(buffer, 0, System.nanoTime());
      try {
        sink.onFrame(frame);
      } finally {
        frame.release();
      }
    };
  }

  private static void fill(ByteBuffer plane, int value) {
    for (int i = 0; i < plane.capacity(); i++) plane.put(i, (byte) value);
  }
}
