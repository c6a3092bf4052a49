// Stand-in for the org.webrtc library (no native WebRTC runs on this JVM): only the members FamilyMesh calls.
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A peer connection of this process. Each description it creates names it in its o= line; once
 * this connection and the one named by its remote description have both set a local description
 * and each names the other remotely, the two pair: both report ICE CHECKING then CONNECTED and
 * PeerConnectionState CONNECTED, and every data channel of one side appears on the other through
 * onDataChannel, after which both ends are OPEN. Closing one side closes the channels of both and
 * reports DISCONNECTED to the other. No media flows. All callbacks run on one background thread.
 */
public class PeerConnection {
  public enum IceConnectionState { CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  /**
   * The library's PeerConnectionState also has NEW, CONNECTING, FAILED and CLOSED; this stub can
   * only report these two.
   */
  public enum PeerConnectionState { CONNECTED, DISCONNECTED }

  /**
   * These two enums have no constants here, unlike the library's (NEW, GATHERING, COMPLETE; STABLE
   * and the offer states). So onIceGatheringChange and onSignalingChange are never called by this
   * stub.
   */
  public enum IceGatheringState {}

  public enum SignalingState {}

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

    default void onConnectionChange(PeerConnectionState newState) {
    }

    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
    }

    default void onTrack(RtpTransceiver transceiver) {
    }
  }

  public static class IceServer {
    private IceServer() {
    }

    /**
     * The URLs, and the username and password set on the builder, are dropped. No ICE server is
     * contacted in this stub.
     */
    public static Builder builder(String url) {
      return new Builder();
    }

    public static Builder builder(List<String> urls) {
      return new Builder();
    }

    public static class Builder {
      private Builder() {
      }

      public Builder setUsername(String username) {
        return this;
      }

      public Builder setPassword(String password) {
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer();
      }
    }
  }

  public static class RTCConfiguration {
    public final List<IceServer> iceServers;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "webrtc-signaling-thread");
    thread.setDaemon(true);
    return thread;
  });
  private static final AtomicLong IDS = new AtomicLong();
  private static final Map<String, PeerConnection> LIVE = new ConcurrentHashMap<>();

  private final String id = "standin-" + IDS.incrementAndGet();
  private final Observer observer;
  private final List<DataChannel> channels = new CopyOnWriteArrayList<>();
  private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
  private volatile SessionDescription localDescription;
  private volatile boolean remoteDescriptionSet;
  private volatile boolean closed;
  // Touched only on the signaling thread.
  private String remoteId;
  private PeerConnection partner;
  private boolean candidateSent;

  PeerConnection(Observer observer) {
    this.observer = observer;
    LIVE.put(id, this);
  }

  static void post(Runnable task) {
    SIGNALING.execute(task);
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    post(() -> describe(sdpObserver, SessionDescription.Type.OFFER));
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    post(() -> {
      if (!remoteDescriptionSet) sdpObserver.onCreateFailure("No remote offer to answer");
      else describe(sdpObserver, SessionDescription.Type.ANSWER);
    });
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
    post(() -> {
      if (closed) {
        sdpObserver.onSetFailure("PeerConnection is closed");
        return;
      }
      localDescription = description;
      sdpObserver.onSetSuccess();
      if (!candidateSent) {
        candidateSent = true;
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 " + id + ".local 9 typ host"));
      }
      pairIfReady();
    });
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
    post(() -> {
      String named = namedConnection(description.description);
      if (closed || named == null) {
        sdpObserver.onSetFailure(closed ? "PeerConnection is closed" : "Description names no connection");
        return;
      }
      remoteId = named;
      remoteDescriptionSet = true;
      sdpObserver.onSetSuccess();
      pairIfReady();
    });
  }

  /**
   * No candidate is applied: the result only says whether a remote description is set and the
   * connection is open. Pairing here rests on the o= line alone, not on candidates.
   */
  public boolean addIceCandidate(IceCandidate candidate) {
    return remoteDescriptionSet && !closed;
  }

  public DataChannel createDataChannel(String label, DataChannel.Init init) {
    DataChannel channel = new DataChannel(label);
    channels.add(channel);
    // A channel created after pairing opens on both sides at once, with no renegotiation. Unlike
    // the library, this stub never calls onRenegotiationNeeded, here or in addTrack.
    post(() -> {
      if (partner != null) openChannels(this, partner);
    });
    return channel;
  }

  public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    RtpSender sender = new RtpSender(track);
    transceivers.add(new RtpTransceiver(MediaStreamTrack.VIDEO_TRACK_KIND.equals(track.kind())
        ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, sender));
    return sender;
  }

  public List<RtpTransceiver> getTransceivers() {
    return new ArrayList<>(transceivers);
  }

  public List<RtpSender> getSenders() {
    List<RtpSender> senders = new ArrayList<>();
    for (RtpTransceiver transceiver : transceivers) senders.add(transceiver.getSender());
    return senders;
  }

  /** No media flows through the stand-in, so no statistics are measured: the report is empty. */
  public void getStats(RTCStatsCollectorCallback callback) {
    post(() -> callback.onStatsDelivered(new RTCStatsReport(Collections.emptyMap())));
  }

  public void close() {
    if (closed) return;
    closed = true;
    LIVE.remove(id);
    post(() -> {
      unpair();
      for (DataChannel channel : channels) channel.setState(DataChannel.State.CLOSED);
    });
  }

  public void dispose() {
    close();
  }

  // Runs on the signaling thread.
  private void describe(SdpObserver sdpObserver, SessionDescription.Type type) {
    if (closed) {
      sdpObserver.onCreateFailure("PeerConnection is closed");
      return;
    }
    StringBuilder sdp = new StringBuilder("v=0\r\no=- " + id + " 2 IN IP4 localhost\r\ns=-\r\nt=0 0\r\n");
    int mid = 0;
    for (RtpTransceiver transceiver : transceivers) {
      boolean video = transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
      sdp.append(video ? "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" : "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
          .append("a=mid:").append(mid++).append("\r\na=sendrecv\r\n");
    }
    if (!channels.isEmpty()) {
      sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=mid:").append(mid).append("\r\n");
    }
    sdpObserver.onCreateSuccess(new SessionDescription(type, sdp.toString()));
  }

  /**
   * The second field of the o= line is its SDP session id. The library writes a number there; this
   * stub writes its own connection id, so "o=- standin-1 2 IN IP4 localhost" names "standin-1".
   */
  private static String namedConnection(String sdp) {
    if (sdp == null) return null;
    for (String line : sdp.split("\r?\n")) {
      if (line.startsWith("o=")) {
        List<String> fields = Arrays.asList(line.substring(2).split(" "));
        return fields.size() > 1 ? fields.get(1) : null;
      }
    }
    return null;
  }

  private void pairIfReady() {
    PeerConnection other = remoteId == null ? null : LIVE.get(remoteId);
    if (other == null || other == partner || closed || other.closed) return;
    if (localDescription == null || other.localDescription == null || !id.equals(other.remoteId)) return;
    unpair();
    other.unpair();
    partner = other;
    other.partner = this;
    for (PeerConnection side : new PeerConnection[] {this, other}) {
      side.observer.onIceConnectionChange(IceConnectionState.CHECKING);
      side.observer.onIceConnectionChange(IceConnectionState.CONNECTED);
      side.observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }
    openChannels(this, other);
  }

  // Gives each channel without another end a twin on the other side, then opens both ends.
  private static void openChannels(PeerConnection first, PeerConnection second) {
    for (PeerConnection[] sides : new PeerConnection[][] {{first, second}, {second, first}}) {
      for (DataChannel channel : sides[0].channels) {
        if (channel.remote != null || channel.state() != DataChannel.State.CONNECTING) continue;
        DataChannel twin = new DataChannel(channel.label());
        twin.remote = channel;
        channel.remote = twin;
        sides[1].channels.add(twin);
        sides[1].observer.onDataChannel(twin);
        channel.setState(DataChannel.State.OPEN);
        twin.setState(DataChannel.State.OPEN);
      }
    }
  }

  // Ends the pairing; the other side sees its channels close and ICE disconnect.
  private void unpair() {
    PeerConnection other = partner;
    if (other == null) return;
    partner = null;
    other.partner = null;
    for (DataChannel channel : channels) {
      DataChannel twin = channel.remote;
      channel.setState(DataChannel.State.CLOSED);
      if (twin != null) twin.setState(DataChannel.State.CLOSED);
    }
    if (!other.closed) {
      other.observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
      other.observer.onConnectionChange(PeerConnectionState.DISCONNECTED);
    }
  }
}
