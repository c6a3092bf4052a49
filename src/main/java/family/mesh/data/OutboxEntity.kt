package family.mesh.data

import family.mesh.model.DeliveryState

/**
 * A queued envelope with retry bookkeeping: attempt count, next attempt time and expiry.
 */
data class OutboxEntity(
    val envelopeId: String,
    val familyId: String,
    val recipientDeviceId: String?,
    val serializedEnvelope: String,
    val state: DeliveryState,
    val attemptCount: Int,
    val nextAttemptAt: Long,
    val expiresAt: Long,
    val lastError: String?,
)
