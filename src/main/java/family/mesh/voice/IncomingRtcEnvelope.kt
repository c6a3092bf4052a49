package family.mesh.voice

import org.webrtc.DataChannel

/** A serialized envelope received from a device over a DataChannel. */
class IncomingRtcEnvelope(
    val senderDeviceId: String,
    val serializedEnvelope: String,
    internal val channel: DataChannel
)
