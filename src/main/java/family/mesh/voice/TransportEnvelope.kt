package family.mesh.voice

/**
 * A control payload the call manager hands on for a family group; payloadJson holds the encoded
 * signal.
 */
internal data class TransportEnvelope(
    val type: EnvelopeType,
    val groupId: String?,
    val payloadJson: String,
    val signature: String,
)
