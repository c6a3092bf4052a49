/*
 * Pairs a received call signal with its sender device and conversation.
 */
package family.mesh.voice

import family.mesh.model.CallSignal

data class IncomingCallSignal(
    val senderDeviceId: String,
    val conversationId: String,
    val signal: CallSignal,
)
