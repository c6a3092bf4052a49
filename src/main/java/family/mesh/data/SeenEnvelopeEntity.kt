package family.mesh.data

/**
 * Records an envelope id as seen, along with its own expiry time.
 */
data class SeenEnvelopeEntity(
    val envelopeId: String,
    val seenAt: Long,
    val expiresAt: Long,
)
