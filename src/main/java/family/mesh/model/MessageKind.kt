/*
 * Lists the kinds of message the mesh model distinguishes, marked serializable with
 * kotlinx.serialization.
 */
package family.mesh.model

import kotlinx.serialization.Serializable

/**
 * By default each constant is encoded by its name, so renaming one changes the serialized form.
 */
@Serializable
enum class MessageKind {
    TEXT,
    IMAGE,
    FILE,
    VOICE,
    LOCATION,
    LOCATION_REQUEST,
    /** Явное согласие адресата передать локацию. */
    LOCATION_CONSENT,
    SOS,
    CALL_SIGNAL,
    CALL_EVENT,
    RECEIPT,
    MESSAGE_EDIT,
    MESSAGE_DELETE,
    /** Групповые события. */
    GROUP_CONTROL,
}
