/*
 * Serializable payload carrying only a state string, encoded with kotlinx.serialization.
 */
package family.mesh.network

import kotlinx.serialization.Serializable

@Serializable
data class AckRequest(val state: String)
