// Stand-in for the org.webrtc library (no native WebRTC runs on this JVM): only the members FamilyMesh calls.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
  public enum DegradationPreference { BALANCED }

  public static class Encoding {
    public Integer maxBitrateBps;
    public Integer maxFramerate;
    public Double scaleResolutionDownBy;

    Encoding() {
    }
  }

  public DegradationPreference degradationPreference;
  public final List<Encoding> encodings = new ArrayList<>();

  RtpParameters() {
    encodings.add(new Encoding());
  }
}
