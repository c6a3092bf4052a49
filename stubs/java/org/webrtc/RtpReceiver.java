// Stand-in for the org.webrtc library (no native WebRTC runs on this JVM): only the members FamilyMesh calls.
package org.webrtc;

/** No remote media arrives in the stand-in, so a receiver has no track. */
public class RtpReceiver {
  RtpReceiver() {
  }

  public MediaStreamTrack track() {
    return null;
  }
}
