package family.mesh.data

import androidx.work.WorkManager
import family.mesh.model.AttachmentDescriptor
import family.mesh.model.MessageKind
import family.mesh.network.FamilyMeshApi
import family.mesh.routing.RouteManager
import family.mesh.routing.ServerTransport
import family.mesh.routing.WebRtcDirectTransport
import family.mesh.security.AttachmentCrypto
import family.mesh.security.CryptoEngine
import family.mesh.voice.DirectAttachmentStore
import family.mesh.voice.RtcDirectChannelHub
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/** Message pipeline over the local DAO, encryption and delivery routing. */
@Singleton
class MessageRepository @Inject constructor(
    private val dao: FamilyMeshDao,
    private val crypto: CryptoEngine,
    private val sessionStore: SessionStore,
    private val routeManager: RouteManager,
    private val serverTransport: ServerTransport,
    private val webRtcDirectTransport: WebRtcDirectTransport,
    private val directChannels: RtcDirectChannelHub,
    private val directAttachmentStore: DirectAttachmentStore,
    private val attachmentCrypto: AttachmentCrypto,
    private val api: FamilyMeshApi,
    private val workManager: WorkManager,
) {
    /**
     * Unknown keys are ignored so payloads with extra fields still decode. Default values are
     * written out when encoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun conversations(): Flow<List<ConversationEntity>> = dao.observeConversations()

    fun messages(conversationId: String): Flow<List<DisplayMessage>> =
        dao.observeMessages(conversationId).map { rows ->
            rows.map { message ->
                DisplayMessage(
                    id = message.id,
                    conversationId = message.conversationId,
                    kind = message.kind,
                    plaintext = message.plaintext.orEmpty(),
                    sentAt = message.sentAt,
                    status = message.state,
                    attachment = runCatching {
                        // A malformed attachment descriptor shows the message without an
                        // attachment instead of failing the whole list.
                        message.attachmentJson?.let { json.decodeFromString<AttachmentDescriptor>(it) }
                    }.getOrNull(),
                    attachmentUri = message.attachmentUri,
                    groupId = message.groupId,
                    replyToId = message.replyToId,
                    groupMembersJson = message.groupMembersJson,
                )
            }
        }

    /**
     * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which is one week.
     */
    suspend fun sendText(
        conversation: ConversationEntity,
        recipientDeviceId: String,
        text: String,
        replyToId: String? = null,
    ): Result<String> =
        sendMessage(conversation, recipientDeviceId, MessageKind.TEXT, text, replyToId, 7 * 24 * 60 * 60 * 1000L, 0, false)

    /** Sends the text to every trusted, non-revoked member device; all copies share one group id. */
    suspend fun sendGroupText(
        conversation: ConversationEntity,
        recipients: List<DeviceKeyEntity>,
        text: String,
        replyToId: String? = null,
    ): Result<String> = runCatching {
        require(conversation.isGroup) { "Это не групповой чат" }
        // Revoked or untrusted devices are dropped. A device listed twice gets only one copy.
        val devices = recipients.filter { it.revokedAt == null && it.trustedAt != null }
            .distinctBy { it.deviceId }
        // This check ensures the outcomes are never empty, so a failure always has an exception to
        // rethrow.
        require(devices.isNotEmpty()) { "Нет доступных устройств участников группы" }
        val groupId = UUID.randomUUID().toString()
        // Missing or malformed member JSON becomes an empty list, so the send still goes ahead.
        val groupMembers = conversation.groupMemberUserIdsJson?.let { raw ->
            json.runCatching { decodeFromString<List<String>>(raw) }.getOrNull()
        }.orEmpty()
        // Only the first copy uses the group id as its client message id. The other copies pass
        // null.
        val outcomes = devices.mapIndexed { index, device ->
            sendMessage(
                conversation,
                device.deviceId,
                MessageKind.TEXT,
                text,
                replyToId,
                7 * 24 * 60 * 60 * 1000L,
                0,
                false,
                groupId = groupId,
                groupTitle = conversation.title,
                groupMemberUserIds = groupMembers,
                clientMessageId = if (index == 0) groupId else null,
            )
        }
        // The group send fails only when every device copy failed, and then it rethrows the first
        // failure. A partial delivery still returns the group id.
        if (!outcomes.any { it.isSuccess }) {
            throw outcomes.firstNotNullOf { it.exceptionOrNull() }
        }
        groupId
    }

    /** Sends the SOS text to each recipient device through its own SOS conversation, one result per device. */
    suspend fun sendSos(
        familyId: String,
        recipients: List<DeviceKeyEntity>,
        text: String,
    ): List<Result<String>> = recipients.map { device ->
        sendMessage(
            ConversationEntity(
                id = "sos:$familyId:${device.userId}",
                familyId = familyId,
                recipientUserId = device.userId,
                title = "SOS",
                updatedAt = System.currentTimeMillis(),
            ),
            device.deviceId,
            MessageKind.SOS,
            text,
            null,
            24 * 60 * 60 * 1000L,
            100,
            false,
        )
    }
}
