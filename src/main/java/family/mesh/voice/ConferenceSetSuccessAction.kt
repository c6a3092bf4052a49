/*
 * Handles a successful conference remote description by marking the slot ready and flushing its
 * queued ICE. It then records the sender as joined and broadcasts a join naming that sender.
 */
package family.mesh.voice

import family.mesh.model.CallSignal

internal class ConferenceSetSuccessAction(
    private val slot: ConferencePeer,
    private val manager: WebRtcCallManager,
    private val signal: CallSignal,
    private val event: IncomingCallSignal
) {
    fun invoke() {
        slot.remoteDescriptionReady = true
        manager.flushConferenceIce(signal.callId, event.senderDeviceId, slot)
        manager.conferenceJoined += event.senderDeviceId
        manager.broadcastConferenceJoin(true, event.senderDeviceId)
    }

}
