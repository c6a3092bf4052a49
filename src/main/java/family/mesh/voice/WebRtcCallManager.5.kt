package family.mesh.voice

import android.util.Log
import family.mesh.data.ConversationEntity
import family.mesh.data.DeviceKeyEntity
import family.mesh.data.FamilyMeshDao
import family.mesh.model.CallSignal
import family.mesh.model.CallSignalType
import family.mesh.model.CallState
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

@Singleton
class WebRtcCallManager
@Inject constructor(
    private val dao: FamilyMeshDao
) {
    private var conferenceAccepted: Boolean = false
    private var ownDeviceId: String? = null
    private var peer: PeerConnection? = null
    private var rejoinRequestedCallId: String? = null
    private val _call = MutableStateFlow(ActiveCall())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val conferencePeers = mutableMapOf<String, ConferencePeer>()
    private val conferenceTargets = LinkedHashMap<String, Pair<ConversationEntity, DeviceKeyEntity>>()
    private val conferenceJoined = LinkedHashSet<String>()
    private val pendingConferenceIce = LinkedHashMap<Pair<String, String>, MutableList<IceCandidate>>()
    private var conferenceRoster: Set<String> = emptySet()

    private suspend fun onConferenceSignal(event: IncomingCallSignal) {
        val signal = event.signal
        val current = _call.value
        // Busy with another conference: reject the new one
        if (current.state !in setOf(CallState.IDLE, CallState.ENDED, CallState.FAILED) &&
            current.conference && current.callId != signal.callId
        ) {
            ensureConferenceTarget(event)
            sendConferenceTo(event.senderDeviceId, CallSignal(
                callId = signal.callId,
                type = CallSignalType.REJECT,
                conference = true,
                group = true
            ), failCallOnError = false)
            return
        }
        // Busy with a one-to-one call: reject the conference
        if (current.state !in setOf(CallState.IDLE, CallState.ENDED, CallState.FAILED) &&
            !current.conference
        ) {
            ensureConferenceTarget(event)
            sendConferenceTo(event.senderDeviceId, CallSignal(
                callId = signal.callId,
                type = CallSignalType.REJECT,
                conference = true,
                group = true
            ), failCallOnError = false)
            return
        }
        if (signal.type != CallSignalType.OFFER &&
            (!_call.value.conference || _call.value.callId != signal.callId)
        ) {
            Log.i("FamilyMeshConference", "Ignoring stale ${signal.type} for ${signal.callId.take(8)}")
            return
        }
        when (signal.type) {
            CallSignalType.OFFER -> receiveConferenceOffer(event)
            CallSignalType.RINGING -> if (_call.value.state == CallState.RINGING_OUT) startRingback()
            CallSignalType.ANSWER -> {
                stopRingback()
                val peer = conferencePeers[event.senderDeviceId] ?: return
                val sdp = signal.sdp ?: return
                peer.connection.setRemoteDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() = scope.launch {
                        peer.remoteDescriptionReady = true
                        pendingConferenceIce.remove(signal.callId to event.senderDeviceId)?.forEach {
                            peer.connection.addIceCandidate(it)
                        }
                    }.let {}
                    override fun onSetFailure(error: String) = markConferencePeerFailed(event.senderDeviceId, error)
                }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
            }
            CallSignalType.ICE -> {
                val candidate = signal.sdp?.let {
                    IceCandidate(signal.sdpMid, signal.sdpMLineIndex ?: 0, it)
                } ?: return
                val peer = conferencePeers[event.senderDeviceId]
                // Queue candidates until the remote description is in place
                if (peer == null || !peer.remoteDescriptionReady || !peer.connection.addIceCandidate(candidate)) {
                    pendingConferenceIce.getOrPut(signal.callId to event.senderDeviceId) { mutableListOf() }.add(candidate)
                }
            }
            CallSignalType.JOIN -> {
                ensureConferenceTarget(event)
                val newPeers = conferenceJoined.add(event.senderDeviceId)
                signal.participantDeviceIds.forEach { deviceId ->
                    conferenceRoster = conferenceRoster + deviceId
                    if (!conferenceTargets.containsKey(deviceId) && deviceId != ownDeviceId) {
                        dao.activeDeviceKey(deviceId)?.let {
                            conferenceTargets[deviceId] = conferenceConversation(it) to it
                        }
                    }
                }
                conferenceJoined += signal.participantDeviceIds
                if (conferenceAccepted) {
                    if (newPeers && !signal.joinAck) {
                        broadcastConferenceJoin(joinAck = true, onlyDeviceId = event.senderDeviceId)
                    }
                    connectJoinedConferencePeers()
                }
            }
            CallSignalType.REJOIN -> handleConferenceRejoin(event)
            CallSignalType.HANGUP -> removeConferencePeer(event.senderDeviceId)
            CallSignalType.REJECT -> {
                if (rejoinRequestedCallId == signal.callId) {
                    clearRejoinableConference()
                    close(CallState.ENDED)
                } else {
                    removeConferencePeer(event.senderDeviceId)
                }
            }
            CallSignalType.MEDIA_STATE -> handleConferenceMediaState(event)
            CallSignalType.MODERATION -> handleConferenceModeration(event)
            CallSignalType.REMOVE_PARTICIPANT -> handleConferenceParticipantRemoval(event)
            CallSignalType.CHAT -> handleConferenceChat(event)
        }
    }
}
