/*
 * Takes a created direct-peer description and sets it as the local description, so
 * DirectLocalDescriptionObserver then sends it as an ANSWER. A creation failure removes the peer
 * with the error.
 */
package family.mesh.voice

import org.webrtc.SessionDescription

internal class DirectSdpObserver(
    private val slot: DirectPeer,
    private val manager: WebRtcCallManager
) : SimpleSdpObserver() {
    override fun onCreateSuccess(description: SessionDescription) {
        slot.connection.setLocalDescription(
            DirectLocalDescriptionObserver(
                manager = manager,
                slot = slot,
                description = description
            ),
            description
        )
    }

    override fun onCreateFailure(error: String) {
        manager.removeDirectPeer(slot, error)
    }
}
