package family.mesh.model

import kotlinx.serialization.Serializable

/**
 * The sealed content of a MeshEnvelope. replyToId also names the target of an edit or delete;
 * logicalMessageId is the message row id shared by all per-device copies.
 */
@Serializable
data class PlainMessage(
    val conversationId: String,
    val senderUserId: String,
    val senderDisplayName: String? = null,
    val kind: MessageKind,
    val text: String,
    val replyToId: String? = null,
    val attachment: AttachmentDescriptor? = null,
    val sentAt: Long,
    val logicalMessageId: String,
    val groupTitle: String? = null,
    val groupMemberUserIds: List<String>? = null,
)
