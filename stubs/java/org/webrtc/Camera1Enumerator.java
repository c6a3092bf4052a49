// Stand-in for the org.webrtc library (no native WebRTC runs on this JVM): only the members FamilyMesh calls.
package org.webrtc;

import android.content.Context;

/** Lists one front camera whose capturer captures nothing. */
public class Camera1Enumerator {
  private static final String FRONT = "Camera 0, Facing front";

  public Camera1Enumerator(boolean captureToTexture) {
  }

  public String[] getDeviceNames() {
    return new String[] {FRONT};
  }

  public boolean isFrontFacing(String deviceName) {
    return FRONT.equals(deviceName);
  }

  public VideoCapturer createCapturer(String deviceName, Object eventsHandler) {
    if (!FRONT.equals(deviceName)) return null;
    return new VideoCapturer() {
      @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {}
      @Override public void startCapture(int width, int height, int framerate) {}
      @Override public void stopCapture() {}
      @Override public void changeCaptureFormat(int width, int height, int framerate) {}
      @Override public void dispose() {}
    };
  }
}
