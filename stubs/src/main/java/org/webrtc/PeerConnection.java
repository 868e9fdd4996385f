// Stand-in for WebRTC for Android (its native engine can't load on this JVM): SDP offers/answers from the tracks added, a loopback ICE candidate, blank remote media and stats of what passed.
package org.webrtc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.webrtc.RtpTransceiver.RtpTransceiverDirection;
import org.webrtc.RtpTransceiver.RtpTransceiverInit;
import org.webrtc.SessionDescription.Type;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnection {
  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

  public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

  public enum TcpCandidatePolicy { ENABLED, DISABLED }

  public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(List<String> urls) {
      return new Builder(urls);
    }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      private Builder(List<String> urls) {
        this.urls = urls;
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(urls, username, password);
      }
    }
  }

  /**
   * Only continualGatheringPolicy is read by this stub; the ICE servers, SDP semantics and the
   * other fields are kept but never used, so no STUN or TURN server is ever contacted.
   */
  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
    public boolean enableCpuOveruseDetection = true;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
    public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
    public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);
    void onIceConnectionChange(IceConnectionState newState);
    void onIceConnectionReceivingChange(boolean receiving);
    void onIceGatheringChange(IceGatheringState newState);
    void onIceCandidate(IceCandidate candidate);
    void onIceCandidatesRemoved(IceCandidate[] candidates);
    void onAddStream(MediaStream stream);
    void onRemoveStream(MediaStream stream);
    void onDataChannel(DataChannel dataChannel);
    void onRenegotiationNeeded();

    default void onConnectionChange(PeerConnectionState newState) {}

    default void onTrack(RtpTransceiver transceiver) {}
  }

  /** What the remote side sends: blank 640x480 video at 30 fps, and 20 ms audio packets of about 32 kbit/s. */
  private static final int REMOTE_WIDTH = 640, REMOTE_HEIGHT = 480, REMOTE_FPS = 30;
  private static final int AUDIO_PACKETS_PER_SECOND = 50, AUDIO_PACKET_BYTES = 92;
  private static final SecureRandom RANDOM = new SecureRandom();

  private final PeerConnectionFactory factory;
  private final RTCConfiguration config;
  private final Observer observer;
  private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
  private final Pump audio = new Pump();
  private final String sessionId = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE);
  private final String fingerprint = fingerprint();
  private String iceUfrag = random(4);
  private String icePwd = random(24);
  private long sdpVersion = 2;
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private SignalingState signalingState = SignalingState.STABLE;
  private boolean gathered;
  private boolean connected;
  private boolean closed;
  private boolean playout;
  private DatagramSocket socket;

  PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
    this.factory = factory;
    this.config = config;
    this.observer = observer;
  }

  public synchronized SessionDescription getLocalDescription() {
    return localDescription;
  }

  public synchronized SessionDescription getRemoteDescription() {
    return remoteDescription;
  }

  public RtpSender addTrack(MediaStreamTrack track) {
    if (track == null) throw new NullPointerException("No MediaStreamTrack specified in addTrack.");
    synchronized (this) {
      // A transceiver that never sent (one a remote offer made, say) takes the track, as in Unified Plan.
      for (RtpTransceiver t : transceivers) {
        if (t.kind.equals(track.kind()) && t.getSender().track == null && !t.localSends()) {
          t.setTrack(track);
          t.direction = t.localReceives() ? RtpTransceiverDirection.SEND_RECV : RtpTransceiverDirection.SEND_ONLY;
          factory.post(observer::onRenegotiationNeeded);
          return t.getSender();
        }
      }
    }
    return add(track.kind(), new RtpTransceiverInit(RtpTransceiverDirection.SEND_RECV), track).getSender();
  }

  public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiverInit init) {
    if (track == null) throw new NullPointerException("No MediaStreamTrack specified for addTransceiver.");
    return add(track.kind(), init, track);
  }

  public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiverInit init) {
    return add(mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? "video" : "audio", init, null);
  }

  private RtpTransceiver add(String kind, RtpTransceiverInit init, MediaStreamTrack track) {
    RtpTransceiver t = new RtpTransceiver(kind, init == null ? new RtpTransceiverInit(RtpTransceiverDirection.SEND_RECV) : init);
    if (track != null) t.setTrack(track);
    transceivers.add(t);
    factory.post(observer::onRenegotiationNeeded);
    return t;
  }

  /**
   * The constraints are ignored in this stub, so keys the library reads, such as
   * OfferToReceiveAudio or IceRestart, change nothing in the offer.
   */
  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    factory.post(() -> {
      String sdp = null;
      synchronized (this) {
        if (!closed) {
          List<Sdp.Section> sections = new ArrayList<>();
          for (RtpTransceiver t : transceivers) {
            if (t.mid == null) t.mid = freeMid();
            sections.add(section(Sdp.offered(t.kind), t, Sdp.attribute(t.direction)));
          }
          sdp = Sdp.write(sessionId, sdpVersion++, true, iceUfrag, icePwd, fingerprint, sections);
        }
      }
      if (sdp == null) sdpObserver.onCreateFailure("CreateOffer failed: the PeerConnection is closed.");
      else sdpObserver.onCreateSuccess(new SessionDescription(Type.OFFER, sdp));
    });
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    factory.post(() -> {
      String sdp = null;
      synchronized (this) {
        if (!closed && signalingState == SignalingState.HAVE_REMOTE_OFFER) {
          List<Sdp.Section> sections = new ArrayList<>();
          for (Sdp.Section offered : Sdp.parse(remoteDescription.description)) {
            RtpTransceiver t = byMid(offered.mid);
            if (t == null) continue;
            boolean send = t.localSends() && Sdp.receives(offered.direction);
            boolean receive = t.localReceives() && Sdp.sends(offered.direction);
            sections.add(section(Sdp.answering(offered), t, Sdp.direction(send, receive)));
          }
          sdp = Sdp.write(sessionId, sdpVersion++, false, iceUfrag, icePwd, fingerprint, sections);
        }
      }
      if (sdp == null) sdpObserver.onCreateFailure("CreateAnswer failed: no remote offer is set.");
      else sdpObserver.onCreateSuccess(new SessionDescription(Type.ANSWER, sdp));
    });
  }

  private static Sdp.Section section(Sdp.Section s, RtpTransceiver t, String direction) {
    s.mid = t.mid;
    s.direction = direction;
    MediaStreamTrack track = t.getSender().track;
    if (Sdp.sends(direction) && track != null) {
      s.msid = "a=msid:" + (t.streamIds.isEmpty() ? "-" : t.streamIds.get(0)) + " " + track.id();
      List<String> rids = t.getSender().rids();
      for (String rid : rids) s.tail.add("a=rid:" + rid + " send");
      if (!rids.isEmpty()) s.tail.add("a=simulcast:send " + String.join(";", rids));
    }
    return s;
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    factory.post(() -> {
      String error;
      SignalingState changed = null;
      boolean gather = false;
      synchronized (this) {
        error = check(sdp, true);
        if (error == null) {
          localDescription = sdp;
          if (sdp.type == Type.ANSWER) {
            for (Sdp.Section s : Sdp.parse(sdp.description)) {
              RtpTransceiver t = byMid(s.mid);
              if (t != null) t.codec = Sdp.firstCodec(s);
            }
          }
          changed = signal(sdp.type == Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
          gather = !gathered;
          gathered = true;
        }
      }
      if (error != null) {
        sdpObserver.onSetFailure(error);
        return;
      }
      sdpObserver.onSetSuccess();
      if (changed != null) observer.onSignalingChange(changed);
      if (gather) gather();
      connectIfStable();
    });
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    factory.post(() -> {
      String error;
      SignalingState changed = null;
      List<RtpTransceiver> tracks = new ArrayList<>();
      synchronized (this) {
        error = check(sdp, false);
        if (error == null) {
          remoteDescription = sdp;
          for (Sdp.Section s : Sdp.parse(sdp.description)) {
            RtpTransceiver t = apply(s, sdp.type == Type.OFFER);
            if (t != null && !t.trackFired && t.localReceives() && Sdp.sends(t.remoteDirection)) {
              t.trackFired = true;
              tracks.add(t);
            }
          }
          changed = signal(sdp.type == Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
        }
      }
      if (error != null) {
        sdpObserver.onSetFailure(error);
        return;
      }
      sdpObserver.onSetSuccess();
      if (changed != null) observer.onSignalingChange(changed);
      for (RtpTransceiver t : tracks) observer.onTrack(t);
      connectIfStable();
    });
  }

  /** Matches a remote m-section to a transceiver; an offer's section may take or create one. */
  private RtpTransceiver apply(Sdp.Section s, boolean offer) {
    if (!"audio".equals(s.kind) && !"video".equals(s.kind)) return null;
    RtpTransceiver t = byMid(s.mid);
    if (t == null && offer) {
      for (RtpTransceiver c : transceivers) {
        if (c.mid == null && c.kind.equals(s.kind)) {
          t = c;
          break;
        }
      }
      if (t == null) transceivers.add(t = new RtpTransceiver(s.kind, new RtpTransceiverInit(RtpTransceiverDirection.RECV_ONLY)));
      t.mid = s.mid;
    }
    if (t == null) return null;
    t.remoteDirection = s.direction;
    if (!offer) t.codec = Sdp.firstCodec(s);
    return t;
  }

  private String check(SessionDescription sdp, boolean local) {
    if (closed) return "The PeerConnection is closed.";
    if (sdp == null || sdp.description == null || !sdp.description.startsWith("v=0")) {
      return "Failed to parse SessionDescription.";
    }
    boolean ok = sdp.type == Type.OFFER
        ? signalingState == SignalingState.STABLE
            || signalingState == (local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER)
        : sdp.type == Type.ANSWER
            && signalingState == (local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER);
    return ok ? null : "Called in wrong state: " + signalingState;
  }

  /** Moves the signaling state; returns it if it changed. */
  private SignalingState signal(SignalingState next) {
    if (next == signalingState) return null;
    signalingState = next;
    return next;
  }

  private RtpTransceiver byMid(String mid) {
    for (RtpTransceiver t : transceivers) if (t.mid != null && t.mid.equals(mid)) return t;
    return null;
  }

  private String freeMid() {
    for (int i = 0; ; i++) if (byMid(Integer.toString(i)) == null) return Integer.toString(i);
  }

  /** Opens a loopback UDP port and reports it as the host candidate. */
  private void gather() {
    // The library gathers candidates from the device's networks and from the configured STUN and
    // TURN servers; here one loopback host candidate is all, whatever the configuration.
    DatagramSocket s;
    String mid;
    synchronized (this) {
      try {
        if (socket == null) socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
      } catch (IOException e) {
        return;
      }
      s = socket;
      List<Sdp.Section> sections = Sdp.parse(localDescription.description);
      mid = sections.isEmpty() ? "0" : sections.get(0).mid;
    }
    String host = s.getLocalAddress().getHostAddress();
    long priority = (126L << 24) + (65535L << 8) + 255;
    observer.onIceGatheringChange(IceGatheringState.GATHERING);
    observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:" + Integer.toUnsignedString(("host" + host).hashCode())
        + " 1 udp " + priority + " " + host + " " + s.getLocalPort() + " typ host generation 0 ufrag " + iceUfrag));
    if (config.continualGatheringPolicy == ContinualGatheringPolicy.GATHER_ONCE) {
      observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }
  }

  /** With both descriptions set, ICE and the connection come up and media flows. */
  private void connectIfStable() {
    boolean connecting;
    synchronized (this) {
      connecting = !closed && !connected && signalingState == SignalingState.STABLE
          && localDescription != null && remoteDescription != null;
      if (connecting) connected = true;
    }
    // The library reaches CONNECTED only after ICE checks succeed on exchanged candidates and DTLS
    // completes; here the states are fired at once, with no candidates needed and no packets sent.
    if (connecting) {
      observer.onIceConnectionChange(IceConnectionState.CHECKING);
      observer.onConnectionChange(PeerConnectionState.CONNECTING);
      observer.onIceConnectionChange(IceConnectionState.CONNECTED);
      observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }
    flow();
  }

  /** Starts or stops each transceiver's media as negotiated. */
  private void flow() {
    boolean on;
    synchronized (this) {
      on = connected && !closed;
    }
    boolean audioIn = false;
    for (RtpTransceiver t : transceivers) {
      boolean known = on && t.remoteDirection != null;
      t.sending = known && t.localSends() && Sdp.receives(t.remoteDirection);
      t.receiving = known && t.localReceives() && Sdp.sends(t.remoteDirection);
      if (t.receiving && "video".equals(t.kind)) {
        if (!t.remoteVideo.isRunning()) t.remoteVideo.start("remote-video-" + t.mid, REMOTE_FPS, remoteFrames(t));
      } else {
        t.remoteVideo.stop();
      }
      audioIn |= t.receiving && "audio".equals(t.kind);
    }
    if (on) audio.start("audio-packets", AUDIO_PACKETS_PER_SECOND, this::audioPackets);
    else audio.stop();
    boolean changed;
    synchronized (this) {
      changed = playout != audioIn;
      playout = audioIn;
    }
    if (changed && factory.audioDeviceModule instanceof JavaAudioDeviceModule) {
      ((JavaAudioDeviceModule) factory.audioDeviceModule).playout(audioIn);
    }
  }

  /**
   * Remote video is blank frames made locally, not decoded from received RTP, and the byte counts
   * behind its stats are computed from the frame size, not measured.
   */
  private static Runnable remoteFrames(RtpTransceiver t) {
    return Pump.blankFrames(REMOTE_WIDTH, REMOTE_HEIGHT, frame -> {
      t.getReceiver().counter.frame(REMOTE_WIDTH, REMOTE_HEIGHT, RtpCounter.frameBytes(REMOTE_WIDTH, REMOTE_HEIGHT));
      ((VideoTrack) t.getReceiver().track()).deliver(frame);
    });
  }

  /**
   * No audio is captured, encoded or sent; each tick only adds a fixed packet size to the counters
   * that the stats report reads.
   */
  private void audioPackets() {
    for (RtpTransceiver t : transceivers) {
      if (!"audio".equals(t.kind)) continue;
      MediaStreamTrack track = t.getSender().track;
      if (t.sending && track != null && track.isLive() && t.getSender().active()) {
        t.getSender().counter.bytes(AUDIO_PACKET_BYTES);
      }
      if (t.receiving) t.getReceiver().counter.bytes(AUDIO_PACKET_BYTES);
    }
  }

  public boolean addIceCandidate(IceCandidate candidate) {
    // The candidate is only checked and then dropped, where the library adds it to ICE for
    // connectivity checks.
    return factory.invoke(() -> {
      synchronized (this) {
        return candidate != null && !closed && remoteDescription != null;
      }
    });
  }

  /** New ICE credentials for the next offer, which gathers again. */
  public void restartIce() {
    synchronized (this) {
      if (closed) return;
      iceUfrag = random(4);
      icePwd = random(24);
      gathered = false;
    }
    factory.post(observer::onRenegotiationNeeded);
  }

  public void getStats(RTCStatsCollectorCallback callback) {
    factory.post(() -> callback.onStatsDelivered(report()));
  }

  /**
   * The report holds only codec, inbound-rtp, outbound-rtp and one candidate-pair entry, far fewer
   * types than the library's report, which also has transport, certificate and candidate entries.
   */
  private RTCStatsReport report() {
    long ts = System.currentTimeMillis() * 1000;
    Map<String, RTCStats> stats = new LinkedHashMap<>();
    for (RtpTransceiver t : transceivers) {
      if (!t.sending && !t.receiving) continue;
      String codecId = null;
      if (t.codec != null) {
        codecId = "CO" + t.mid;
        Map<String, Object> codec = new LinkedHashMap<>();
        codec.put("mimeType", t.codec);
        stats.put(codecId, new RTCStats(ts, "codec", codecId, codec));
      }
      if (t.sending) {
        stats.put("OT" + t.mid, new RTCStats(ts, "outbound-rtp", "OT" + t.mid, t.getSender().counter.members(t.kind, true, codecId)));
      }
      if (t.receiving) {
        stats.put("IT" + t.mid, new RTCStats(ts, "inbound-rtp", "IT" + t.mid, t.getReceiver().counter.members(t.kind, false, codecId)));
      }
    }
    Double rtt = stats.isEmpty() ? null : roundTrip();
    if (rtt != null) {
      Map<String, Object> pair = new LinkedHashMap<>();
      pair.put("state", "succeeded");
      pair.put("nominated", true);
      pair.put("currentRoundTripTime", rtt);
      stats.put("CP", new RTCStats(ts, "candidate-pair", "CP", pair));
    }
    return new RTCStatsReport(ts, stats);
  }

  /** Seconds a datagram takes through the loopback port and back, or null. */
  private Double roundTrip() {
    DatagramSocket s;
    synchronized (this) {
      s = socket;
    }
    if (s == null) return null;
    try {
      byte[] b = new byte[1];
      s.setSoTimeout(200);
      long start = System.nanoTime();
      s.send(new DatagramPacket(b, 1, s.getLocalSocketAddress()));
      s.receive(new DatagramPacket(b, 1));
      return (System.nanoTime() - start) / 1e9;
    } catch (IOException e) {
      return null;
    }
  }

  public void close() {
    DatagramSocket s;
    synchronized (this) {
      if (closed) return;
      closed = true;
      signalingState = SignalingState.CLOSED;
      s = socket;
      socket = null;
    }
    for (RtpTransceiver t : transceivers) t.setTrack(null);
    if (s != null) s.close();
    flow();
    factory.post(() -> {
      flow();
      observer.onSignalingChange(SignalingState.CLOSED);
      observer.onIceConnectionChange(IceConnectionState.CLOSED);
      observer.onConnectionChange(PeerConnectionState.CLOSED);
    });
  }

  public void dispose() {
    // The library's dispose also releases the native object along with its senders, receivers and
    // transceivers, after which the object may not be used; here it only closes.
    close();
  }

  private static String random(int length) {
    String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < length; i++) b.append(chars.charAt(RANDOM.nextInt(chars.length())));
    return b.toString();
  }

  /** The SHA-256 fingerprint of a fresh random key, as a DTLS certificate's would be shown. */
  private static String fingerprint() {
    byte[] key = new byte[32];
    RANDOM.nextBytes(key);
    try {
      StringBuilder b = new StringBuilder();
      for (byte x : MessageDigest.getInstance("SHA-256").digest(key)) {
        b.append(b.length() == 0 ? "" : ":").append(String.format("%02X", x));
      }
      return b.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
