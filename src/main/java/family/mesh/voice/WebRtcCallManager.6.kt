package family.mesh.voice

import family.mesh.data.ConversationEntity
import family.mesh.data.DeviceKeyEntity
import family.mesh.model.CallSignal
import family.mesh.model.CallSignalType
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.webrtc.PeerConnection

@Singleton
class WebRtcCallManager {
    internal val _call = MutableStateFlow(ActiveCall())
    private val call: StateFlow<ActiveCall> = _call.asStateFlow()
    private var peer: PeerConnection? = null
    private val conferencePeers = linkedMapOf<String, ConferencePeer>()
    internal val conferenceTargets = linkedMapOf<String, Pair<ConversationEntity, DeviceKeyEntity>>()
    internal val conferenceJoined = linkedSetOf<String>()
    internal var conferenceRoster: Set<String> = emptySet()
    internal var conferenceAccepted = false

    private suspend fun handleConferenceRejoin(event: IncomingCallSignal) {
        val active = _call.value
        // A rejoin only counts for the conference call that is accepted here; otherwise decline it.
        if (!active.conference || active.callId != event.signal.callId || !conferenceAccepted) {
            ensureConferenceTarget(event)
            // A failed send must not end the local call, which may be a different call or none.
            sendConferenceTo(event.senderDeviceId, CallSignal(callId = event.signal.callId, type = CallSignalType.REJECT, busy = true, conference = true), failCallOnError = false)
            return
        }
        ensureConferenceTarget(event)
        // If no target could be registered for the sender, the rejoin is dropped without any
        // reply.
        val target = conferenceTargets[event.senderDeviceId] ?: return
        // The device is added to the roster and joined set before a peer exists, so it stays
        // listed even if peer creation below fails.
        conferenceRoster = conferenceRoster + event.senderDeviceId
        conferenceJoined += event.senderDeviceId
        // Drop the stale connection to this device before building a fresh one.
        conferencePeers.remove(event.senderDeviceId)?.let { old -> old.connection?.close(); old.connection?.dispose() }
        val fresh = createConferencePeer(target.second, target.first, loadIceServers()) ?: return
        // This offer is not an invitation; it reconnects a participant already in the call.
        createConferenceOffer(fresh, invitation = false)
        broadcastConferenceJoin(true)
    }

}
