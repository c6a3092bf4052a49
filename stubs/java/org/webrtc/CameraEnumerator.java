// Stand-in for the org.webrtc library (no native WebRTC runs on this JVM): only the members FamilyMesh calls.
package org.webrtc;

public interface CameraEnumerator {
  String[] getDeviceNames();

  boolean isFrontFacing(String deviceName);

  /** eventsHandler is not used by the stand-in (callers pass null). */
  VideoCapturer createCapturer(String deviceName, Object eventsHandler);
}
