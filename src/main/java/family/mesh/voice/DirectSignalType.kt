/*
 * Kinds of direct signal: offer and answer exchange, candidate exchange, and close.
 */
package family.mesh.voice

import kotlinx.serialization.Serializable

@Serializable
enum class DirectSignalType {
    OFFER,
    ANSWER,
    ICE,
    CLOSE,
}
