/*
 * Room row for the outbox table: one serialized envelope per row, keyed by envelope id in column
 * id, with delivery state, attempt count and timing.
 */
package family.mesh.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import family.mesh.model.DeliveryState

@Entity(tableName = "outbox")
data class OutboxEntity(
    @PrimaryKey @ColumnInfo(name = "id") val envelopeId: String,
    val familyId: String,
    val recipientDeviceId: String?,
    val serializedEnvelope: String,
    val state: DeliveryState,
    val attempts: Int,
    val nextAttemptAt: Long,
    val createdAt: Long,
    val expiresAt: Long,
    val lastError: String?,
)
