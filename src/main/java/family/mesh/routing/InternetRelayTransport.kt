/*
 * Forwards an envelope unchanged through the server to one trusted relay device. It does so only
 * when the current session enables Internet relay and names that device, and the state flow
 * records the outcome of the latest attempt.
 */
package family.mesh.routing

import family.mesh.data.SessionStore
import family.mesh.model.MeshEnvelope
import family.mesh.model.RouteKind
import family.mesh.network.FamilyMeshApi
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

@Singleton
class InternetRelayTransport @Inject constructor(
    private val api: FamilyMeshApi,
    private val sessionStore: SessionStore,
) : Transport {
    override val kind = RouteKind.INTERNET_RELAY
    private val _state = MutableStateFlow(TransportState.IDLE)
    override val state: StateFlow<TransportState> = _state

    override suspend fun send(envelope: MeshEnvelope): TransportResult {
        // first() reads the session value at the moment of sending, so a policy change applies
        // from the next send.
        val session = sessionStore.session.first()
        val relayDeviceId = session.trustedRelayDeviceId
        if (!session.internetRelayEnabled || relayDeviceId == null) {
            _state.value = TransportState.UNAVAILABLE
            return TransportResult(false, "Internet relay is disabled by user policy")
        }
        // A refusal by policy sets UNAVAILABLE, while a failed server call sets DEGRADED, so
        // observers can tell a disabled relay from one that is failing for now.
        return api.relayEnvelope(relayDeviceId, envelope).fold(
            onSuccess = {
                _state.value = TransportState.READY
                TransportResult(true, "Trusted Internet relay accepted ciphertext")
            },
            onFailure = {
                _state.value = TransportState.DEGRADED
                TransportResult(false, it.message ?: "Trusted relay unavailable")
            },
        )
    }
}
