/*
 * Maps one row of the Room device_keys table, keyed by deviceId, holding a user's keysets as JSON
 * text.
 */
package family.mesh.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * displayName defaults to SQL NULL for rows written without that column.
 */
@Entity(tableName = "device_keys")
data class DeviceKeyEntity(
  @PrimaryKey val deviceId: String,
  val userId: String,
  val encryptionKeysetJson: String,
  val signingKeysetJson: String,
  val fingerprint: String,
  val trustedAt: Long?,
  val revokedAt: Long?,
  @ColumnInfo(defaultValue = "NULL")
  val displayName: String? = null,
)
