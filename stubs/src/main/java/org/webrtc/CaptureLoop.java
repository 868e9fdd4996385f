// Stand-in for WebRTC for Android (its native engine can't load on this JVM), shared helper: a capturer's frame loop into its CapturerObserver.
package org.webrtc;

final class CaptureLoop {
  private final Pump pump = new Pump();
  private volatile CapturerObserver observer;
  private String threadName = "CaptureThread";

  void initialize(SurfaceTextureHelper helper, CapturerObserver observer) {
    if (helper != null) threadName = helper.threadName;
    this.observer = observer;
  }

  /**
   * Produces blank frames at the size and rate on the loop's thread, which first runs {@code opening}
   * and onCapturerStarted, and {@code firstFrame} after the first frame. False if already running.
   */
  synchronized boolean start(int width, int height, int fps, Runnable opening, Runnable firstFrame) {
    if (pump.isRunning()) return false;
    Runnable frames = Pump.blankFrames(width, height, frame -> {
      CapturerObserver o = observer;
      if (o != null) o.onFrameCaptured(frame);
    });
    boolean[] first = {true};
    return pump.start(threadName, fps, () -> {
      if (first[0]) {
        opening.run();
        CapturerObserver o = observer;
        if (o != null) o.onCapturerStarted(true);
      }
      frames.run();
      if (first[0]) {
        first[0] = false;
        firstFrame.run();
      }
    });
  }

  /** Stops the loop and calls onCapturerStopped; false if it was not running. */
  synchronized boolean stop() {
    if (!pump.isRunning()) return false;
    pump.stop();
    CapturerObserver o = observer;
    if (o != null) o.onCapturerStopped();
    return true;
  }
}
