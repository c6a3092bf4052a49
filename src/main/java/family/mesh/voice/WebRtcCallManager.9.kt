package family.mesh.voice

import android.util.Log
import family.mesh.data.MessageRepository
import family.mesh.network.IncomingEnvelopeProcessor
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

@Singleton
class WebRtcCallManager @Inject constructor(
    private val messages: MessageRepository,
    private val incoming: IncomingEnvelopeProcessor,
    private val factory: PeerConnectionFactory
) {
    /**
     * SupervisorJob keeps one failing launch from cancelling the other coroutines in this scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Holds at most one peer per device; a new session for the same device replaces the entry.
     */
    internal val directPeers = linkedMapOf<String, DirectPeer>()
    private val orphanDirectIce = linkedMapOf<Pair<String, String>, MutableList<IceCandidate>>()
    val directChannels = RtcDirectChannelHub()

    suspend fun onDirectSignal(event: IncomingDirectSignal) {
        val signal = event.signal
        // Signals for any other protocol are ignored before anything else runs.
        if (signal.protocol != "familymesh-direct-v1") return
        incoming.expediteFor(90_000)
        when (signal.type) {
            DirectSignalType.OFFER -> {
                val existing = directPeers[event.senderDeviceId]
                if (existing != null && existing.sessionId != signal.sessionId) {
                    // Glare: the session with the lower id is kept.
                    if (existing.sessionId < signal.sessionId) return
                    removeDirectPeer(existing, "Replaced by deterministic glare winner")
                } else if (existing?.sessionId == signal.sessionId) {
                    // A repeated offer for the current session is dropped, so it never opens a
                    // second connection.
                    return
                }
                val peer = createDirectPeer(event.senderDeviceId, event.familyId, event.groupId, signal.sessionId, false) ?: return
                val description = SessionDescription(SessionDescription.Type.OFFER, signal.sdp ?: return)
                setDirectRemoteDescription(peer, description) {
                    peer.connection.createAnswer(DirectOfferObserver(peer, this), MediaConstraints())
                }
            }

            DirectSignalType.ANSWER -> {
                val peer = directPeers[event.senderDeviceId]?.takeIf { it.sessionId == signal.sessionId } ?: return
                setDirectRemoteDescription(
                    peer,
                    SessionDescription(SessionDescription.Type.ANSWER, signal.sdp ?: return)
                )
            }

            DirectSignalType.ICE -> {
                // A non-empty candidates list wins; otherwise a lone candidate in the sdp field is
                // used, with sdpMLineIndex defaulting to 0. With neither present, the list is
                // empty.
                val candidates = signal.candidates.ifEmpty {
                    listOfNotNull(signal.sdp?.let { DirectIceCandidate(it, signal.sdpMid, signal.sdpMLineIndex ?: 0) })
                }.map { candidate -> IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp) }
                val peer = directPeers[event.senderDeviceId]?.takeIf { it.sessionId == signal.sessionId }
                if (peer == null) {
                    // Candidates can arrive before the offer; keep them until the peer exists.
                    // Only the most recent session announced by a device is held.
                    orphanDirectIce.keys.removeAll { key ->
                        key.first == event.senderDeviceId && key.second != signal.sessionId
                    }
                    orphanDirectIce
                        .getOrPut(event.senderDeviceId to signal.sessionId) { mutableListOf() }
                        .addAll(candidates)
                    return
                }
                // Candidates are queued until the remote description is applied, because WebRTC
                // rejects them before that.
                if (peer.remoteDescriptionReady) candidates.forEach(peer.connection::addIceCandidate)
                else peer.pendingIce.addAll(candidates)
            }

            DirectSignalType.CLOSE -> {
                directPeers[event.senderDeviceId]?.takeIf { it.sessionId == signal.sessionId }
                    ?.let { removeDirectPeer(it, "Remote direct channel closed") }
            }
        }
    }

    private suspend fun createDirectPeer(
        deviceId: String,
        familyId: String,
        groupId: String,
        sessionId: String,
        initiator: Boolean
    ): DirectPeer? {
        val servers = loadIceServers()
        val connection = factory.createPeerConnection(
            PeerConnection.RTCConfiguration(servers),
            DirectPeerObserver(deviceId, this, sessionId)
        ) ?: return null
        val peer = DirectPeer(deviceId, familyId, groupId, sessionId, connection)
        directPeers[deviceId] = peer
        // Candidates that arrived before the offer for this session move into pendingIce and are
        // flushed once the remote description is set.
        orphanDirectIce.remove(deviceId to sessionId)?.let(peer.pendingIce::addAll)
        if (initiator) {
            // Only the initiator opens the ordered data channel; the answering side receives it
            // through onDataChannel.
            connection.createDataChannel("familymesh-direct-v1", DataChannel.Init().apply { ordered = true })?.let { channel ->
                peer.channel = channel
                directChannels.register(deviceId, channel)
            }
        }
        return peer
    }

    fun registerDirectChannel(deviceId: String, sessionId: String, channel: DataChannel) {
        scope.launch {
            // The session check drops channels from a connection that has since been replaced.
            directPeers[deviceId]?.takeIf { it.sessionId == sessionId }?.let { peer ->
                peer.channel = channel
                directChannels.register(deviceId, channel)
            }
        }
    }

    private fun setDirectRemoteDescription(
        slot: DirectPeer,
        description: SessionDescription,
        onSuccess: () -> Unit = {}
    ) {
        slot.connection.setRemoteDescription(DirectRemoteDescriptionObserver(slot, onSuccess, this), description)
    }

    fun sendDirectControl(slot: DirectPeer, signal: DirectSignal) {
        scope.launch {
            messages.sendDirectSignal(slot.familyId, slot.groupId, slot.deviceId, signal)
                .onFailure { throwable ->
                    Log.w(
                        "FamilyMeshDirect",
                        "peer=${slot.deviceId.take(8)} signal=${signal.type} failed",
                        throwable
                    )
                }
        }
    }

    fun removeDirectPeer(slot: DirectPeer, reason: String) {
        // The two-argument remove only succeeds while this exact peer is still mapped, so cleanup
        // for a replaced session never tears down its successor, and a second call returns before
        // close and dispose run again.
        if (!directPeers.remove(slot.deviceId, slot)) return
        Log.i("FamilyMeshDirect", "peer=${slot.deviceId.take(8)} closed: $reason")
        // The flush job is cancelled before the connection is closed and disposed, so it cannot
        // add candidates to a disposed connection.
        slot.iceFlushJob?.cancel()
        slot.channel?.let(directChannels::unregister)
        slot.connection.close()
        slot.connection.dispose()
        // Candidates still held for this session are discarded with the peer.
        orphanDirectIce.remove(slot.deviceId to slot.sessionId)
    }

}

