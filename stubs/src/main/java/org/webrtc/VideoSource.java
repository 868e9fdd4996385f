// Stand-in for WebRTC for Android (its native engine can't load on this JVM): passes captured frames to the tracks made from it.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource extends MediaSource {
  final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();

  private final CapturerObserver capturerObserver = new CapturerObserver() {
    @Override
    public void onCapturerStarted(boolean success) {}

    @Override
    public void onCapturerStopped() {}

    @Override
    public void onFrameCaptured(VideoFrame frame) {
      for (VideoTrack track : tracks) track.deliver(frame);
    }
  };

  VideoSource() {}

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }

  /** Frames keep their size and rate here: nothing scales them. */
  public void adaptOutputFormat(int width, int height, int fps) {}

  /** Nothing here tunes for screen content. */
  public void setIsScreencast(boolean isScreencast) {}

  @Override
  public void dispose() {
    tracks.clear();
    super.dispose();
  }
}
