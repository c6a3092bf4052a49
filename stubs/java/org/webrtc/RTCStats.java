// Stand-in for the org.webrtc library (no native WebRTC runs on this JVM): only the members FamilyMesh calls.
package org.webrtc;

import java.util.Map;

/** One measured object of a report; the stand-in measures none (its reports are empty). */
public class RTCStats {
  private String type;
  private Map<String, Object> members;

  public String getType() {
    return type;
  }

  public Map<String, Object> getMembers() {
    return members;
  }
}
