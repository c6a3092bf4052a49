package family.mesh.data

import family.mesh.network.FamilyMeshApi
import family.mesh.security.AttachmentCrypto
import family.mesh.voice.DirectAttachmentStore
import java.security.MessageDigest
import javax.inject.Singleton

@Singleton
class MessageRepository(
    private val dao: FamilyMeshDao,
    private val directAttachmentStore: DirectAttachmentStore,
    private val attachmentCrypto: AttachmentCrypto,
    private val api: FamilyMeshApi
) {
    // Prefers a locally stored copy, otherwise downloads; verifies the SHA-256 before decrypting.
    suspend fun downloadAttachment(message: DisplayMessage): Result<ByteArray> = runCatching {
        val descriptor = message.attachment ?: throw IllegalArgumentException("Вложение недоступно в этом сообщении")
        // A failed download throws here and, like both require checks, comes back as
        // Result.failure.
        val encrypted = directAttachmentStore.get(descriptor.objectId) ?: api.downloadAttachment(descriptor.objectId).getOrThrow()
        // The hash covers the still-encrypted bytes, as two lowercase hex digits per byte; the
        // comparison below ignores case.
        val digest = MessageDigest.getInstance("SHA-256").digest(encrypted).joinToString("") { "%02x".format(it) }
        require(digest.equals(descriptor.sha256, ignoreCase = true)) { "Контрольная сумма вложения не совпадает" }
        val decrypted = attachmentCrypto.decrypt(encrypted, descriptor.wrappedKey)
        // byteCount is compared with the decrypted length, not the ciphertext length.
        require(decrypted.size == descriptor.byteCount) { "Размер вложения не совпадает" }
        decrypted
    }

    suspend fun clearConversation(conversationId: String) {
        dao.clearConversationMessages(conversationId)
        dao.deleteConversation(conversationId)
    }
}
