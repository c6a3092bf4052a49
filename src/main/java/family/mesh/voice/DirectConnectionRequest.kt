/*
 * Immutable request for a device within a family, with an optional group id.
 */
package family.mesh.voice

data class DirectConnectionRequest(
    val deviceId: String,
    val familyId: String,
    val groupId: String?,
)
