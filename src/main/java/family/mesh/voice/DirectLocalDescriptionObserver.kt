/*
 * Once the local answer is applied to a direct peer's connection, this sends it to that peer as an
 * ANSWER control signal carrying the slot's session id. A failure removes the peer with the error.
 */
package family.mesh.voice

import org.webrtc.SessionDescription

internal class DirectLocalDescriptionObserver(
    private val manager: WebRtcCallManager,
    private val slot: DirectPeer,
    private val description: SessionDescription
) : SimpleSdpObserver() {
    override fun onSetSuccess() {
        manager.sendDirectControl(
            slot,
            DirectSignal(
                sessionId = slot.sessionId,
                type = DirectSignalType.ANSWER,
                sdp = description.description
            )
        )
    }

    override fun onSetFailure(error: String) {
        manager.removeDirectPeer(slot, error)
    }
}
