package family.mesh.data

import family.mesh.model.AttachmentDescriptor
import family.mesh.model.MessageKind
import family.mesh.network.FamilyMeshApi
import family.mesh.security.AttachmentCrypto
import family.mesh.security.CryptoEngine
import family.mesh.voice.RtcDirectChannelHub
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

// This file holds part of the MessageRepository class: the suspending operations that
// delete a message and send an attachment, either over a direct channel or by upload.
// Members used here but declared in other parts of the class:
//   suspend fun sendMessage(conversation: ConversationEntity, recipientDeviceId: String,
//       kind: MessageKind, text: String, messageId: String?, ttlMillis: Long, ...): Result<String>
@Singleton
class MessageRepository @Inject constructor(
    private val dao: FamilyMeshDao,
    private val crypto: CryptoEngine,
    private val sessionStore: SessionStore,
    private val directChannels: RtcDirectChannelHub,
    private val attachmentCrypto: AttachmentCrypto,
    private val api: FamilyMeshApi
) {
    /**
     * A deletion is sent as a MESSAGE_DELETE message that carries the target id. The TTL is 7 days
     * (604,800,000 ms). The local row is rewritten only if that send succeeds.
     */
    suspend fun deleteMessage(conversation: ConversationEntity, recipientDeviceId: String, messageId: String): Result<String> =
        sendMessage(
            conversation = conversation,
            recipientDeviceId = recipientDeviceId,
            kind = MessageKind.MESSAGE_DELETE,
            text = "deleted",
            messageId = messageId,
            ttlMillis = 7 * 24 * 60 * 60 * 1000L,
            requestedReceiptMode = 5,
            sendAsFile = false
        ).also { result ->
            if (result.isSuccess) {
                val fake = "Сообщение удалено"
                // The placeholder text replaces the stored content, encrypted locally with the
                // message id bytes as the second argument.
                val encrypted = crypto.localEncrypt(fake.encodeToByteArray(), messageId.encodeToByteArray())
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
        // Accepts 1 to 20,971,520 bytes, so an empty file is rejected. Any require or getOrThrow
        // failure becomes Result.failure through runCatching.
        require(plaintext.size in 1..(20 * 1024 * 1024)) { "Файл должен быть не больше 20 МиБ" }
        require(kind == MessageKind.FILE || kind == MessageKind.IMAGE || kind == MessageKind.VOICE)
        val session = sessionStore.getSession().first()
        // Without a family id the call fails before any encryption or upload.
        val familyId = requireNotNull(session.familyId)
        // Encrypted once. The direct attempt and the upload send the same bytes, hash and key.
        val encrypted = attachmentCrypto.encrypt(plaintext)
        // Generated once, so a server retry after a failed direct save keeps the same id.
        val localMessageId = UUID.randomUUID().toString()
        if (directChannels.hasOpenChannel(recipientDeviceId)) {
            val channelAttachmentId = "direct:${UUID.randomUUID()}"
            val delivered = directChannels.sendAttachment(recipientDeviceId, channelAttachmentId, encrypted.bytes, encrypted.sha256)
            // If the channel send fails, or the later sendMessage fails, execution falls through
            // to the upload, and that direct failure is not reported.
            if (delivered.isSuccess) {
                val descriptor = AttachmentDescriptor(
                    attachmentId = channelAttachmentId,
                    displayName = displayName.take(160),
                    mediaType = mediaType,
                    sizeBytes = plaintext.size,
                    sha256Hex = encrypted.sha256,
                    keyBase64 = encrypted.keyBase64
                )
                // clientMessageId одинаков для прямого канала и серверного fallback.
                val directResult = sendMessage(
                    conversation, recipientDeviceId, kind,
                    displayName,
                    messageId = null,
                    ttlMillis = 7 * 24 * 60 * 60 * 1000L,
                    requestedReceiptMode = 0,
                    sendAsFile = false,
                    attachment = descriptor,
                    clientMessageId = localMessageId,
                    localMessageId = localMessageId,
                    forceDeliveryStatus = true
                )
                // При неудаче сохранения сообщение уходит повторно через сервер.
                if (directResult.isSuccess) return@runCatching directResult.getOrThrow()
            }
        }
        // An upload failure fails the whole call.
        val receipt = api.uploadAttachment(familyId, mediaType, encrypted.sha256, encrypted.bytes).getOrThrow()
        // Only the descriptor's name is capped at 160 characters. The message text still carries
        // the full displayName.
        val descriptor = AttachmentDescriptor(
            attachmentId = receipt.objectId,
            displayName = displayName.take(160),
            mediaType = mediaType,
            sizeBytes = plaintext.size,
            sha256Hex = encrypted.sha256,
            keyBase64 = encrypted.keyBase64
        )
        sendMessage(
            conversation, recipientDeviceId, kind,
            displayName,
            messageId = null,
            ttlMillis = 7 * 24 * 60 * 60 * 1000L,
            requestedReceiptMode = 0,
            sendAsFile = false,
            attachment = descriptor,
            clientMessageId = localMessageId,
            localMessageId = localMessageId
        ).getOrThrow()
    }
}
