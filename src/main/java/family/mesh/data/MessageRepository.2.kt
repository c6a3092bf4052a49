package family.mesh.data

import family.mesh.model.CallSignal
import family.mesh.model.CallSignalType
import family.mesh.model.DeliveryState
import family.mesh.model.LocationPayload
import family.mesh.model.MessageKind
import family.mesh.security.CryptoEngine
import family.mesh.voice.DirectSignal
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

@Singleton
class MessageRepository(
    private val dao: FamilyMeshDao,
    private val crypto: CryptoEngine,
    private val sessions: SessionStore
) {
    /**
     * Unknown keys are ignored when decoding, and default values are always written out.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    suspend fun sendLocation(
        conversation: ConversationEntity,
        recipientDeviceId: String,
        location: LocationPayload
    ): Result<String> {
        val text = json.encodeToString(LocationPayload.serializer(), location)
        return sendMessage(
            conversation = conversation,
            recipientDeviceId = recipientDeviceId,
            kind = MessageKind.LOCATION,
            text = text,
            ttlMillis = 7L * 24L * 60L * 60L * 1000L,
            maxClones = 10,
            replaceableStatus = false
        )
    }

    suspend fun requestLocation(conversation: ConversationEntity, recipientDeviceId: String): Result<String> =
        sendMessage(
            conversation, recipientDeviceId, MessageKind.LOCATION_REQUEST,
            "Запрос одноразовой геопозиции. Передача начнётся только после явного согласия получателя.",
            ttlMillis = 24L * 60L * 60L * 1000L, maxClones = 5
        )

    suspend fun sendCallSignal(conversation: ConversationEntity, recipientDeviceId: String, serializedSignal: String): Result<String> {
        val signal = runCatching { json.decodeFromString(CallSignal.serializer(), serializedSignal) }.getOrNull()
        val result = sendMessage(conversation, recipientDeviceId, MessageKind.CALL_SIGNAL, serializedSignal,
            ttlMillis = 2L * 60L * 1000L, maxClones = 50, replaceableStatus = true)
        // A history entry is written only for an OFFER that is either one-to-one or a conference
        // invite. If the signal could not be decoded, it is still sent but leaves no history.
        if (result.isSuccess && signal?.type == CallSignalType.OFFER && (!signal.conference || signal.conferenceInvite)) {
            // Record the outgoing call in the local history.
            val eventId = "call:" + signal.callId + ":out"
            val eventLabel = when {
                signal.conference -> "Исходящая семейная видеоконференция"
                signal.video -> "Исходящий видеозвонок"
                else -> "Исходящий звонок"
            }
            val currentSession = sessions.session.first()
            // This throws if the session has no userId, after the signal has already been sent.
            dao.upsertMessage(MessageEntity(eventId, conversation.id, requireNotNull(currentSession.userId),
                MessageKind.CALL_EVENT, crypto.localEncrypt(eventLabel.encodeToByteArray(), eventId.encodeToByteArray()),
                correlatesTo = null, createdAt = System.currentTimeMillis(), deliveredAt = null,
                deliveryState = DeliveryState.SENT_TO_ROUTE))
        }
        return result
    }

    suspend fun sendDirectSignal(
        familyId: String,
        groupId: String?,
        recipientDeviceId: String,
        signal: family.mesh.voice.DirectSignal
    ): Result<String> {
        // Fails before anything is sent if the recipient has no active device key.
        val recipient = requireNotNull(dao.activeDeviceKey(recipientDeviceId)) {
            "Recipient public key is unavailable"
        }
        // The channel is built for this call only: groupId when given, else
        // "direct:<familyId>:<recipientDeviceId>".
        val channel = ConversationEntity(
            id = groupId ?: "direct:$familyId:$recipientDeviceId",
            familyId = familyId,
            displayName = "Direct channel",
            lastMessageAt = System.currentTimeMillis(),
            isGroup = groupId != null,
            peerUserId = recipient.userId
        )
        return sendMessage(
            conversation = channel,
            recipientDeviceId = recipientDeviceId,
            kind = MessageKind.GROUP_CONTROL,
            text = json.encodeToString(family.mesh.voice.DirectSignal.serializer(), signal),
            ttlMillis = 2L * 60L * 1000L,
            maxClones = 60,
            replaceableStatus = true,
            retainRawIdentityKeys = true
        )
    }

    suspend fun editMessage(conversation: ConversationEntity, recipientDeviceId: String, messageId: String, newText: String): Result<String> {
        require(newText.isNotBlank())
        val result = sendMessage(conversation, recipientDeviceId, MessageKind.MESSAGE_EDIT, newText.trim(), correlatesTo = messageId,
            ttlMillis = 7L * 24L * 60L * 60L * 1000L, maxClones = 5)
        // The local copy changes only after a successful send, so a failed edit leaves the stored
        // text as it was.
        if (result.isSuccess) {
            dao.editMessage(messageId, crypto.localEncrypt(newText.trim().encodeToByteArray(), messageId.encodeToByteArray()), System.currentTimeMillis())
        }
        return result
    }

}
