// Stand-in for the org.webrtc library (no native WebRTC runs on this JVM): only the members FamilyMesh calls.
package org.webrtc;

/** No frames exist in the stand-in, so a sink receives none. */
public interface VideoSink {
}
