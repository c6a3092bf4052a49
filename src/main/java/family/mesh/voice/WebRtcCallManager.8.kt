package family.mesh.voice

import android.util.Log
import family.mesh.data.ConversationEntity
import family.mesh.data.DeviceKeyEntity
import family.mesh.data.FamilyMeshDao
import family.mesh.data.SessionStore
import family.mesh.model.CallSignal
import family.mesh.model.CallSignalType
import family.mesh.model.CallState
import family.mesh.network.IncomingEnvelopeProcessor
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

@Singleton
class WebRtcCallManager @Inject constructor(
    private val incoming: IncomingEnvelopeProcessor,
    private val dao: FamilyMeshDao,
    private val sessions: SessionStore,
    internal val directChannels: RtcDirectChannelHub
) {
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val _call = MutableStateFlow(ActiveCall())
    internal val directPeers = LinkedHashMap<String, DirectPeer>()
    private var peer: PeerConnection? = null
    private var target: Pair<ConversationEntity, DeviceKeyEntity>? = null
    private var pendingOffer: SessionDescription? = null
    internal var remoteDescriptionReady = false
    internal var acceptRequested = false

    internal suspend fun onSignal(event: IncomingCallSignal) {
        incoming.expediteFor()
        if (event.signal.conference) return onConferenceSignal(event)
        // Only an OFFER may carry a new callId; any other signal for a callId that is not the
        // current one is dropped.
        if (event.signal.type != CallSignalType.OFFER && event.signal.callId != _call.value.callId) {
            Log.i("FamilyMeshCall", "Ignoring stale ${event.signal.type} for ${event.signal.callId.take(8)}")
            return
        }
        when (event.signal.type) {
            CallSignalType.OFFER -> {
                // An incoming call still ringing or reconnecting is given up for the new offer:
                // REJECT if it never connected, HANGUP otherwise.
                if (_call.value.state in setOf(CallState.RINGING_IN, CallState.RECONNECTING)) {
                    _call.value.callId?.let { send(CallSignal(it, if (_call.value.state == CallState.RINGING_IN) CallSignalType.REJECT else CallSignalType.HANGUP)) }
                    resetPeerForReplacement()
                }
                if (_call.value.state !in setOf(CallState.IDLE, CallState.ENDED, CallState.FAILED)) {
                    // Busy: address the new caller and reject its offer
                    val caller = dao.activeDeviceKey(event.senderDeviceId) ?: return
                    // This replaces the current target, so the reply goes to the new caller.
                    target = ConversationEntity(event.conversationId, "", caller.userId, "Входящий звонок", System.currentTimeMillis()) to caller
                    send(CallSignal(event.signal.callId, CallSignalType.REJECT))
                    return
                }
                val device = dao.activeDeviceKey(event.senderDeviceId) ?: return fail("Unknown calling device")
                val conversation = dao.conversation(event.conversationId)
                // Title order: the device's display name, then the conversation title unless it is
                // one of the generic names, then the default.
                val callTitle = device.displayName
                    ?: conversation?.title?.takeUnless { it in setOf("Личный чат", "Родственник") }
                    ?: "Родственник"
                target = ConversationEntity(event.conversationId, "", device.userId, callTitle, System.currentTimeMillis()) to device
                _call.value = ActiveCall(event.signal.callId, callTitle, CallState.RINGING_IN, true, video = event.signal.video, peerUserId = device.userId)
                startRingtone()
                send(CallSignal(event.signal.callId, CallSignalType.RINGING, video = event.signal.video))
                showIncomingCallNotification(callTitle, event.signal.video)
                val p = createPeer(false) ?: return fail("WebRTC peer could not be created")
                val offer = SessionDescription(SessionDescription.Type.OFFER, requireNotNull(event.signal.sdp))
                // Flags are reset for each offer so acceptance state from an earlier call never
                // carries over.
                pendingOffer = offer
                remoteDescriptionReady = false
                acceptRequested = false
                p.setRemoteDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() {
                        scope.launch { applyRemoteOffer(p) }
                    }
                    override fun onSetFailure(message: String) = fail(message)
                }, offer)
            }
            CallSignalType.RINGING -> if (_call.value.state == CallState.RINGING_OUT) startRingback()
            CallSignalType.ANSWER -> {
                stopRingback()
                val answer = SessionDescription(SessionDescription.Type.ANSWER, requireNotNull(event.signal.sdp))
                peer?.setRemoteDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() { _call.value = _call.value.copy(state = CallState.CONNECTING) }
                    override fun onSetFailure(message: String) = fail(message)
                }, answer)
            }
            // The sdp field carries the candidate line here; a missing m-line index falls back to
            // 0.
            CallSignalType.ICE -> peer?.addIceCandidate(IceCandidate(event.signal.sdpMid, event.signal.sdpMLineIndex ?: 0, requireNotNull(event.signal.sdp)))
            CallSignalType.JOIN, CallSignalType.REJOIN, CallSignalType.MODERATION,
            CallSignalType.REMOVE_PARTICIPANT, CallSignalType.CHAT -> Unit
            CallSignalType.REJECT, CallSignalType.HANGUP -> close(CallState.ENDED)
            // A null field keeps the previous remote microphone or camera state.
            CallSignalType.MEDIA_STATE -> _call.value = _call.value.copy(remoteMicrophoneEnabled = event.signal.microphoneEnabled ?: _call.value.remoteMicrophoneEnabled, remoteVideoEnabled = event.signal.cameraEnabled ?: _call.value.remoteVideoEnabled)
        }
    }

    internal suspend fun ensureDirectPeer(request: DirectConnectionRequest) {
        val localDeviceId = sessions.session.first().deviceId
        // Never connect to our own device, and skip peers the hub already has an open channel for.
        if (request.deviceId == localDeviceId || directChannels.hasOpenChannel(request.deviceId)) return
        val existing = directPeers[request.deviceId]
        if (existing?.channel?.state() == DataChannel.State.OPEN) return
        // A slot that exists but is not OPEN is torn down before a new negotiation starts.
        if (existing != null) removeDirectPeer(existing, "Restarting unavailable direct channel")
        // Each attempt gets a fresh id, sent as the callId of the direct OFFER.
        val sessionId = UUID.randomUUID().toString()
        val slot = createDirectPeer(request.deviceId, request.familyId, request.groupId, sessionId, true) ?: return
        slot.connection.createOffer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(description: SessionDescription?) {
                // With no description nothing is sent, and the slot stays until the timeout
                // removes it.
                description ?: return
                slot.connection.setLocalDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() {
                        scope.launch {
                            // The direct offer is broadcast to the group, not sent through the
                            // call target.
                            broadcast(TransportEnvelope(EnvelopeType.CALL_SIGNAL, groupId = request.groupId, payloadJson = JSON.encodeToString(CallSignal(sessionId, CallSignalType.OFFER, description.description, null, null, false, direct = true)), signature = "direct-control"))
                        }
                    }
                    override fun onSetFailure(message: String) = removeDirectPeer(slot, message)
                }, description)
            }
            override fun onCreateFailure(message: String) = removeDirectPeer(slot, message)
        }, MediaConstraints())
        // Incoming processing stays expedited for the same 90 s as the negotiation timeout.
        incoming.expediteFor(90_000)
        scope.launch {
            delay(90_000)
            // The identity check keeps this timer from removing a newer slot for the same device.
            if (directPeers[request.deviceId] === slot && slot.channel?.state() != DataChannel.State.OPEN) removeDirectPeer(slot, "Direct channel negotiation timed out")
        }
    }

}
