/*
 * On success this marks the direct slot ready, drains its queued ICE candidates into the
 * connection and then runs the caller's callback. On failure it removes the peer.
 */
package family.mesh.voice

internal class DirectRemoteDescriptionObserver(
    private val slot: DirectPeer,
    private val onSuccess: () -> Unit,
    private val manager: WebRtcCallManager
) : SimpleSdpObserver() {
    override fun onSetSuccess() {
        slot.remoteDescriptionReady = true
        val pendingCandidates = slot.pendingIce.toList()
        slot.pendingIce.clear()
        pendingCandidates.forEach(slot.connection::addIceCandidate)
        onSuccess()
    }

    override fun onSetFailure(error: String) {
        manager.removeDirectPeer(slot, error)
    }
}
