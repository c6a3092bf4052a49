/*
 * Passes one peer's link statistics to adaptConferenceVideoSender; the slot must not be null.
 */
package family.mesh.voice

internal fun WebRtcCallManager.adaptConferenceVideo(
    slot: ConferencePeer?,
    fractionLost: Double,
    roundTripTime: Double,
    availableOutgoingBitrate: Double,
) = adaptConferenceVideoSender(
    slot!!,
    fractionLost,
    roundTripTime,
    availableOutgoingBitrate,
)
