// Stand-in for the org.webrtc library (no native WebRTC runs on this JVM): only the members FamilyMesh calls.
package org.webrtc;

public interface CapturerObserver {
}
