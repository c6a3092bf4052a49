/*
 * Room row for one message, with its body stored as encrypted bytes and a foreign key tying it to
 * its conversation.
 */
package family.mesh.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import family.mesh.model.DeliveryState
import family.mesh.model.MessageKind

/**
 * The indices serve observeMessages, which filters by conversationId and sorts by createdAt.
 */
@Entity(
    tableName = "messages",
    foreignKeys = [
        ForeignKey(
            entity = ConversationEntity::class,
            parentColumns = ["id"],
            childColumns = ["conversationId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("conversationId"), Index("createdAt")],
)
/**
 * deleteMessage sets isDeleted together with the DELETED deliveryState.
 */
data class MessageEntity(
    @PrimaryKey val id: String,
    val conversationId: String,
    val senderUserId: String,
    val kind: MessageKind,
    val encryptedLocalBody: ByteArray,
    val replyToId: String?,
    val createdAt: Long,
    val editedAt: Long?,
    val deliveryState: DeliveryState,
    val isDeleted: Boolean = false,
    val attachmentJson: String? = null,
)
