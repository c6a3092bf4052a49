package family.mesh.model

/**
 * Phases of a call or conference as WebRtcCallManager moves through them.
 */
enum class CallState {
    IDLE,
    RINGING_OUT,
    RINGING_IN,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    ENDED,
    FAILED,
}
