/*
 * Holds a call id, display title and expiry time for a rejoinable conference.
 */
package family.mesh.voice

data class RejoinableConference(
    val callId: String,
    val title: String = "Семейная конференция",
    val expiresAt: Long
)
