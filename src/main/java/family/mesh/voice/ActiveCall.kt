/*
 * Holds an immutable snapshot of one call: identity, direction, state, local and remote media
 * tracks, conference participants and chat, and on/off flags for the local and remote microphone
 * and video.
 */
package family.mesh.voice

import family.mesh.model.CallState
import org.webrtc.VideoTrack

/**
 * Every field has a default, so ActiveCall() means state IDLE with no tracks, participants or
 * messages, and with the speaker, microphone and video flags all on.
 */
data class ActiveCall(
    val callId: String? = null,
    val peerName: String? = null,
    val state: CallState = CallState.IDLE,
    val incoming: Boolean = false,
    val error: String? = null,
    val video: Boolean = false,
    val localVideoTrack: VideoTrack? = null,
    val remoteVideoTrack: VideoTrack? = null,
    val conference: Boolean = false,
    val participants: List<RemoteCallParticipant> = emptyList(),
    val peerUserId: String? = null,
    val speakerEnabled: Boolean = true,
    val localMicrophoneEnabled: Boolean = true,
    val localVideoEnabled: Boolean = true,
    val remoteMicrophoneEnabled: Boolean = true,
    val remoteVideoEnabled: Boolean = true,
    val isConferenceOwner: Boolean = false,
    val localSpeaking: Boolean = false,
    val chatMessages: List<ConferenceChatMessage> = emptyList(),
    val localDeviceId: String? = null,
    val localUserId: String? = null,
)
