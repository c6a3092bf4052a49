/*
 * Shared contract for each delivery route: its kind, observable state and suspending send.
 */
package family.mesh.routing

import family.mesh.model.MeshEnvelope
import family.mesh.model.RouteKind
import kotlinx.coroutines.flow.StateFlow

interface Transport {
  val kind: RouteKind
  val state: StateFlow<TransportState>
  suspend fun send(envelope: MeshEnvelope): TransportResult
}
