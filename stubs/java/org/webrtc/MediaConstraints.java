// Stand-in for the org.webrtc library (no native WebRTC runs on this JVM): only the members FamilyMesh calls.
package org.webrtc;

/** No constraint is read by the stand-in. */
public class MediaConstraints {
}
