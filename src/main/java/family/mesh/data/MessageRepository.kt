/*
 * Builds, encrypts and delivers family messages for one signed-in device, and keeps their local
 * copies. Each public send method sets a message kind, a lifetime and a priority, then calls the
 * private sendMessage. sendMessage reads the current session and looks up the recipient's active
 * key. It then seals a MeshEnvelope and, unless persistLocal is false, stores a locally encrypted
 * row and an outbox entry in one enqueue call. Queued kinds go to the route manager and to a
 * unique outbox job that needs a network. Live-only kinds try the direct WebRTC transport first
 * and then the server transport, while attachments are encrypted once and then either offered over
 * an open direct channel or uploaded.
 */
package family.mesh.data

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import family.mesh.model.AttachmentDescriptor
import family.mesh.model.CallSignal
import family.mesh.model.CallSignalType
import family.mesh.model.DeliveryState
import family.mesh.model.LocationPayload
import family.mesh.model.MeshEnvelope
import family.mesh.model.MessageKind
import family.mesh.model.PlainMessage
import family.mesh.network.FamilyMeshApi
import family.mesh.routing.RouteManager
import family.mesh.routing.ServerTransport
import family.mesh.routing.WebRtcDirectTransport
import family.mesh.security.AttachmentCrypto
import family.mesh.security.CryptoEngine
import family.mesh.security.sealEnvelope
import family.mesh.voice.DirectAttachmentStore
import family.mesh.voice.RtcDirectChannelHub
import java.security.MessageDigest
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/** Message pipeline over the local DAO, encryption and delivery routing. */
@Singleton
class MessageRepository @Inject constructor(
    private val dao: FamilyMeshDao,
    val crypto: CryptoEngine,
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
     * ignoreUnknownKeys lets envelopes, call signals and group member lists with extra fields
     * still decode, and encodeDefaults writes default-valued fields into stored and sent JSON.
     */
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun conversations(): Flow<List<ConversationEntity>> = dao.observeConversations()

    /**
     * The DAO flow is wrapped together with this repository, so the wrapper can call back into it
     * for each emitted list.
     */
    fun messages(conversationId: String): Flow<List<DisplayMessage>> =
        MessagesFlow(dao.observeMessages(conversationId), this)

    /**
     * Text is queued through the route with priority 0 and a lifetime of 7 × 24 × 60 × 60 × 1000 =
     * 604,800,000 ms, which is seven days.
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
        // Because the checks run inside runCatching, a non-group conversation or an empty device
        // list gives a failed Result rather than a thrown exception.
        require(conversation.isGroup) { "Это не групповой чат" }
        // distinctBy keeps the first key for each device id, so a device listed twice still gets
        // only one copy.
        val devices = recipients.filter { it.revokedAt == null && it.trustedAt != null }
            .distinctBy { it.deviceId }
        require(devices.isNotEmpty()) { "Нет доступных устройств участников группы" }
        val groupId = UUID.randomUUID().toString()
        // A null or malformed member list becomes an empty list, and the send goes on anyway.
        val groupMembers = conversation.groupMemberUserIdsJson?.let { raw ->
            json.runCatching { decodeFromString<List<String>>(raw) }.getOrNull()
        }.orEmpty()
        // Only the first copy uses the group id as its envelope id. The other copies pass null.
        // All copies share the group id as their one local message row.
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
                logicalMessageId = groupId,
                groupTitle = conversation.title,
                groupMemberUserIds = groupMembers,
                envelopeIdOverride = if (index == 0) groupId else null,
            )
        }
        // Partial delivery counts as success. For example, if one of three devices succeeds and
        // two fail, the group id is still returned. Only when every copy failed is the first
        // copy's exception rethrown.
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
                peerUserId = device.userId,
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

    /**
     * The payload is serialized to JSON and sent as the message text with priority 10 and a
     * seven-day lifetime.
     */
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
            priority = 10,
            liveOnly = false
        )
    }

    /**
     * The fixed consent notice is itself the message body. It is queued, not live, with a 24-hour
     * lifetime (86,400,000 ms) and priority 5.
     */
    suspend fun requestLocation(conversation: ConversationEntity, recipientDeviceId: String): Result<String> =
        sendMessage(
            conversation, recipientDeviceId, MessageKind.LOCATION_REQUEST,
            "Запрос одноразовой геопозиции. Передача начнётся только после явного согласия получателя.",
            ttlMillis = 24L * 60L * 60L * 1000L, priority = 5
        )

    suspend fun sendCallSignal(conversation: ConversationEntity, recipientDeviceId: String, serializedSignal: String): Result<String> {
        // If the signal cannot be parsed it becomes null: it is still sent, but no call history
        // row is written.
        val signal = runCatching { json.decodeFromString(CallSignal.serializer(), serializedSignal) }.getOrNull()
        // Call signals are live-only, with a two-minute lifetime (120,000 ms) and priority 50, so
        // they go directly or through the server and are never queued for the route.
        val result = sendMessage(conversation, recipientDeviceId, MessageKind.CALL_SIGNAL, serializedSignal,
            ttlMillis = 2L * 60L * 1000L, priority = 50, liveOnly = true)
        // Only offers are recorded, and conference offers only when they are invites. For example,
        // a conference offer with conferenceInvite false is sent but leaves no history row.
        if (result.isSuccess && signal?.type == CallSignalType.OFFER && (!signal.conference || signal.conferenceInvite)) {
            // Record the outgoing call in the local history.
            val eventId = "call:" + signal.callId + ":out"
            // Conference is checked before video, so a video conference gets the conference label.
            val eventLabel = when {
                signal.conference -> "Исходящая семейная видеоконференция"
                signal.video -> "Исходящий видеозвонок"
                else -> "Исходящий звонок"
            }
            val currentSession = sessionStore.session.first()
            // The row id depends only on the call id, so repeated offers for one call upsert the
            // same history row. The label is encrypted locally with that id as the second
            // argument.
            dao.upsertMessage(MessageEntity(eventId, conversation.id, requireNotNull(currentSession.userId),
                MessageKind.CALL_EVENT, crypto.localEncrypt(eventLabel.encodeToByteArray(), eventId.encodeToByteArray()),
                replyToId = null, createdAt = System.currentTimeMillis(), editedAt = null,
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
        // This lookup runs outside any runCatching, so a missing key throws here instead of
        // returning a failed Result.
        val recipient = requireNotNull(dao.activeDeviceKey(recipientDeviceId)) {
            "Recipient public key is unavailable"
        }
        // When groupId is given, the channel is a group, so the envelope uses the passed familyId
        // and carries groupId. Otherwise the id is "direct:<family>:<device>" and the family comes
        // from the session.
        val channel = ConversationEntity(
            id = groupId ?: "direct:$familyId:$recipientDeviceId",
            familyId = familyId,
            title = "Direct channel",
            updatedAt = System.currentTimeMillis(),
            isGroup = groupId != null,
            peerUserId = recipient.userId
        )
        // With persistLocal false, no message row or outbox entry is written. Success depends only
        // on the live direct send or the server fallback.
        return sendMessage(
            conversation = channel,
            recipientDeviceId = recipientDeviceId,
            kind = MessageKind.GROUP_CONTROL,
            text = json.encodeToString(family.mesh.voice.DirectSignal.serializer(), signal),
            ttlMillis = 2L * 60L * 1000L,
            priority = 60,
            liveOnly = true,
            persistLocal = false
        )
    }

    suspend fun editMessage(conversation: ConversationEntity, recipientDeviceId: String, messageId: String, newText: String): Result<String> {
        // A blank edit throws directly, before any Result is built.
        require(newText.isNotBlank())
        // The edited message's id travels in replyToId, and the new text is trimmed both for
        // sending and for the local copy.
        val result = sendMessage(conversation, recipientDeviceId, MessageKind.MESSAGE_EDIT, newText.trim(), replyToId = messageId,
            ttlMillis = 7L * 24L * 60L * 60L * 1000L, priority = 5)
        if (result.isSuccess) {
            // The local row changes only after the send succeeds, and it is re-encrypted with the
            // edited message's id.
            dao.editMessage(messageId, crypto.localEncrypt(newText.trim().encodeToByteArray(), messageId.encodeToByteArray()), System.currentTimeMillis())
        }
        return result
    }

    /**
     * The target id travels in replyToId. The fixed body "deleted" is needed because sendMessage
     * rejects blank text.
     */
    suspend fun deleteMessage(conversation: ConversationEntity, recipientDeviceId: String, messageId: String): Result<String> =
        sendMessage(
            conversation = conversation,
            recipientDeviceId = recipientDeviceId,
            kind = MessageKind.MESSAGE_DELETE,
            text = "deleted",
            replyToId = messageId,
            ttlMillis = 7 * 24 * 60 * 60 * 1000L,
            priority = 5,
            liveOnly = false
        ).also { result ->
            if (result.isSuccess) {
                // Locally, the old body is replaced by this placeholder rather than the row being
                // removed.
                val placeholder = "Сообщение удалено"
                val encrypted = crypto.localEncrypt(placeholder.encodeToByteArray(), messageId.encodeToByteArray())
                dao.deleteMessage(messageId, encrypted, System.currentTimeMillis())
            }
        }

    /**
     * Шифрует файл ключом вложения и отправляет сообщение с дескриптором вложения.
     * Сначала пробует открытый прямой RTC-канал; если его нет или отправка не удалась,
     * зашифрованный объект загружается через API.
     */
    suspend fun sendAttachment(
        conversation: ConversationEntity,
        recipientDeviceId: String,
        displayName: String,
        mediaType: String,
        plaintext: ByteArray,
        kind: MessageKind
    ): Result<String> = runCatching {
        // The allowed range is 1 to 20 × 1024 × 1024 = 20,971,520 bytes, so empty files are
        // rejected too.
        require(plaintext.size in 1..(20 * 1024 * 1024)) { "Файл должен быть не больше 20 МиБ" }
        require(kind == MessageKind.FILE || kind == MessageKind.IMAGE || kind == MessageKind.VOICE)
        val session = sessionStore.session.first()
        val familyId = requireNotNull(session.familyId)
        val encrypted = attachmentCrypto.encrypt(plaintext)
        val localMessageId = UUID.randomUUID().toString()
        // The direct path is tried only if a channel to this device is already open. Any failure
        // on it falls through to the upload below.
        if (directChannels.hasOpenChannel(recipientDeviceId)) {
            val channelAttachmentId = "${DirectAttachmentStore.DIRECT_PREFIX}${UUID.randomUUID()}"
            // The encrypted bytes go over the channel under a prefixed id that downloadAttachment
            // later looks up in the local attachment store.
            val delivered = directChannels.sendAttachment(recipientDeviceId, channelAttachmentId, encrypted.bytes, encrypted.sha256)
            if (delivered.isSuccess) {
                val descriptor = AttachmentDescriptor(
                    attachmentId = channelAttachmentId,
                    displayName = displayName.take(160),
                    mediaType = mediaType,
                    sizeBytes = plaintext.size,
                    sha256Hex = encrypted.sha256,
                    keyBase64 = encrypted.keyBase64
                )
                // envelopeIdOverride одинаков для прямого канала и серверного fallback.
                val directResult = sendMessage(
                    conversation, recipientDeviceId, kind,
                    displayName,
                    replyToId = null,
                    ttlMillis = 7 * 24 * 60 * 60 * 1000L,
                    priority = 0,
                    liveOnly = false,
                    attachment = descriptor,
                    envelopeIdOverride = localMessageId,
                    logicalMessageId = localMessageId,
                    requireWebRtcDirect = true
                )
                // При неудаче сохранения сообщение уходит повторно через сервер.
                if (directResult.isSuccess) return@runCatching directResult.getOrThrow()
            }
        }
        // If the upload fails, getOrThrow turns the whole call into a failed Result before any
        // message is sent.
        val receipt = api.uploadAttachment(familyId, mediaType, encrypted.sha256, encrypted.bytes).getOrThrow()
        val descriptor = AttachmentDescriptor(
            attachmentId = receipt.objectId,
            displayName = displayName.take(160),
            mediaType = mediaType,
            sizeBytes = plaintext.size,
            sha256Hex = encrypted.sha256,
            keyBase64 = encrypted.keyBase64
        )
        // This reuses localMessageId as both the envelope and local id, so a server fallback after
        // a failed direct attempt writes under the same ids. A blank displayName fails here with
        // "Message is empty".
        sendMessage(
            conversation, recipientDeviceId, kind,
            displayName,
            replyToId = null,
            ttlMillis = 7 * 24 * 60 * 60 * 1000L,
            priority = 0,
            liveOnly = false,
            attachment = descriptor,
            envelopeIdOverride = localMessageId,
            logicalMessageId = localMessageId
        ).getOrThrow()
    }

    // Prefers a locally stored copy, otherwise downloads; verifies the SHA-256 before decrypting.
    suspend fun downloadAttachment(message: DisplayMessage): Result<ByteArray> = runCatching {
        val descriptor = message.attachment ?: throw IllegalArgumentException("Вложение недоступно в этом сообщении")
        // A locally held copy, such as one received over a direct channel, is used before the API
        // download.
        val encrypted = directAttachmentStore.get(descriptor.attachmentId) ?: api.downloadAttachment(descriptor.attachmentId).getOrThrow()
        // Each byte becomes two lowercase hex digits, giving 64 characters, and the comparison
        // ignores case.
        val digest = MessageDigest.getInstance("SHA-256").digest(encrypted).joinToString("") { "%02x".format(it) }
        require(digest.equals(descriptor.sha256Hex, ignoreCase = true)) { "Контрольная сумма вложения не совпадает" }
        val decrypted = attachmentCrypto.decrypt(encrypted, descriptor.keyBase64)
        // sizeBytes is compared with the decrypted length, not the ciphertext length.
        require(decrypted.size == descriptor.sizeBytes) { "Размер вложения не совпадает" }
        decrypted
    }

    suspend fun clearConversation(conversationId: String) {
        // Messages are cleared before their conversation row is deleted.
        dao.clearConversationMessages(conversationId)
        dao.deleteConversation(conversationId)
    }

    // Seals a message for one recipient device, optionally stores it locally with an outbox
    // entry, and hands it to the direct, server or route transport.
    private suspend fun sendMessage(
        conversation: ConversationEntity,
        recipientDeviceId: String,
        kind: MessageKind,
        text: String,
        replyToId: String? = null,
        ttlMillis: Long,
        priority: Int = 0,
        liveOnly: Boolean = false,
        attachment: AttachmentDescriptor? = null,
        logicalMessageId: String? = null,
        groupTitle: String? = null,
        groupMemberUserIds: List<String>? = null,
        envelopeIdOverride: String? = null,
        forceServer: Boolean = false,
        persistLocal: Boolean = true,
        requireWebRtcDirect: Boolean = false,
    ): Result<String> = runCatching {
        // Every caller goes through this check. Attachments pass their display name as the text,
        // so it must not be blank either.
        require(text.isNotBlank()) { "Message is empty" }
        val session = sessionStore.session.first()
        val userId = requireNotNull(session.userId) { "Sign in first" }
        // Group conversations carry their own family id. One-to-one sends use the session's family
        // and fail if the user has none.
        val familyId = if (conversation.isGroup) {
            conversation.familyId
        } else {
            requireNotNull(session.familyId) { "Join or create a family first" }
        }
        // Without an active key for the device, the send fails before anything is sealed or
        // stored.
        val recipient = requireNotNull(dao.activeDeviceKey(recipientDeviceId)) { "Recipient public key is unavailable" }
        val envelopeId = envelopeIdOverride ?: UUID.randomUUID().toString()
        // Group copies share one logicalId but each gets its own envelope id. Otherwise both ids
        // are the same random UUID.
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
        // expiresAt is now plus the lifetime. A group id is set only for group conversations,
        // taken from the conversation id.
        val producedEnvelope = crypto.sealEnvelope(
            json, plain, recipient.encryptionKeysetJson, envelopeId, familyId, session.deviceId, recipientDeviceId,
            expiresAt = now + ttlMillis, priority = priority, groupId = conversation.id.takeIf { conversation.isGroup },
        )
        if (persistLocal) {
            val localCipherText = crypto.localEncrypt(text.trim().encodeToByteArray(), logicalId.encodeToByteArray())
            // The message row, the conversation's updatedAt and the outbox entry are written in
            // one DAO call, all in QUEUED state, with the outbox holding the full serialized
            // envelope.
            dao.enqueue(
                message = MessageEntity(
                    id = logicalId,
                    conversationId = conversation.id,
                    senderUserId = userId,
                    kind = kind,
                    encryptedLocalBody = localCipherText,
                    replyToId = replyToId,
                    createdAt = now,
                    editedAt = null,
                    deliveryState = DeliveryState.QUEUED,
                    attachmentJson = attachment?.let { json.encodeToString(AttachmentDescriptor.serializer(), it) },
                ),
                conversation = conversation.copy(updatedAt = now),
                outbox = OutboxEntity(
                    envelopeId = producedEnvelope.id,
                    familyId = familyId,
                    recipientDeviceId = recipientDeviceId,
                    serializedEnvelope = json.encodeToString(MeshEnvelope.serializer(), producedEnvelope),
                    state = DeliveryState.QUEUED,
                    attempts = 0,
                    nextAttemptAt = now,
                    createdAt = now,
                    expiresAt = producedEnvelope.expiresAt,
                    lastError = null,
                ),
            )
        }
        // Live-only and direct-only sends try the WebRTC transport. Every other send takes the
        // queued route branch and returns early.
        val directResult =
            when {
                liveOnly -> if (!forceServer) {
                    webRtcDirectTransport.sendIfConnected(producedEnvelope)
                } else {
                    null
                }
                requireWebRtcDirect -> webRtcDirectTransport.sendIfConnected(producedEnvelope)
                else -> {
                    // The route call and the outbox job are only started here. The id is returned
                    // while the local state is still QUEUED.
                    routeManager.route(producedEnvelope)
                    scheduleOutbox()
                    return@runCatching producedEnvelope.id
                }
            }
        // A direct acceptance removes the outbox entry and marks the row DELIVERED at once.
        if (directResult?.accepted == true) {
            if (persistLocal) {
                dao.removeOutbox(producedEnvelope.id)
                dao.updateMessageState(logicalId, DeliveryState.DELIVERED)
            }
            return@runCatching producedEnvelope.id
        }
        // Required direct delivery has no server fallback.
        if (!liveOnly) {
            // This point is reached only when a required direct send was refused. The outbox entry
            // is dropped so that the queued job does not resend it, and the caller can retry
            // through the server.
            if (persistLocal) {
                dao.removeOutbox(producedEnvelope.id)
            }
            throw IllegalStateException("Direct attachment delivery failed: ${directResult?.detail}")
        }
        // Live-only sends that the direct transport did not accept fall back to the server.
        val serverResult = serverTransport.send(producedEnvelope)
        if (!serverResult.accepted) {
            if (persistLocal) {
                // A failed live send is marked FAILED, and its next attempt is pushed to
                // Long.MAX_VALUE.
                dao.updateOutboxState(producedEnvelope.id, DeliveryState.FAILED, serverResult.detail, Long.MAX_VALUE)
                dao.updateMessageState(logicalId, DeliveryState.FAILED)
            }
            throw IllegalStateException("Live server signaling unavailable: ${serverResult.detail}")
        }
        if (persistLocal) {
            // Call signals leave the outbox once the server accepts them. Other live kinds stay as
            // SENT_TO_ROUTE with a follow-up check 60,000 ms (one minute) later.
            if (kind == MessageKind.CALL_SIGNAL || directResult?.accepted == true) {
                dao.removeOutbox(producedEnvelope.id)
            } else {
                dao.scheduleOutboxStatus(producedEnvelope.id, DeliveryState.SENT_TO_ROUTE, System.currentTimeMillis() + 60_000L)
            }
            dao.updateMessageState(
                logicalId,
                if (directResult?.accepted == true) DeliveryState.DELIVERED else DeliveryState.SENT_TO_ROUTE,
            )
        }
        producedEnvelope.id
    }

    // Routes every outbox entry that is due now and returns how many were routed without error.
    suspend fun retryReadyOutbox(): Int {
        var routed = 0
        // Each due entry is decoded and routed on its own, so one malformed or failing entry does
        // not stop the others.
        dao.readyOutbox(System.currentTimeMillis()).forEach { item ->
            val result = runCatching {
                val envelope = json.decodeFromString(
                    MeshEnvelope.serializer(),
                    item.serializedEnvelope,
                )
                routeManager.route(envelope)
            }
            // Only entries that decoded and routed without an exception are counted. For example,
            // three due entries with one malformed envelope return 2. The outbox rows themselves
            // are not changed here.
            if (result.isSuccess) routed += 1
        }
        return routed
    }

    private fun scheduleOutbox() {
        // KEEP leaves an already pending job with this unique name in place, so repeated sends do
        // not stack workers. The job runs only while a network is connected.
        workManager.enqueueUniqueWork(
            OutboxWorker.UNIQUE_NAME,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(OutboxWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build(),
        )
    }
}
