/*
 * The kind of step a CallSignal carries, written to JSON by constant name.
 */
package family.mesh.model

import kotlinx.serialization.Serializable

@Serializable
enum class CallSignalType {
    OFFER,
    ANSWER,
    ICE,
    RINGING,
    REJECT,
    HANGUP,
    MEDIA_STATE,
    MODERATION,
    JOIN,
    REJOIN,
    REMOVE_PARTICIPANT,
    CHAT,
}
