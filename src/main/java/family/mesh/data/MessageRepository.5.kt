package family.mesh.data

import family.mesh.model.AttachmentDescriptor
import family.mesh.model.DeliveryState
import family.mesh.model.MeshEnvelope
import family.mesh.model.MessageKind
import family.mesh.model.PlainMessage
import family.mesh.routing.RouteManager
import family.mesh.routing.ServerTransport
import family.mesh.routing.WebRtcDirectTransport
import family.mesh.security.CryptoEngine
import javax.inject.Singleton
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

@Singleton
class MessageRepository(
    private val dao: FamilyMeshDao,
    private val crypto: CryptoEngine,
    private val sessionStore: SessionStore,
    private val routeManager: RouteManager,
    private val serverTransport: ServerTransport,
    private val webRtcDirectTransport: WebRtcDirectTransport,
    private val json: Json,
) {

    // Seals a message for one recipient device, optionally stores it locally with an outbox
    // entry, and hands it to the direct, server or route transport.
    private suspend fun sendMessage(
        conversation: ConversationEntity,
        recipientDeviceId: String,
        kind: MessageKind,
        text: String,
        replyToId: String?,
        ttlMillis: Long,
        priority: Int,
        liveOnly: Boolean,
        attachment: AttachmentDescriptor?,
        logicalMessageId: String?,
        groupTitle: String?,
        groupMemberUserIds: List<String>?,
        envelopeIdOverride: String?,
        forceServer: Boolean,
        persistLocal: Boolean,
        requireWebRtcDirect: Boolean,
    ): Result<String> = runCatching {
        // Every require and throw below becomes a failed Result through runCatching, so callers
        // never see these exceptions thrown.
        require(text.isNotBlank()) { "Message is empty" }
        val session = sessionStore.getSession().first()
        val userId = requireNotNull(session.userId) { "Sign in first" }
        // Group conversations carry their own family, while one-to-one messages take it from the
        // signed-in session.
        val familyId = if (conversation.isGroup()) {
            conversation.familyId
        } else {
            requireNotNull(session.familyId) { "Join or create a family first" }
        }
        val devices = requireNotNull(dao.activeDeviceKey(recipientDeviceId)) { "Recipient public key is unavailable" }
        val envelopeId = envelopeIdOverride ?: UUID.randomUUID().toString()
        // When no logical id is given, the envelope id doubles as it. A given one lets several
        // per-device envelopes share one local message row.
        val logicalId = logicalMessageId ?: envelopeId
        val now = System.currentTimeMillis()
        val plain = PlainMessage(
            conversationId = conversation.id,
            senderUserId = userId,
            senderDisplayName = session.displayName,
            kind = kind,
            text = text.trim(),
            replyToId = replyToId,
            attachment = attachment,
            sentAt = now,
            logicalMessageId = logicalId,
            groupTitle = groupTitle,
            groupMemberUserIds = groupMemberUserIds,
        )
        // These four ids, in this order with '|' between them, are passed as associated data. Any
        // change to the fields, their order or the separator changes the sealed input.
        val aad = "$envelopeId|$familyId|${session.deviceId}|$recipientDeviceId".encodeToByteArray()
        val producedEnvelope = run {
            val encrypted = crypto.sealFor(
                devices.encryptionKeysetJson,
                json.encodeToString(PlainMessage.serializer(), plain).encodeToByteArray(),
                aad,
            )
            MeshEnvelope(
                envelopeId = envelopeId,
                familyId = familyId,
                senderId = session.deviceId,
                recipientId = recipientDeviceId,
                kind = kind,
                ciphertext = encrypted.ciphertext,
                senderSignature = encrypted.signature,
                createdAt = now,
                expiresAt = now + ttlMillis,
                priority = priority,
                groupId = conversation.id.takeIf { conversation.isGroup() },
            )
        }
        if (persistLocal) {
            // The local copy is re-encrypted with the logical id as associated data, so it is tied
            // to that message row.
            val localCipherText = crypto.localEncrypt(text.trim().encodeToByteArray(), logicalId.encodeToByteArray())
            dao.enqueue(
                message = MessageEntity(
                    id = logicalId,
                    conversationId = conversation.id,
                    senderUserId = userId,
                    kind = kind,
                    textCipherText = localCipherText,
                    replyToId = replyToId,
                    createdAt = now,
                    receivedAt = null,
                    deliveryState = DeliveryState.QUEUED,
                    attachmentDescriptorJson = attachment?.let { json.encodeToString(AttachmentDescriptor.serializer(), it) },
                ),
                conversation = conversation.copy(updatedAt = now),
                outbox = OutboxEntity(
                    envelopeId = producedEnvelope.envelopeId,
                    familyId = familyId,
                    recipientDeviceId = recipientDeviceId,
                    envelopeJson = json.encodeToString(MeshEnvelope.serializer(), producedEnvelope),
                    deliveryState = DeliveryState.QUEUED,
                    attempts = 0,
                    createdAt = now,
                    ttlExpiresAt = producedEnvelope.expiresAt,
                    lastError = null,
                ),
            )
        }
        // A liveOnly send with forceServer yields null here and goes straight to the server.
        val directResult =
            when {
                liveOnly -> if (!forceServer) {
                    webRtcDirectTransport.sendIfConnected(producedEnvelope)
                } else {
                    null
                }
                requireWebRtcDirect -> webRtcDirectTransport.sendIfConnected(producedEnvelope)
                else -> {
                    // For ordinary sends, the route manager and the outbox take over, and the
                    // message stays QUEUED.
                    routeManager.route(producedEnvelope)
                    scheduleOutbox()
                    return@runCatching producedEnvelope.envelopeId
                }
            }
        if (directResult?.accepted == true) {
            if (persistLocal) {
                // The outbox entry is dropped so an accepted direct send is not sent again.
                dao.removeOutbox(producedEnvelope.envelopeId)
                dao.updateMessageState(logicalId, DeliveryState.DELIVERED)
            }
            return@runCatching producedEnvelope.envelopeId
        }
        // Required direct delivery has no server fallback.
        if (!liveOnly) {
            if (persistLocal) {
                // The outbox entry is dropped here too, so nothing retries this envelope.
                dao.removeOutbox(producedEnvelope.envelopeId)
            }
            throw IllegalStateException("Direct attachment delivery failed: ${directResult?.detail}")
        }
        val serverResult = serverTransport.send(producedEnvelope)
        if (!serverResult.accepted) {
            if (persistLocal) {
                dao.updateOutboxState(producedEnvelope.envelopeId, DeliveryState.FAILED, serverResult.detail, Long.MAX_VALUE)
                dao.updateMessageState(logicalId, DeliveryState.FAILED)
            }
            throw IllegalStateException("Live server signaling unavailable: ${serverResult.detail}")
        }
        if (persistLocal) {
            // Call signals are not kept for later delivery once the server accepts them.
            if (kind == MessageKind.CALL_SIGNAL || directResult?.accepted == true) {
                dao.removeOutbox(producedEnvelope.envelopeId)
            } else {
                // Other kinds are marked SENT_TO_ROUTE with a status check due 60 seconds from
                // now.
                dao.scheduleOutboxStatus(producedEnvelope.envelopeId, DeliveryState.SENT_TO_ROUTE, System.currentTimeMillis() + 60_000L)
            }
            dao.updateMessageState(
                logicalId,
                if (directResult?.accepted == true) DeliveryState.DELIVERED else DeliveryState.SENT_TO_ROUTE,
            )
        }
        producedEnvelope.envelopeId
    }
}
