package family.mesh.model

import kotlinx.serialization.Serializable

/**
 * sha256Hex is over the encrypted bytes; sizeBytes is the plaintext size. Ids starting with
 * "direct:" came over a direct channel and sit in DirectAttachmentStore.
 */
@Serializable
data class AttachmentDescriptor(
    val attachmentId: String,
    val displayName: String,
    val mediaType: String,
    val sizeBytes: Int,
    val sha256Hex: String,
    val keyBase64: String,
)
