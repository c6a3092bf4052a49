/*
 * Immutable value for one conference chat message: its sender, text, timestamp and ownership flag.
 */
package family.mesh.voice

data class ConferenceChatMessage(
    val id: String,
    val senderDeviceId: String,
    val senderName: String,
    val text: String,
    val createdAt: Long,
    val mine: Boolean
)
