package family.mesh.model

import kotlinx.serialization.Serializable

/**
 * One call or conference signalling step, sent as JSON inside a CALL_SIGNAL message. sdp carries
 * the session description or ICE candidate; participantDeviceIds the conference roster or the
 * devices already joined.
 */
@Serializable
data class CallSignal(
    val callId: String,
    val type: CallSignalType,
    val sdp: String? = null,
    val sdpMid: String? = null,
    val sdpMLineIndex: Int? = null,
    val video: Boolean = false,
    val conference: Boolean = false,
    val conferenceInvite: Boolean = false,
    val participantDeviceIds: List<String> = emptyList(),
    val ownerDeviceId: String? = null,
    val targetDeviceId: String? = null,
    val microphoneEnabled: Boolean? = null,
    val cameraEnabled: Boolean? = null,
    val chatMessageId: String? = null,
    val chatText: String? = null,
    val sentAt: Long? = null,
    val joinAck: Boolean = false,
    val direct: Boolean = false,
)
