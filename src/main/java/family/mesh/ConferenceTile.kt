/*
 * Immutable snapshot of one video conference participant, with an optional video track and flags
 * describing their audio, video and speaking state.
 */
package family.mesh

import org.webrtc.VideoTrack

data class ConferenceTile(
    val id: String,
    val name: String,
    val track: VideoTrack?,
    val mirror: Boolean,
    val connected: Boolean,
    val microphoneEnabled: Boolean,
    val videoEnabled: Boolean,
    val speaking: Boolean,
    val local: Boolean = false
)
