/*
 * Posts an envelope to the backend only when the active network reports internet capability, and
 * publishes each attempt's progress as state. With no such network it sets UNAVAILABLE and returns
 * without calling the API. Otherwise the state becomes CONNECTING, then READY when the post
 * succeeds or DEGRADED when it fails.
 */
package family.mesh.routing

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import dagger.hilt.android.qualifiers.ApplicationContext
import family.mesh.model.MeshEnvelope
import family.mesh.model.RouteKind
import family.mesh.network.FamilyMeshApi
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@Singleton
class ServerTransport @Inject constructor(
  @ApplicationContext private val context: Context,
  private val api: FamilyMeshApi,
) : Transport {
  override val kind: RouteKind = RouteKind.SERVER

  private val _state = MutableStateFlow(TransportState.IDLE)
  override val state: StateFlow<TransportState> = _state

  override suspend fun send(envelope: MeshEnvelope): TransportResult {
    if (!hasInternet()) {
      _state.value = TransportState.UNAVAILABLE
      return TransportResult(false, "Internet network is unavailable")
    }
    _state.value = TransportState.CONNECTING
    return api.postEnvelope(envelope).fold(
      onSuccess = {
        _state.value = TransportState.READY
        TransportResult(true, "Backend accepted ciphertext")
      },
      onFailure = { error ->
        _state.value = TransportState.DEGRADED
        TransportResult(false, error.message ?: "Backend rejected envelope")
      },
    )
  }

  /**
   * Checks only the active network's declared internet capability, not whether the backend is
   * reachable. A null active network or null capabilities counts as offline.
   */
  private fun hasInternet(): Boolean {
    val manager = context.getSystemService(ConnectivityManager::class.java)
    val network = manager.activeNetwork ?: return false
    val capabilities = manager.getNetworkCapabilities(network) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
  }
}
