/*
 * Delivers an envelope to one device over a direct WebRTC channel, and counts it accepted only
 * when the channel hub's send succeeds. If no channel is open, it does not wait: it sets
 * CONNECTING and returns a not-accepted result, so callers must send again later. The public send
 * also asks the hub to open a channel, while sendIfConnected does not.
 */
package family.mesh.routing

import family.mesh.model.MeshEnvelope
import family.mesh.model.RouteKind
import family.mesh.network.FamilyMeshApi
import family.mesh.voice.RtcDirectChannelHub
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@Singleton
class WebRtcDirectTransport @Inject constructor(
  private val channels: RtcDirectChannelHub,
  private val api: FamilyMeshApi,
) : Transport {
  override val kind: RouteKind = RouteKind.WEBRTC_DIRECT

  private val _state = MutableStateFlow(TransportState.IDLE)
  override val state: StateFlow<TransportState> = _state

  override suspend fun send(envelope: MeshEnvelope): TransportResult {
    return send(envelope, requestConnectionIfMissing = true)
  }

  suspend fun sendIfConnected(envelope: MeshEnvelope): TransportResult {
    return send(envelope, requestConnectionIfMissing = false)
  }

  private suspend fun send(
    envelope: MeshEnvelope,
    requestConnectionIfMissing: Boolean,
  ): TransportResult {
    val recipient = envelope.recipientDeviceId
      ?: return TransportResult(false, "Envelope has no direct recipient")
    // For example, a first send with no open channel requests a connection and returns false. A
    // later send after the channel opens goes on to sendEnvelope.
    if (!channels.hasOpenChannel(recipient)) {
      if (requestConnectionIfMissing) {
        channels.requestConnection(
          recipientDeviceId = recipient,
          familyId = envelope.familyId,
          groupId = envelope.groupId,
        )
      }
      _state.value = TransportState.CONNECTING
      return TransportResult(false, "Direct WebRTC channel is being established")
    }

    val encodedEnvelope = api.json.encodeToString(MeshEnvelope.serializer(), envelope)
    // connectIfNeeded passes on the caller's choice, so sendIfConnected does not ask the hub to
    // connect here either.
    return channels.sendEnvelope(
      recipientDeviceId = recipient,
      envelopeId = envelope.id,
      encodedEnvelope = encodedEnvelope,
      connectIfNeeded = requestConnectionIfMissing,
      familyId = envelope.familyId,
      groupId = envelope.groupId,
    ).fold(
      onSuccess = {
        _state.value = TransportState.READY
        TransportResult(true, "Recipient acknowledged direct WebRTC delivery")
      },
      onFailure = { error ->
        _state.value = TransportState.DEGRADED
        TransportResult(false, error.message ?: "Direct WebRTC delivery failed")
      },
    )
  }
}
