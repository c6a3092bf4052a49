/*
 * Room row recording one location-sharing grant keyed by request id, with nullable expiry and
 * revocation times.
 */
package family.mesh.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "location_consents")
data class LocationConsentEntity(
    @PrimaryKey val requestId: String,
    val requesterUserId: String,
    val sharerUserId: String,
    val duration: String,
    val grantedAt: Long,
    val expiresAt: Long?,
    val revokedAt: Long?,
)
