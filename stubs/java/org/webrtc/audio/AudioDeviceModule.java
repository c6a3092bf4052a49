// Stand-in for the org.webrtc library (no native WebRTC runs on this JVM): only the members FamilyMesh calls.
package org.webrtc.audio;

public interface AudioDeviceModule {
  void setSpeakerMute(boolean mute);

  void setMicrophoneMute(boolean mute);
}
