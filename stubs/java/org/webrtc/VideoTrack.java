// Stand-in for the org.webrtc library (no native WebRTC runs on this JVM): only the members FamilyMesh calls.
package org.webrtc;

/** Carries no frames, so sinks are accepted and never called. */
public class VideoTrack extends MediaStreamTrack {
  VideoTrack(String id) {
    super(id, VIDEO_TRACK_KIND);
  }

  public void addSink(VideoSink sink) {
  }

  public void removeSink(VideoSink sink) {
  }
}
