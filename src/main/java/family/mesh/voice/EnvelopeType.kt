package family.mesh.voice

/**
 * What a TransportEnvelope carries.
 */
internal enum class EnvelopeType {
    CALL_SIGNAL,
}
