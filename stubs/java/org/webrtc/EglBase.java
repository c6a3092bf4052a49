// Stand-in for the org.webrtc library (no native WebRTC runs on this JVM): only the members FamilyMesh calls.
package org.webrtc;

/** No EGL here: the context is a plain token handed to renderers and codec factories. */
public class EglBase {
  public interface Context {
  }

  private final Context context = new Context() {};

  private EglBase() {
  }

  public static EglBase create() {
    return new EglBase();
  }

  public Context getEglBaseContext() {
    return context;
  }
}
