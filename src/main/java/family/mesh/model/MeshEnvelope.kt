package family.mesh.model

import kotlinx.serialization.Serializable

/**
 * What travels over every route: the ciphertext sealed for one recipient device, its sender's
 * signature and the routing fields. Relays raise hopCount and refuse it at maxHops.
 */
@Serializable
data class MeshEnvelope(
    val id: String,
    val familyId: String,
    val senderDeviceId: String,
    val recipientDeviceId: String?,
    val kind: MessageKind,
    val ciphertext: String,
    val signature: String,
    val createdAt: Long,
    val expiresAt: Long,
    val priority: Int = 0,
    val groupId: String? = null,
    val hopCount: Int = 0,
    val maxHops: Int = 3,
)
