/*
 * Runs after a peer's conference offer is applied: it marks the slot ready, flushes queued ICE for
 * that sender, and answers the peer only if the conference was accepted.
 */
package family.mesh.voice

import family.mesh.model.CallSignal
import family.mesh.model.CallState

internal class ConferenceOfferSetSuccessAction(
    private val slot: ConferencePeer,
    private val manager: WebRtcCallManager,
    private val signal: CallSignal,
    private val event: IncomingCallSignal,
    private val returningToConference: Boolean
) {
    suspend fun run() {
        slot.remoteDescriptionReady = true
        manager.flushConferenceIce(signal.callId, event.senderDeviceId, slot)
        if (manager.conferenceAccepted) {
            manager.answerConferencePeer(slot)
            // When rejoining, this clears the rejoinable record, sets the state to CONNECTING,
            // announces the join and connects the peers that already joined.
            if (returningToConference) {
                manager.clearRejoinableConference()
                manager._call.value = manager._call.value.copy(state = CallState.CONNECTING)
                manager.broadcastConferenceJoin(false)
                manager.connectJoinedConferencePeers()
            }
        }
    }

}
