/*
 * Relays an encrypted envelope to nearby family devices and enforces a hop limit. The exposed
 * state flow records whether the last broadcast reached peers.
 */
package family.mesh.routing

import family.mesh.model.MeshEnvelope
import family.mesh.model.RouteKind
import family.mesh.nearby.NearbyMeshManager
import family.mesh.network.FamilyMeshApi
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@Singleton
class FamilyMeshRelayTransport @Inject constructor(
    private val nearby: NearbyMeshManager,
    private val api: FamilyMeshApi,
) : Transport {
    override val kind = RouteKind.FAMILY_MESH
    private val _state = MutableStateFlow(TransportState.IDLE)
    override val state: StateFlow<TransportState> = _state

    override suspend fun send(envelope: MeshEnvelope): TransportResult {
        // Example: an envelope with hopCount 2 and maxHops 3 is forwarded as hop 3, and a device
        // that receives that copy stops here because 3 >= 3.
        if (envelope.hopCount >= envelope.maxHops) {
            return TransportResult(false, "Envelope hop limit reached")
        }
        // The count is raised before encoding, so peers receive the increased value.
        val relayedEnvelope = envelope.copy(hopCount = envelope.hopCount + 1)
        val bytes = api.json.encodeToString(MeshEnvelope.serializer(), relayedEnvelope).encodeToByteArray()
        // Success reports the peer count from the broadcast. Any failure marks the transport
        // unavailable until a later send succeeds.
        return nearby.broadcast(bytes, envelope.senderDeviceId).fold(
            onSuccess = { count ->
                _state.value = TransportState.READY
                TransportResult(true, "Replicated ciphertext to $count family peer(s)")
            },
            onFailure = {
                _state.value = TransportState.UNAVAILABLE
                TransportResult(false, it.message ?: "No family mesh relay")
            },
        )
    }
}