private class DirectPeerObserver(
    private val deviceId: String,
    private val manager: WebRtcCallManager,
    private val sessionId: String
) : PeerConnection.Observer {
    override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
    override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit
    override fun onAddStream(stream: MediaStream?) = Unit
    override fun onRemoveStream(stream: MediaStream?) = Unit
    override fun onRenegotiationNeeded() = Unit
    override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) = Unit

    override fun onIceCandidate(candidate: IceCandidate) {
        manager.scope.launch {
            // Candidates from a replaced connection are not sent, because the stored peer no
            // longer has this session id.
            manager.directPeers[deviceId]?.takeIf { it.sessionId == sessionId }?.let { peer ->
                manager.sendDirectControl(
                    peer,
                    DirectSignal(
                        type = DirectSignalType.ICE,
                        sessionId = peer.sessionId,
                        candidates = listOf(
                            DirectIceCandidate(
                                sdp = candidate.sdp,
                                sdpMid = candidate.sdpMid,
                                sdpMLineIndex = candidate.sdpMLineIndex
                            )
                        )
                    )
                )
            }
        }
    }

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
        manager.scope.launch {
            val peer = manager.directPeers[deviceId]?.takeIf { it.sessionId == sessionId } ?: return@launch
            when (state) {
                // Only FAILED and CLOSED remove the peer; every other state, DISCONNECTED
                // included, leaves it in place.
                PeerConnection.IceConnectionState.FAILED -> manager.removeDirectPeer(peer, "ICE failed")
                PeerConnection.IceConnectionState.CLOSED -> manager.removeDirectPeer(peer, "ICE closed")
                else -> Unit
            }
        }
    }

    override fun onDataChannel(channel: DataChannel) {
        manager.registerDirectChannel(deviceId, sessionId, channel)
    }
}

private class DirectOfferObserver(
    private val peer: DirectPeer,
    private val manager: WebRtcCallManager
) : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription) {
        peer.connection.setLocalDescription(DirectSetLocalObserver(peer, description, manager), description)
    }

    override fun onCreateFailure(error: String) = manager.removeDirectPeer(peer, error)
    override fun onSetSuccess() = Unit
    override fun onSetFailure(error: String) = Unit
}

private class DirectSetLocalObserver(
    private val peer: DirectPeer,
    private val description: SessionDescription,
    private val manager: WebRtcCallManager
) : SdpObserver {
    override fun onSetSuccess() {
        manager.scope.launch {
            manager.sendDirectControl(
                peer,
                DirectSignal(
                    type = DirectSignalType.ANSWER,
                    sessionId = peer.sessionId,
                    sdp = description.description
                )
            )
        }
    }
    override fun onCreateSuccess(sessionDescription: SessionDescription?) = Unit
    override fun onCreateFailure(error: String) = manager.removeDirectPeer(peer, error)
    override fun onSetFailure(error: String) = Unit
}

private class DirectRemoteDescriptionObserver(
    private val peer: DirectPeer,
    private val onSuccess: () -> Unit,
    private val manager: WebRtcCallManager
) : SdpObserver {
    override fun onSetSuccess() {
        // The flag is set before onSuccess, so candidates arriving from now on go straight to the
        // connection instead of pendingIce.
        peer.remoteDescriptionReady = true
        onSuccess()
        // An earlier flush is cancelled, so only one drain of pendingIce is pending at a time.
        peer.iceFlushJob?.cancel()
        peer.iceFlushJob = manager.scope.launch {
            delay(100)
            // The drain only sees candidates queued before the flag was set; later ones were added
            // directly.
            peer.pendingIce.drainTo().forEach(peer.connection::addIceCandidate)
        }
    }

    override fun onCreateSuccess(sessionDescription: SessionDescription?) = Unit
    override fun onCreateFailure(error: String) = manager.removeDirectPeer(peer, error)
    override fun onSetFailure(error: String) = manager.removeDirectPeer(peer, error)
}

private fun MutableList<IceCandidate>.drainTo(): List<IceCandidate> =
    toList().also { clear() }
