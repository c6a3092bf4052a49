/*
 * Room row marking an envelope id as seen, with seen and expiry times.
 */
package family.mesh.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "seen_envelope_ids")
data class SeenEnvelopeEntity(
    @PrimaryKey val envelopeId: String,
    val seenAt: Long,
    val expiresAt: Long,
)
