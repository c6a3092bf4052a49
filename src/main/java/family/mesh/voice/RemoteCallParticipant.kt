/*
 * Immutable call state of one remote device: an optional video track plus connection, microphone,
 * video and speaking flags.
 */
package family.mesh.voice

import org.webrtc.VideoTrack

data class RemoteCallParticipant(
    val deviceId: String,
    val userId: String,
    val name: String,
    val videoTrack: VideoTrack? = null,
    val connected: Boolean = false,
    val microphoneEnabled: Boolean = true,
    val videoEnabled: Boolean = true,
    val speaking: Boolean = false,
)
