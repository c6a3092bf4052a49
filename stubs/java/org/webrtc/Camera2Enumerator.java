// Stand-in for the org.webrtc library (no native WebRTC runs on this JVM): only the members FamilyMesh calls.
package org.webrtc;

import android.content.Context;

/** Camera2 is reported unsupported; when built anyway it lists the same inert camera as Camera1Enumerator. */
public class Camera2Enumerator extends Camera1Enumerator {
  public Camera2Enumerator(Context context) {
    super(false);
  }

  public static boolean isSupported(Context context) {
    return false;
  }
}
