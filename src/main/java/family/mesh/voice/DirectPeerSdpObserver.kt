/*
 * Handles the offer side of a direct connection. A created offer is first set as the local
 * description, and only then sent to the peer as an OFFER DirectSignal for this session. If either
 * step fails, the slot is removed and the WebRTC error text is given as the reason.
 */
package family.mesh.voice

import org.webrtc.SessionDescription

internal class DirectPeerSdpObserver(
    private val slot: DirectPeer,
    private val manager: WebRtcCallManager,
    private val sessionId: String,
) : SimpleSdpObserver() {
    override fun onCreateSuccess(description: SessionDescription) {
        slot.connection.setLocalDescription(object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                // Sending waits for setLocalDescription, so the peer never receives an offer that
                // failed locally.
                manager.sendDirectControl(
                    slot,
                    DirectSignal(
                        sessionId = sessionId,
                        type = DirectSignalType.OFFER,
                        sdp = description.description,
                    ),
                )
            }

            override fun onSetFailure(error: String) = manager.removeDirectPeer(slot, error)
        }, description)
    }

    override fun onCreateFailure(error: String) = manager.removeDirectPeer(slot, error)
}
