/*
 * A cold Flow of MainUiState that combines the given flows and rebuilds the state from their
 * latest values whenever any of them emits. The array must hold eight flows in the slot order the
 * lambda casts, with index 6 supplying the base MainUiState.
 */
package family.mesh.ui

import family.mesh.data.ConversationEntity
import family.mesh.data.OutboxEntity
import family.mesh.data.RouteAttemptEntity
import family.mesh.data.SessionSnapshot
import family.mesh.nearby.NearbyPeer
import family.mesh.nearby.PendingNearbyTrust
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

@Suppress("UNCHECKED_CAST")
internal class CombinedMainUiStateFlow(
    private val flows: Array<Flow<Any?>>,
) : Flow<MainUiState> {
    /**
     * Each collect starts a fresh combine, so every collector subscribes to all source flows
     * again.
     */
    override suspend fun collect(collector: FlowCollector<MainUiState>) {
        // combine produces nothing until every flow has emitted at least once, so one silent
        // source holds back the whole UI state.
        combine(*flows) { os ->
            (os[6] as MainUiState).copy(
                session = os[0] as SessionSnapshot,
                conversations = os[1] as List<ConversationEntity>,
                nearbyPeers = os[2] as List<NearbyPeer>,
                pendingNearbyTrusts = os[3] as List<PendingNearbyTrust>,
                pendingOutbox = os[4] as List<OutboxEntity>,
                routeAttempts = os[5] as List<RouteAttemptEntity>,
                sharedLocations = os[7] as Map<String, SharedLocation>,
            )
        }.collect(collector)
    }
}
