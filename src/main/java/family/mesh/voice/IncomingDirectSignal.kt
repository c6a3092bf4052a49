/*
 * Pairs a received direct signal with its sender device, family and optional group.
 */
package family.mesh.voice

data class IncomingDirectSignal(
    val senderDeviceId: String,
    val familyId: String,
    val groupId: String?,
    val signal: DirectSignal
)
