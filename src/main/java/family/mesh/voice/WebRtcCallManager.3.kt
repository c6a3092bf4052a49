package family.mesh.voice

import android.util.Log
import family.mesh.data.ConversationEntity
import family.mesh.data.DeviceKeyEntity
import family.mesh.data.SessionStore
import family.mesh.model.CallSignal
import family.mesh.model.CallSignalType
import family.mesh.model.CallState
import family.mesh.network.IncomingEnvelopeProcessor
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

@Singleton
class WebRtcCallManager @Inject constructor(
    internal val scope: CoroutineScope,
    private val sessions: SessionStore,
    private val incoming: IncomingEnvelopeProcessor
) {
    internal val _call = MutableStateFlow(ActiveCall())
    private var peer: PeerConnection? = null
    private var pendingOffer: SessionDescription? = null
    internal var remoteDescriptionReady = false
    private val conferencePeers = LinkedHashMap<String, ConferencePeer>()
    internal val conferenceTargets = LinkedHashMap<String, Pair<ConversationEntity, DeviceKeyEntity>>()
    internal var conferenceAccepted = false
    internal var conferenceOwner = false
    private var conferenceInviterDeviceId: String? = null
    internal var conferenceRoster = setOf<String>()
    internal val conferenceJoined = LinkedHashSet<String>()
    private var savedConference: SavedConference? = null
    private var rejoinRequestedCallId: String? = null
    internal var ownDeviceId: String? = null
    internal var ownUserId: String? = null
    internal var acceptRequested = false

    fun startConference(targets: List<Pair<ConversationEntity, DeviceKeyEntity>>) {
        if (_call.value.state !in setOf(CallState.IDLE, CallState.ENDED, CallState.FAILED)) return
        // Keeps the first entry per deviceId, then drops revoked or never-trusted devices.
        val unique = targets.distinctBy { it.second.deviceId }.filter { (_, device) ->
            device.revokedAt == null && device.trustedAt != null
        }
        if (unique.isEmpty()) return
        scope.launch {
            incoming.expediteFor()
            val session = sessions.session.first()
            ownDeviceId = session.deviceId
            ownUserId = session.userId
            // Own device is always excluded, and while the session has a userId so are all devices
            // of that same user. This runs after the suspend read because the session is only
            // known here.
            val eligible = unique.filter { (_, device) ->
                device.deviceId != session.deviceId &&
                    (session.userId == null || device.userId != session.userId)
            }
            if (eligible.isEmpty()) return@launch
            val callId = java.util.UUID.randomUUID().toString()
            conferenceOwner = true
            // Starting a new conference discards any saved conference that could have been
            // rejoined.
            clearRejoinableConference()
            conferenceAccepted = true
            conferenceInviterDeviceId = session.deviceId
            conferenceTargets.clear()
            eligible.forEach { conferenceTargets[it.second.deviceId] = it }
            // The roster includes this device, e.g. two eligible targets give a roster of three.
            conferenceRoster = (eligible.map { it.second.deviceId } + session.deviceId).toSet()
            conferenceJoined.clear()
            conferenceJoined += session.deviceId
            _call.value = ActiveCall(
                callId, "Семейная конференция", CallState.RINGING_OUT,
                conference = true,
                conferenceParticipants = eligible.map { (_, device) ->
                    RemoteCallParticipant(
                        device.deviceId, device.userId,
                        device.displayName ?: "Родственник"
                    )
                }.toList(),
                cameraEnabled = true,
                localMicrophoneEnabled = true,
                ownDeviceId = ownDeviceId,
                ownUserId = ownUserId
            )
            routeVideoToSpeaker()
            prepareLocalAudio()
            prepareLocalVideo()
            startActiveSpeakerDetection()
            val iceServers = loadIceServers()
            // A device whose peer cannot be created is skipped. The conference fails only when no
            // peer was created at all.
            eligible.forEach { (conversation, device) ->
                val slot = createConferencePeer(device, conversation, iceServers) ?: return@forEach
                createConferenceOffer(slot, invitation = true)
            }
            if (conferencePeers.isEmpty()) fail("Не удалось создать конференцию")
        }
    }

    fun addConferenceParticipants(targets: List<Pair<ConversationEntity, DeviceKeyEntity>>) {
        // Participants can only be added to a conference this device has accepted and that is
        // still ringing or live.
        if (!_call.value.conference || !conferenceAccepted || _call.value.state !in setOf(CallState.RINGING_OUT, CallState.CONNECTING, CallState.CONNECTED, CallState.RECONNECTING)) return
        scope.launch {
            incoming.expediteFor()
            val owner = sessions.session.first()
            val eligible = targets.distinctBy { it.second.deviceId }.filter { (_, device) ->
                device.deviceId != owner.deviceId && device.revokedAt == null && device.trustedAt != null &&
                    (owner.userId == null || device.userId != owner.userId) &&
                    device.deviceId !in conferencePeers
            }
            if (eligible.isEmpty()) return@launch
            eligible.forEach { (conversation, device) -> conferenceTargets[device.deviceId] = conversation to device }
            conferenceRoster = conferenceRoster + eligible.map { it.second.deviceId }
            _call.update { call ->
                val known = call.conferenceParticipants.associateBy { it.deviceId }.toMutableMap()
                eligible.forEach { (_, device) -> known.putIfAbsent(device.deviceId, RemoteCallParticipant(device.deviceId, device.userId, device.displayName ?: "Родственник")) }
                call.copy(conferenceParticipants = known.values.toList())
            }
            val server = loadIceServers()
            eligible.forEach { (conversation, device) ->
                val slot = createConferencePeer(device, conversation, server) ?: return@forEach
                createConferenceOffer(slot, invitation = true)
            }
        }
    }

    fun rejoinConference() {
        val saved = savedConference ?: return
        // Expiry is checked before the call state, so an expired saved conference is discarded
        // even when a call is in progress.
        if (saved.expiresAt <= System.currentTimeMillis()) {
            clearRejoinableConference()
            return
        }
        if (_call.value.state !in setOf(CallState.IDLE, CallState.ENDED, CallState.FAILED)) return
        scope.launch {
            incoming.expediteFor()
            val owner = sessions.session.first()
            ownDeviceId = owner.deviceId
            ownUserId = owner.userId
            conferenceOwner = false
            conferenceAccepted = true
            conferenceInviterDeviceId = saved.inviterDeviceId
            conferenceTargets.clear()
            // Own device and same-user devices are removed from the saved targets, as in
            // startConference.
            conferenceTargets.putAll(saved.targets.filterValues { (_, device) ->
                device.deviceId != owner.deviceId &&
                    (owner.userId == null || device.userId != owner.userId)
            })
            conferenceRoster = saved.roster + owner.deviceId
            conferenceJoined.clear()
            conferenceJoined += owner.deviceId
            // Marks which rejoin is pending, so the timeout below acts only on this request.
            rejoinRequestedCallId = saved.callId
            _call.value = ActiveCall(
                saved.callId, "Семейная конференция", CallState.CONNECTING, conference = true,
                conferenceParticipants = conferenceTargets.values.map { (_, device) ->
                    RemoteCallParticipant(device.deviceId, device.userId, device.displayName ?: "Родственник")
                }.toList(),
                cameraEnabled = true, localMicrophoneEnabled = false,
                ownDeviceId = ownDeviceId, ownUserId = ownUserId
            )
            routeVideoToSpeaker()
            prepareLocalAudio()
            prepareLocalVideo()
            startActiveSpeakerDetection()
            // A send error does not fail the call. The timeout below decides the outcome instead.
            sendConferenceTo(saved.inviterDeviceId, CallSignal(
                callId = saved.callId,
                type = CallSignalType.REJOIN,
                conference = true,
                roleAware = true,
                conferenceRoster = conferenceRoster.toList()
            ), failCallOnError = false)
            // Give up if no conference peer has answered the rejoin request in time.
            delay(15_000)
            // Closes only if this same rejoin request is still pending and no conference peer
            // exists after the 15-second wait. A cleared or newer request leaves the call alone.
            if (rejoinRequestedCallId == saved.callId && conferencePeers.isEmpty()) {
                clearRejoinableConference()
                close(CallState.FAILED, "Конференция уже завершена или организатор недоступен")
            }
        }
    }

    fun accept() {
        if (_call.value.conference) {
            acceptConference()
            return
        }
        // One-to-one accept is a no-op without both a pending offer and a peer.
        if (pendingOffer == null) return
        val connection = peer ?: return
        incoming.expediteFor()
        _call.value = _call.value.copy(state = CallState.CONNECTING)
        stopRingtone()
        cancelIncomingCallNotification()
        // Without an applied remote description no answer is made here. The request is only
        // recorded in acceptRequested, while the call already shows CONNECTING and ringing has
        // stopped.
        if (!remoteDescriptionReady) {
            acceptRequested = true
            Log.i("FamilyMeshCall", "Answer requested before remote description was ready")
            return
        }
        completeAccept(connection)
    }

}
