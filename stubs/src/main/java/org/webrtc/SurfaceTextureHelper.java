// Stand-in for WebRTC for Android (its native engine can't load on this JVM): names the thread capturers deliver frames on.
package org.webrtc;

public class SurfaceTextureHelper {
  final String threadName;

  private SurfaceTextureHelper(String threadName) {
    this.threadName = threadName;
  }

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper(threadName);
  }

  public void dispose() {}
}
