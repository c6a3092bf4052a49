/*
 * Turns an array of eight combined values into one MainUiState and emits it. Slot 6 holds the base
 * state, and the other slots replace its session, conversation, peer, trust, outbox, route and
 * location fields.
 */
package family.mesh.ui

import family.mesh.data.ConversationEntity
import family.mesh.data.OutboxEntity
import family.mesh.data.RouteAttemptEntity
import family.mesh.data.SessionSnapshot
import family.mesh.nearby.NearbyPeer
import family.mesh.nearby.PendingNearbyTrust
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
private suspend fun FlowCollector<MainUiState>.combineTransform(os: Array<Any?>) {
    // Slot order must match the producer's array exactly; the casts are unchecked, so a mismatch
    // fails only on the outer type, and list or map element types are not checked here.
    emit(
        (os[6] as MainUiState).copy(
            session = os[0] as SessionSnapshot,
            conversations = os[1] as List<ConversationEntity>,
            nearbyPeers = os[2] as List<NearbyPeer>,
            pendingNearbyTrusts = os[3] as List<PendingNearbyTrust>,
            pendingOutbox = os[4] as List<OutboxEntity>,
            routeAttempts = os[5] as List<RouteAttemptEntity>,
            sharedLocations = os[7] as Map<String, SharedLocation>,
        ),
    )
}
