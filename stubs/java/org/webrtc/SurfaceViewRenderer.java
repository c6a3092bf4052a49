// Stand-in for the org.webrtc library (no native WebRTC runs on this JVM): only the members FamilyMesh calls.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** A plain SurfaceView: no frames arrive, so it draws nothing. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
  }

  public void setMirror(boolean mirror) {
  }

  public void release() {
  }
}
