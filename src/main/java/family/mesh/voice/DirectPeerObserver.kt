/*
 * Watches one direct peer connection, identified by device id and the session it was created for.
 * Callbacks that touch manager state run in manager.scope. Each of them first checks that
 * directPeers still holds a slot with this sessionId, so events from a replaced connection to the
 * same device are ignored. Local ICE candidates collect on the slot and are sent together as one
 * ICE DirectSignal. FAILED or CLOSED ICE removes the slot, and incoming data channels go to
 * registerDirectChannel.
 */
package family.mesh.voice

import android.util.Log

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver

internal class DirectPeerObserver(
    private val deviceId: String,
    private val manager: WebRtcCallManager,
    private val sessionId: String,
) : PeerConnection.Observer {
    override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
    override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
    override fun onAddStream(stream: MediaStream) = Unit
    override fun onRemoveStream(stream: MediaStream) = Unit
    override fun onRenegotiationNeeded() = Unit
    override fun onTrack(transceiver: RtpTransceiver) = Unit
    override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) = Unit

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
        Log.i("FamilyMeshDirect", "peer=${deviceId.take(8)} ICE=$state")
        // Only FAILED and CLOSED tear the peer down. DISCONNECTED is left alone so that it can
        // recover.
        if (state in setOf(PeerConnection.IceConnectionState.FAILED, PeerConnection.IceConnectionState.CLOSED)) {
            manager.scope.launch {
                // The session check keeps a late CLOSED from an old connection from removing a
                // newer slot for the same device.
                manager.directPeers[deviceId]?.takeIf { it.sessionId == sessionId }
                    ?.let { manager.removeDirectPeer(it, "ICE $state") }
            }
        }
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        manager.scope.launch {
            val slot = manager.directPeers[deviceId]?.takeIf { it.sessionId == sessionId } ?: return@launch
            slot.pendingLocalIce += DirectIceCandidate(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex)
            // Кандидаты копятся и уходят одной пачкой через 300 мс.
            if (slot.iceFlushJob == null) {
                slot.iceFlushJob = manager.scope.launch {
                    delay(300)
                    // The batch is copied, cleared and the job reset before sending, so a
                    // candidate that arrives during the send starts a fresh batch.
                    val batch = slot.pendingLocalIce.toList()
                    slot.pendingLocalIce.clear()
                    slot.iceFlushJob = null
                    // The identity check drops the batch if the slot was removed or replaced
                    // during the delay.
                    if (batch.isNotEmpty() && manager.directPeers[deviceId] === slot) {
                        manager.sendDirectControl(
                            slot,
                            DirectSignal(
                                sessionId = sessionId,
                                type = DirectSignalType.ICE,
                                candidates = batch,
                            ),
                        )
                    }
                }
            }
        }
    }

    override fun onDataChannel(channel: DataChannel) {
        // The sessionId is passed on so the manager can match the channel to the current slot.
        manager.registerDirectChannel(deviceId, sessionId, channel)
    }
}
