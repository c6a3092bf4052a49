/*
 * Maps one row of the Room conversations table, keyed by id.
 */
package family.mesh.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Unread count and the group flag default to 0 in SQL, and group member ids are kept as JSON text.
 */
@Entity(tableName = "conversations")
data class ConversationEntity(
  @PrimaryKey val id: String,
  val familyId: String,
  val peerUserId: String,
  val title: String,
  val updatedAt: Long,
  @ColumnInfo(defaultValue = "0")
  val unreadCount: Int = 0,
  @ColumnInfo(defaultValue = "0")
  val isGroup: Boolean = false,
  val groupMemberUserIdsJson: String? = null,
)
