/*
 * Serializable signaling message for one session that carries SDP text or ICE candidate data
 * according to its type, leaving the unused fields null or empty.
 */
package family.mesh.voice

import kotlinx.serialization.Serializable

@Serializable
data class DirectSignal(
    val protocol: String = PROTOCOL,
    val sessionId: String,
    val type: DirectSignalType,
    val sdp: String? = null,
    val sdpMid: String? = null,
    val sdpMLineIndex: Int? = null,
    val candidates: List<DirectIceCandidate> = emptyList(),
) {
    companion object {
        const val PROTOCOL = "familymesh-direct-v1"
    }
}
