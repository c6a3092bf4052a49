package family.mesh.security

import family.mesh.model.MeshEnvelope
import family.mesh.model.PlainMessage
import kotlinx.serialization.json.Json

/**
 * What a sealed message is bound to: the envelope id, family, sending and receiving device, in
 * this order with '|' between them. Any change to the fields, their order or the separator
 * changes the sealed input.
 */
fun envelopeAssociatedData(id: String, familyId: String, senderDeviceId: String, recipientDeviceId: String?): ByteArray =
    "$id|$familyId|$senderDeviceId|$recipientDeviceId".encodeToByteArray()

/** Seals [plain] for one recipient device into the envelope that every route carries. */
fun CryptoEngine.sealEnvelope(
    json: Json,
    plain: PlainMessage,
    recipientEncryptionKeysetJson: String,
    id: String,
    familyId: String,
    senderDeviceId: String,
    recipientDeviceId: String,
    expiresAt: Long,
    priority: Int = 0,
    groupId: String? = null,
): MeshEnvelope {
    val sealed = sealFor(
        recipientEncryptionKeysetJson,
        json.encodeToString(PlainMessage.serializer(), plain).encodeToByteArray(),
        envelopeAssociatedData(id, familyId, senderDeviceId, recipientDeviceId),
    )
    return MeshEnvelope(
        id, familyId, senderDeviceId, recipientDeviceId, plain.kind, sealed.ciphertext, sealed.signature,
        createdAt = plain.sentAt, expiresAt = expiresAt, priority = priority, groupId = groupId,
    )
}
