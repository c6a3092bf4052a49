/*
 * Serializable form of one ICE candidate: SDP line, media id, m-line index.
 */
package family.mesh.voice

import kotlinx.serialization.Serializable

@Serializable
data class DirectIceCandidate(
    val sdp: String,
    val sdpMid: String?,
    val sdpMLineIndex: Int
)
