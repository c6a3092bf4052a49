// Stand-in for the org.webrtc library (no native WebRTC runs on this JVM): only the members FamilyMesh calls.
package org.webrtc;

import java.util.List;

public class RtpSender {
  private volatile MediaStreamTrack track;
  private volatile RtpParameters parameters = new RtpParameters();

  RtpSender(MediaStreamTrack track) {
    this.track = track;
  }

  public MediaStreamTrack track() {
    return track;
  }

  public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
    this.track = track;
    return true;
  }

  public void setStreams(List<String> streamIds) {
  }

  public RtpParameters getParameters() {
    return parameters;
  }

  public boolean setParameters(RtpParameters parameters) {
    this.parameters = parameters;
    return true;
  }
}
