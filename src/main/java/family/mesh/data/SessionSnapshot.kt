package family.mesh.data

import family.mesh.model.AuthTokens

/**
 * One reading of the stored session; tokens is null until signed in.
 */
data class SessionSnapshot(
    val userId: String?,
    val deviceId: String,
    val familyId: String?,
    val displayName: String?,
    val tokens: AuthTokens?,
    val internetRelayEnabled: Boolean,
    val trustedRelayDeviceId: String?,
    val emergencyLocationOwner: String?,
)
