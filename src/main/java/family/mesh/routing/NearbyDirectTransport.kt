/*
 * Sends a mesh envelope to a single device over the nearby link, after serializing it to JSON
 * bytes with the API's shared JSON configuration. The published state starts IDLE, then becomes
 * READY after an accepted send and UNAVAILABLE after a failed one.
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
class NearbyDirectTransport @Inject constructor(
  private val nearby: NearbyMeshManager,
  private val api: FamilyMeshApi,
) : Transport {
  override val kind: RouteKind = RouteKind.NEARBY_DIRECT

  private val _state = MutableStateFlow(TransportState.IDLE)
  override val state: StateFlow<TransportState> = _state

  override suspend fun send(envelope: MeshEnvelope): TransportResult {
    // Only envelopes addressed to one device can use this route, and an envelope without a
    // recipient fails without changing state.
    val recipient = envelope.recipientDeviceId
      ?: return TransportResult(false, "Envelope has no direct recipient")
    val payload = api.json.encodeToString(MeshEnvelope.serializer(), envelope).encodeToByteArray()
    return nearby.sendToDevice(recipient, payload).fold(
      onSuccess = {
        _state.value = TransportState.READY
        TransportResult(true, "Nearby recipient accepted payload")
      },
      onFailure = { error ->
        _state.value = TransportState.UNAVAILABLE
        TransportResult(false, error.message ?: "Nearby recipient unavailable")
      },
    )
  }
}
