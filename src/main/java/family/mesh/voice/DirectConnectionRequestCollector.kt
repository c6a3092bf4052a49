/*
 * Flow collector that, for each emitted direct connection request, awaits ensureDirectPeer for it.
 */
package family.mesh.voice

import kotlinx.coroutines.flow.FlowCollector

private class DirectConnectionRequestCollector(
    private val manager: WebRtcCallManager
) : FlowCollector<DirectConnectionRequest> {
    override suspend fun emit(value: DirectConnectionRequest) {
        manager.ensureDirectPeer(value)
    }
}
