// Stand-in for WebRTC for Android (its native engine can't load on this JVM): holds an EGL context handle; no GL here.
package org.webrtc;

public class EglBase {
  public interface Context {}

  private final Context context = new Context() {};

  private EglBase() {}

  public static EglBase create() {
    return new EglBase();
  }

  public static EglBase create(Context sharedContext) {
    return new EglBase();
  }

  public Context getEglBaseContext() {
    return context;
  }

  public void release() {}
}
