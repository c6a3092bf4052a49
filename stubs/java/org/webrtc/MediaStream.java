// Stand-in for the org.webrtc library (no native WebRTC runs on this JVM): only the members FamilyMesh calls.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Never handed to an observer: the stand-in delivers no remote media. */
public class MediaStream {
  public final List<VideoTrack> videoTracks = new ArrayList<>();

  MediaStream() {
  }
}
