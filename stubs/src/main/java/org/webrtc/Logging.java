// Stand-in for WebRTC for Android (its native engine can't load on this JVM): native log routing, a no-op here.
package org.webrtc;

public class Logging {
  public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

  public static void enableLogToDebugOutput(Severity severity) {}
}
