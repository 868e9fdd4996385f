// Stand-in for WebRTC for Android (its native engine can't load on this JVM): hands its source's frames to its sinks while enabled.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
  private final VideoSource source;
  private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();

  VideoTrack(String id, VideoSource source) {
    super(id, "video");
    this.source = source;
    if (source != null) source.tracks.add(this);
  }

  public void addSink(VideoSink sink) {
    if (sink == null) throw new IllegalArgumentException("The VideoSink is not allowed to be null");
    sinks.addIfAbsent(sink);
  }

  public void removeSink(VideoSink sink) {
    sinks.remove(sink);
  }

  @Override
  public void dispose() {
    super.dispose();
    sinks.clear();
    if (source != null) source.tracks.remove(this);
  }

  void deliver(VideoFrame frame) {
    if (!isLive()) return;
    for (VideoSink sink : sinks) sink.onFrame(frame);
  }
}
