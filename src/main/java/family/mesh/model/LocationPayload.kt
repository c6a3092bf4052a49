/*
 * One location fix with its accuracy, capture time and expiry time.
 */
package family.mesh.model

import kotlinx.serialization.Serializable

@Serializable
data class LocationPayload(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float,
    val capturedAt: Long,
    val expiresAt: Long,
)
