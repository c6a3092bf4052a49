package family.mesh.voice

import family.mesh.data.ConversationEntity
import family.mesh.data.DeviceKeyEntity
import family.mesh.data.FamilyMeshDao
import family.mesh.data.SessionStore
import family.mesh.model.CallSignal
import family.mesh.model.CallSignalType
import family.mesh.model.CallState
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.webrtc.SessionDescription

@Singleton
class WebRtcCallManager @Inject constructor(
    private val dao: FamilyMeshDao,
    private val sessions: SessionStore
) {
    /**
     * SupervisorJob keeps one failed launched coroutine from cancelling the others that share this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val _call = MutableStateFlow(ActiveCall("", "", CallState.IDLE, false))
    private val conferenceTargets = mutableMapOf<String, Pair<ConversationEntity, DeviceKeyEntity>>()
    private val conferencePeers = mutableMapOf<String, ConferencePeer>()
    private val conferenceJoined = mutableSetOf<String>()
    private var ownDeviceId = ""
    private var ownUserId: String? = null
    private var conferenceInviterDeviceId: String? = null
    private var conferenceAccepted = false
    private var conferenceOwner = false
    private var conferenceRoster = emptySet<String>()
    private var rejoinRequestedCallId: String? = null

    private suspend fun receiveConferenceOffer(event: IncomingCallSignal) {
        val signal = event.signal
        val session = sessions.getSession().first().also {
            ownDeviceId = it.deviceId
            ownUserId = it.userId
        }
        val senderEntity = dao.activeDeviceKey(event.senderDeviceId)
        // Offers from this device, or from any device of the same signed-in user, are ignored so a
        // user never conferences with their own devices.
        if (event.senderDeviceId == session.deviceId || (session.userId != null && senderEntity?.userId == session.userId)) return
        ensureConferenceTarget(event)
        // Read before any state changes, because the later offer handling needs to know whether
        // this call was being rejoined.
        val rejoiningCurrentConference = rejoinRequestedCallId == signal.callId
        val activeCurrentConference = _call.value.conference && _call.value.callId == signal.callId
        when {
            // A repeated offer for the call already ringing or running skips the reset, so accept
            // state and roster survive, and only the offer itself is applied.
            activeCurrentConference && !conferenceAccepted && _call.value.state == CallState.RINGING_IN && signal.conferenceInvite -> { /* звонок уже показан */ }
            activeCurrentConference -> { /* конференция уже идёт */ }
            else -> {
            conferenceOwner = false
            conferenceAccepted = false
            conferenceInviterDeviceId = signal.ownerDeviceId ?: event.senderDeviceId
            // The sender and this device are always in the roster even if the list omits them,
            // e.g. participants {A,B}, sender C, self D gives {A,B,C,D}.
            conferenceRoster = (signal.participantDeviceIds + event.senderDeviceId + session.deviceId).toSet()
            // Из участников пока подключён только пригласивший.
            conferenceJoined.clear(); conferenceJoined += event.senderDeviceId
            for (added in conferenceRoster) {
                if (added == session.deviceId || added in conferenceTargets) continue
                dao.activeDeviceKey(added)?.takeIf { session.userId == null || it.userId != session.userId }?.let { conferenceTargets[added] = conferenceConversation(it) to it }
            }
            // Targets added by earlier calls are filtered again, so no own-user device stays a
            // participant.
            conferenceTargets.entries.removeAll { it.value.second.deviceId == session.deviceId || (session.userId != null && it.value.second.userId == session.userId) }
            val name = conferenceTargets[event.senderDeviceId]?.second?.displayName ?: "Родственник"
            _call.value = ActiveCall(callId = signal.callId, peerName = "Семейная конференция", state = CallState.RINGING_IN, video = true, incoming = true, conference = true, participants = conferenceTargets.values.map { it.second.run { RemoteCallParticipant(deviceId, userId, displayName ?: "Родственник") } }, localVideoEnabled = false, ownDeviceId = session.deviceId, ownUserId = session.userId)
            startRingtone()
            // A failed RINGING reply does not end the call.
            sendConferenceTo(event.senderDeviceId, CallSignal(signal.callId, CallSignalType.RINGING, conferenceInvite = true, supportsParticipantVideo = true, video = false), failCallOnError = false)
            showIncomingCallNotification("$name приглашает в семейную конференцию", video = true, conference = true)
            }
        }
        val target = conferenceTargets[event.senderDeviceId] ?: return
        val ice = loadIceServers(); val peer = conferencePeers[event.senderDeviceId] ?: createConferencePeer(target.second, target.first, ice) ?: return
        val sdp = signal.sdp ?: return
        val offer = SessionDescription(SessionDescription.Type.OFFER, sdp)
        // The peer is marked not ready until the new remote description is set.
        peer.pendingOffer = offer; peer.remoteDescriptionReady = false
        peer.connection.setRemoteDescription(object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                scope.launch { finishConferenceOffer(peer, signal, event, rejoiningCurrentConference) }
            }
            override fun onSetFailure(error: String) = markConferencePeerFailed(event.senderDeviceId, error)
        }, offer)
    }

}
