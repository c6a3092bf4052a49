/*
 * Feeds the WebRTC events of one conference participant into the shared WebRtcCallManager. ICE
 * connection changes update that participant's entry, the conferenceJoined set and the overall
 * call state. Each local ICE candidate goes to that participant along with the current roster.
 * Remote video tracks and incoming data channels are handed to the manager. The observer keeps no
 * state of its own apart from the device id, so everything it changes lives on the manager.
 */
package family.mesh.voice

import android.util.Log

import family.mesh.model.CallSignal
import family.mesh.model.CallSignalType
import family.mesh.model.CallState

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.VideoTrack

internal class ConferencePeerObserver(
    private val deviceId: String,
    private val manager: WebRtcCallManager,
) : PeerConnection.Observer {
    override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
    override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
        Log.i("FamilyMeshConference", "peer=${deviceId.take(8)} ICE=$state")
        // Пока входящая конференция не принята, ICE-события игнорируются.
        if (manager.conferenceAccepted || manager._call.value.state != CallState.RINGING_IN) {
            when (state) {
                PeerConnection.IceConnectionState.CONNECTED,
                PeerConnection.IceConnectionState.COMPLETED -> {
                    // This branch runs for both CONNECTED and COMPLETED, so it can run more than
                    // once for the same peer.
                    manager.conferenceJoined += deviceId
                    manager.updateConferenceParticipant(deviceId, connected = true)
                    // One connected peer is enough to move the whole call to CONNECTED, including
                    // out of RECONNECTING.
                    manager._call.value = manager._call.value.copy(state = CallState.CONNECTED)
                    // Владелец выключает микрофон участника, если в комнате он по умолчанию выключен.
                    if (manager.conferenceOwner && !manager.conferenceDefaultMicrophoneEnabled) {
                        manager.sendModerationCommand(deviceId, enabled = false)
                    }
                }

                PeerConnection.IceConnectionState.DISCONNECTED -> {
                    manager.updateConferenceParticipant(deviceId, connected = false)
                    // This is read after the participant has been marked disconnected. For
                    // example, if two of three peers are connected and one drops, one is still
                    // connected and the state stays as it is. The call only goes to RECONNECTING
                    // when the last connected peer drops.
                    val hasConnectedPeer = manager._call.value.participants.any { it.connected }
                    if (!hasConnectedPeer) manager._call.value = manager._call.value.copy(state = CallState.RECONNECTING)
                }

                // Failure handling for this peer is left to the manager, which gets a user-facing
                // message.
                PeerConnection.IceConnectionState.FAILED ->
                    manager.markConferencePeerFailed(deviceId, "Соединение потеряно")

                else -> Unit
            }
        }
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        // Without a current callId, the candidate is dropped and never queued. Candidates are sent
        // one at a time, with no batching.
        val callId = manager._call.value.callId ?: return
        manager.sendConferenceTo(
            deviceId,
            CallSignal(
                callId,
                CallSignalType.ICE,
                candidate.sdp,
                candidate.sdpMid,
                candidate.sdpMLineIndex,
                true,
                true,
                false,
                manager.conferenceRoster.toList(),
            ),
            false,
        )
    }

    override fun onAddStream(stream: MediaStream) {
        // Only the first video track of the stream is published, and streams with only audio are
        // ignored.
        stream.videoTracks.firstOrNull()?.let {
            manager.publishConferenceRemoteVideo(deviceId, it)
        }
    }

    override fun onRemoveStream(stream: MediaStream) = Unit

    override fun onDataChannel(channel: DataChannel) {
        // The channel is registered by device id alone, with no session check.
        manager.directChannels.register(deviceId, channel)
    }

    override fun onRenegotiationNeeded() = Unit

    override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
        // onAddStream, onAddTrack and onTrack can all report the same remote video, so
        // publishConferenceRemoteVideo may be called more than once for one track.
        val video = receiver.track() as? VideoTrack ?: return
        manager.publishConferenceRemoteVideo(deviceId, video)
    }

    override fun onTrack(transceiver: RtpTransceiver) {
        val track = transceiver.receiver.track() as? VideoTrack ?: return
        manager.publishConferenceRemoteVideo(deviceId, track)
    }
}
