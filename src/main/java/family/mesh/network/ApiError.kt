/*
 * Serializable error with a code and message, both required when decoded.
 */
package family.mesh.network

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(val code: String, val message: String)
