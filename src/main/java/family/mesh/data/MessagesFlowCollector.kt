/*
 * Turns each emitted list of stored message rows into display messages and forwards the whole list
 * downstream in the same order. Bodies are decrypted with the repository's crypto and attachments
 * parsed with its json. A failure in either falls back for that message alone, so one bad row
 * never fails the list.
 */
package family.mesh.data

import family.mesh.model.AttachmentDescriptor
import kotlinx.coroutines.flow.FlowCollector

class MessagesFlowCollector(
    private val downstream: FlowCollector<List<DisplayMessage>>,
    private val repository: MessageRepository,
) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(value: List<MessageEntity>) {
        val decrypted = value.map { stored ->
            val plain = runCatching {
                // The message id bytes go in beside the ciphertext, so a row decrypts only under
                // the id it was stored with.
                repository.crypto.localDecrypt(
                    stored.encryptedLocalBody,
                    stored.id.encodeToByteArray(),
                ).decodeToString()
            }.getOrElse { "Не удалось расшифровать локальное сообщение" }
            DisplayMessage(
                id = stored.id,
                senderUserId = stored.senderUserId,
                body = if (stored.isDeleted) "Сообщение удалено" else plain,
                kind = stored.kind,
                createdAt = stored.createdAt,
                deliveryState = stored.deliveryState,
                replyToId = stored.replyToId,
                isDeleted = stored.isDeleted,
                attachment = stored.attachmentJson?.let {
                    // Unparseable attachment JSON yields null rather than dropping the message.
                    runCatching { repository.json.decodeFromString<AttachmentDescriptor>(it) }.getOrNull()
                },
            )
        }
        downstream.emit(decrypted)
    }
}
