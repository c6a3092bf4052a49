/*
 * Runs a Google Nearby Connections mesh. It advertises and discovers under one service id and
 * requests a connection to every endpoint it finds. Devices already trusted in the DAO are
 * accepted at once, while new ones wait in pendingTrust for approve or reject. peersByEndpoint
 * feeds the sorted activePeers flow, and endpointByDevice holds only completed connections, so it
 * decides where sends and broadcasts go. Incoming payloads surface on the two shared flows; start
 * begins a session and stop clears all of this state.
 */
package family.mesh.nearby

import android.content.Context
import android.util.Log
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import dagger.hilt.android.qualifiers.ApplicationContext
import family.mesh.BuildConfig
import family.mesh.data.FamilyMeshDao
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * A singleton, so every caller shares one connections client and one set of maps and flows.
 */
@Singleton
class NearbyMeshManager @Inject constructor(
  @ApplicationContext context: Context,
  private val dao: FamilyMeshDao,
) {
  private val client = Nearby.getConnectionsClient(context)
  /**
   * SupervisorJob keeps one failed trust lookup from cancelling the others, and IO suits the DAO
   * query in onConnectionInitiated.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * Holds peers from discovery onward, including ones that are not yet connected, and is the
   * source of activePeers.
   */
  private val peersByEndpoint = ConcurrentHashMap<String, NearbyPeer>()
  /**
   * Maps device id to endpoint id and is written only on a successful connection result; a device
   * reconnecting on a new endpoint overwrites its old entry.
   */
  private val endpointByDevice = ConcurrentHashMap<String, String>()

  private val _activePeers = MutableStateFlow<List<NearbyPeer>>(emptyList())
  private val _pendingTrust = MutableStateFlow<List<PendingNearbyTrust>>(emptyList())
  /**
   * Payloads are emitted with tryEmit, so a full 64-slot buffer drops a payload instead of
   * blocking the Nearby callback, and with no collector emissions are discarded.
   */
  private val _incoming = MutableSharedFlow<ByteArray>(extraBufferCapacity = 64)
  private val _incomingStreams = MutableSharedFlow<InputStream>(extraBufferCapacity = 4)
  private val _running = MutableStateFlow(false)
  private val _error = MutableStateFlow<String?>(null)

  val activePeers: StateFlow<List<NearbyPeer>> = _activePeers.asStateFlow()
  val pendingTrust: StateFlow<List<PendingNearbyTrust>> = _pendingTrust.asStateFlow()
  val incoming: SharedFlow<ByteArray> = _incoming.asSharedFlow()
  val incomingStreams: SharedFlow<InputStream> = _incomingStreams.asSharedFlow()
  val running: StateFlow<Boolean> = _running.asStateFlow()
  val error: StateFlow<String?> = _error.asStateFlow()

  /**
   * Written in start and read by the discovery callback as the name sent with requestConnection,
   * hence volatile.
   */
  @Volatile
  private var localDeviceId: String = "uninitialized"

  /**
   * Calling stop first tears down any earlier session, so a repeated start never stacks
   * advertising or discovery.
   */
  suspend fun start(deviceId: String): Result<Unit> {
    stop()
    _error.value = null
    return runCatching {
      localDeviceId = deviceId
      val advertising = AdvertisingOptions.Builder()
        .setStrategy(Strategy.P2P_CLUSTER)
        .build()
      val discovery = DiscoveryOptions.Builder()
        .setStrategy(Strategy.P2P_CLUSTER)
        .build()
      // Each call is caught separately so that one failing does not skip the other; if advertising
      // fails but discovery succeeds, a warning is logged and running still becomes true.
      val advertiseFailure = runCatching {
        client.startAdvertising(deviceId, BuildConfig.NEARBY_SERVICE_ID, connectionCallback, advertising).await()
      }.exceptionOrNull()
      val discoveryFailure = runCatching {
        client.startDiscovery(BuildConfig.NEARBY_SERVICE_ID, discoveryCallback, discovery).await()
      }.exceptionOrNull()
      if (advertiseFailure != null) {
        Log.w(TAG, "Nearby advertising unavailable; discovery remains enabled", advertiseFailure)
      }
      if (discoveryFailure != null) {
        Log.w(TAG, "Nearby discovery unavailable", discoveryFailure)
      }
      // The session fails only when both halves fail, and only the discovery exception is
      // rethrown.
      if (advertiseFailure != null && discoveryFailure != null) throw discoveryFailure
      _running.value = true
    }.onFailure {
      // stop undoes whichever half did start before the error message is set.
      stop()
      _error.value = it.localizedMessage ?: "Google Nearby не смог запустить поиск"
    }
  }

  fun stop() {
    client.stopAdvertising()
    client.stopDiscovery()
    client.stopAllEndpoints()
    peersByEndpoint.clear()
    endpointByDevice.clear()
    _pendingTrust.value = emptyList()
    _running.value = false
    publishPeers()
  }

  /**
   * The pending entry is not removed here; onConnectionResult removes it once the connection
   * resolves.
   */
  fun approve(endpointId: String) {
    client.acceptConnection(endpointId, payloadCallback)
  }

  fun reject(endpointId: String) {
    client.rejectConnection(endpointId)
    _pendingTrust.value = _pendingTrust.value.filter { it.endpointId != endpointId }
  }

  suspend fun sendToDevice(deviceId: String, bytes: ByteArray): Result<Unit> = runCatching {
    val endpointId = requireNotNull(endpointByDevice[deviceId]) { "Recipient is not connected over Nearby" }
    client.sendPayload(endpointId, Payload.fromBytes(bytes)).await()
  }

  /**
   * Only peers whose endpoint matches endpointByDevice count, so merely discovered peers are
   * skipped. For example, with A connected on e1 and B only discovered on e2, the payload goes to
   * [e1] and the result is 1, while an empty list yields a failed Result.
   */
  suspend fun broadcast(bytes: ByteArray, exceptDeviceId: String? = null): Result<Int> = runCatching {
    val endpoints = activePeers.value
      .filter { it.deviceId != exceptDeviceId && endpointByDevice[it.deviceId] == it.endpointId }
      .map { it.endpointId }
    check(endpoints.isNotEmpty()) { "No trusted Nearby relay is connected" }
    client.sendPayload(endpoints, Payload.fromBytes(bytes)).await()
    endpoints.size
  }

  suspend fun sendStreamToDevice(deviceId: String, stream: InputStream): Result<Unit> = runCatching {
    val endpointId = requireNotNull(endpointByDevice[deviceId]) { "Recipient is not connected over Nearby" }
    client.sendPayload(endpointId, Payload.fromStream(stream)).await()
  }

  private val discoveryCallback = object : EndpointDiscoveryCallback() {
    override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
      // The peer is recorded before the request so the UI shows it at once, and the failure
      // listener removes it again.
      peersByEndpoint[endpointId] = NearbyPeer(endpointId, info.endpointName)
      client.requestConnection(localDeviceId, endpointId, connectionCallback)
        .addOnFailureListener {
          peersByEndpoint.remove(endpointId)
          _error.value = it.localizedMessage ?: "Не удалось запросить соединение Nearby"
          publishPeers()
        }
    }

    override fun onEndpointLost(endpointId: String) {
      // Connected endpoints are kept when discovery loses them; they leave only through
      // onDisconnected.
      if (endpointId !in endpointByDevice.values) {
        peersByEndpoint.remove(endpointId)
        publishPeers()
      }
    }
  }

  private val connectionCallback = object : ConnectionLifecycleCallback() {
    override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
      // The endpoint name is the peer's device id, because start advertises under deviceId and
      // requestConnection sends localDeviceId.
      val deviceId = info.endpointName
      peersByEndpoint[endpointId] = NearbyPeer(endpointId, deviceId)
      // Re-establishing contact with a previously trusted phone is silently
      // accepted. New connections always require a short-token decision.
      scope.launch {
        if (dao.activeDeviceKey(deviceId)?.trustedAt != null) {
          client.acceptConnection(endpointId, payloadCallback)
        } else {
          // distinctBy keeps the first entry, so a repeated initiation for the same endpoint does
          // not queue a second prompt.
          _pendingTrust.update { pending -> (pending + PendingNearbyTrust(
            endpointId,
            deviceId,
            info.authenticationDigits,
          )).distinctBy { it.endpointId } }
        }
      }
    }

    override fun onConnectionResult(endpointId: String, resolution: ConnectionResolution) {
      if (resolution.status.isSuccess) {
        val trusted = _pendingTrust.value.firstOrNull { it.endpointId == endpointId }
        // The device id comes from the pending entry, then the peer entry, and otherwise falls
        // back to the endpoint id itself.
        val deviceId = trusted?.deviceId ?: peersByEndpoint[endpointId]?.deviceId ?: endpointId
        peersByEndpoint[endpointId] = NearbyPeer(endpointId, deviceId)
        endpointByDevice[deviceId] = endpointId
        _pendingTrust.value = _pendingTrust.value.filterNot { it.endpointId == endpointId }
        publishPeers()
      } else {
        peersByEndpoint.remove(endpointId)
        _pendingTrust.value = _pendingTrust.value.filterNot { it.endpointId == endpointId }
        _error.value = "Не удалось подключиться к найденному телефону (${resolution.status.statusCode})"
        publishPeers()
      }
    }

    override fun onDisconnected(endpointId: String) {
      // The device mapping is dropped only when the endpoint was known, via the removed peer's
      // device id.
      peersByEndpoint.remove(endpointId)?.let { endpointByDevice.remove(it.deviceId) }
      publishPeers()
    }
  }

  private val payloadCallback = object : PayloadCallback() {
    override fun onPayloadReceived(endpointId: String, payload: Payload) {
      // Each Payload has one type, so asBytes and asStream return null for the others, and file
      // payloads are ignored.
      payload.asBytes()?.let { _incoming.tryEmit(it) }
      payload.asStream()?.asInputStream()?.let { _incomingStreams.tryEmit(it) }
    }

    // Transfer progress is not tracked.
    override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) = Unit
  }

  private fun publishPeers() {
    // Sorting by device id gives subscribers a stable order regardless of hash map iteration.
    _activePeers.value = peersByEndpoint.values.sortedBy { it.deviceId }
  }

  private companion object {
    const val TAG = "FamilyMeshNearby"
  }
}
