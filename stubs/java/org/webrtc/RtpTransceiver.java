// Stand-in for the org.webrtc library (no native WebRTC runs on this JVM): only the members FamilyMesh calls.
package org.webrtc;

public class RtpTransceiver {
  public enum RtpTransceiverDirection { SEND_RECV, STOPPED }

  private final MediaStreamTrack.MediaType mediaType;
  private final RtpSender sender;
  private final RtpReceiver receiver = new RtpReceiver();
  private volatile RtpTransceiverDirection direction = RtpTransceiverDirection.SEND_RECV;

  RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpSender sender) {
    this.mediaType = mediaType;
    this.sender = sender;
  }

  public MediaStreamTrack.MediaType getMediaType() {
    return mediaType;
  }

  public RtpSender getSender() {
    return sender;
  }

  public RtpReceiver getReceiver() {
    return receiver;
  }

  public RtpTransceiverDirection getDirection() {
    return direction;
  }

  public boolean setDirection(RtpTransceiverDirection direction) {
    this.direction = direction;
    return true;
  }

  /**
   * This stub counts as stopped only when the direction was set to STOPPED; the library's
   * transceiver stops through its stop method.
   */
  public boolean isStopped() {
    return direction == RtpTransceiverDirection.STOPPED;
  }
}
