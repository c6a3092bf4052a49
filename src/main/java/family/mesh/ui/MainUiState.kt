/*
 * Gathers into one immutable value the data the UI layer reads: session, conversations, devices,
 * members, groups, nearby peers, pending trusts, queued outbox entries, route attempts, family
 * details and shared locations.
 */
package family.mesh.ui

import family.mesh.data.ConversationEntity
import family.mesh.data.DeviceKeyEntity
import family.mesh.data.OutboxEntity
import family.mesh.data.RouteAttemptEntity
import family.mesh.data.SessionSnapshot
import family.mesh.nearby.NearbyPeer
import family.mesh.nearby.PendingNearbyTrust
import family.mesh.network.GroupSummary
import family.mesh.network.MemberSummary

/**
 * Every property has a default, so MainUiState() is an empty state of nulls and empty collections;
 * a change is made with the data class copy, keeping the other fields.
 */
data class MainUiState(
    val session: SessionSnapshot? = null,
    val conversations: List<ConversationEntity> = emptyList(),
    val devices: List<DeviceKeyEntity> = emptyList(),
    val members: List<MemberSummary> = emptyList(),
    val lastSeenByUser: Map<String, Long> = emptyMap(),
    val groups: List<GroupSummary> = emptyList(),
    val nearbyPeers: List<NearbyPeer> = emptyList(),
    val pendingNearbyTrusts: List<PendingNearbyTrust> = emptyList(),
    val pendingOutbox: List<OutboxEntity> = emptyList(),
    val routeAttempts: List<RouteAttemptEntity> = emptyList(),
    val familyName: String? = null,
    val familyRole: String? = null,
    val inviteLink: String? = null,
    val sharedLocations: Map<String, SharedLocation> = emptyMap(),
    val notice: String? = null,
)
