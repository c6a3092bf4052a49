/*
 * Server-issued token pair with expiresAt; FamilyMeshApi replaces it after a 401.
 */
package family.mesh.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthTokens(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
)
