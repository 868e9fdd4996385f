// Stand-in for WebRTC for Android (its native engine can't load on this JVM): a sender/receiver pair and its negotiated direction.
package org.webrtc;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Unlike the library's class it has no public getMid, getDirection, setDirection or stop; mid and
 * direction are package fields set during negotiation.
 */
public class RtpTransceiver {
  public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

  public static final class RtpTransceiverInit {
    final RtpTransceiverDirection direction;
    final List<String> streamIds;
    final List<RtpParameters.Encoding> sendEncodings;

    /**
     * The library also has a constructor taking direction and stream ids alone.
     */
    public RtpTransceiverInit(RtpTransceiverDirection direction) {
      this(direction, Collections.emptyList(), Collections.emptyList());
    }

    public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds,
        List<RtpParameters.Encoding> sendEncodings) {
      this.direction = direction;
      this.streamIds = streamIds;
      this.sendEncodings = sendEncodings;
    }
  }

  final String kind;
  RtpTransceiverDirection direction;
  final List<String> streamIds;
  private final RtpSender sender;
  private final RtpReceiver receiver;
  final Pump remoteVideo = new Pump();
  /** Negotiation state, kept by the PeerConnection. */
  String mid;
  String remoteDirection;
  String codec;
  boolean trackFired;
  volatile boolean sending;
  volatile boolean receiving;

  /** Counts the local frames sent while negotiated and an encoding is active. */
  private final VideoSink outbound = frame -> {
    if (sending) getSender().send(frame.getBuffer().getWidth(), frame.getBuffer().getHeight());
  };

  RtpTransceiver(String kind, RtpTransceiverInit init) {
    this.kind = kind;
    direction = init.direction;
    streamIds = init.streamIds;
    sender = new RtpSender(init.sendEncodings);
    String id = UUID.randomUUID().toString();
    receiver = new RtpReceiver("video".equals(kind) ? new VideoTrack(id, null) : new AudioTrack(id));
  }

  public RtpSender getSender() {
    return sender;
  }

  public RtpReceiver getReceiver() {
    return receiver;
  }

  void setTrack(MediaStreamTrack track) {
    if (sender.track instanceof VideoTrack) ((VideoTrack) sender.track).removeSink(outbound);
    sender.track = track;
    if (track instanceof VideoTrack) ((VideoTrack) track).addSink(outbound);
  }

  boolean localSends() {
    return Sdp.sends(Sdp.attribute(direction));
  }

  boolean localReceives() {
    return Sdp.receives(Sdp.attribute(direction));
  }
}
