// Stand-in for the org.webrtc library (no native WebRTC runs on this JVM): only the members FamilyMesh calls.
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
  void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer);

  void startCapture(int width, int height, int framerate);

  void stopCapture() throws InterruptedException;

  void changeCaptureFormat(int width, int height, int framerate);

  void dispose();
}
