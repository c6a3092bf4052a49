/*
 * Serializable payload that applies one state string to a list of envelope IDs.
 */
package family.mesh.network

import kotlinx.serialization.Serializable

@Serializable
data class AckBatchRequest(val envelopeIds: List<String>, val state: String)
