// Stand-in for the org.webrtc library (no native WebRTC runs on this JVM): only the members FamilyMesh calls.
package org.webrtc;

/** Receives no frames; format changes are accepted and ignored. */
public class VideoSource {
  private final CapturerObserver capturerObserver = new CapturerObserver() {};

  VideoSource() {
  }

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }

  public void adaptOutputFormat(int width, int height, int fps) {
  }

  public void dispose() {
  }
}
