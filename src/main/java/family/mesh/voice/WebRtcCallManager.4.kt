package family.mesh.voice

import android.util.Log
import family.mesh.data.ConversationEntity
import family.mesh.data.DeviceKeyEntity
import family.mesh.model.CallSignal
import family.mesh.model.CallSignalType
import family.mesh.model.CallState
import family.mesh.network.IncomingEnvelopeProcessor
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.webrtc.AudioTrack
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack
import org.webrtc.audio.AudioDeviceModule

@Singleton
class WebRtcCallManager @Inject constructor(
    private val incoming: IncomingEnvelopeProcessor,
    internal val scope: CoroutineScope,
    private val audioModule: AudioDeviceModule
) {
    internal val _call = MutableStateFlow(ActiveCall())
    private val _rejoinableConference = MutableStateFlow<RejoinableConference?>(null)

    private var peer: PeerConnection? = null
    private var audioTrack: AudioTrack? = null
    private var localVideoTrack: VideoTrack? = null
    private var pendingOffer: SessionDescription? = null
    internal var acceptRequested = false
    /**
     * Insertion order is kept, so conference signals go out in the order targets were added.
     */
    internal val conferenceTargets = linkedMapOf<String, Pair<ConversationEntity, DeviceKeyEntity>>()
    internal var conferenceAccepted = false
    internal var ownDeviceId: String? = null
    internal var conferenceOwner = false
    private var conferenceInviterDeviceId: String? = null
    private val conferencePeers = linkedMapOf<String, ConferencePeer>()
    internal val conferenceJoined = linkedSetOf<String>()
    internal var conferenceDefaultMicrophoneEnabled = true
    internal var conferenceRoster: Set<String> = linkedSetOf()
    private var savedConference: SavedConference? = null


    internal fun completeAccept(connection: PeerConnection) {
        // Without a stored offer there is nothing to answer.
        pendingOffer ?: return

        acceptRequested = false

        if (_call.value.video) {
            routeVideoToSpeaker()
        }

        // The camera is prepared only once, so accepting again does not create a second local
        // video track.
        if (_call.value.video && localVideoTrack == null) {
            prepareLocalVideo()
            localVideoTrack?.let { videoTrack ->
                // Reuse the offered video transceiver when there is one; otherwise add the track.
                val videoTransceiver = connection.transceivers.firstOrNull { transceiver ->
                    transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO &&
                        !transceiver.isStopped
                }
                if (videoTransceiver != null) {
                    videoTransceiver.sender.setStreams(listOf("familymesh-video"))
                    // With takeOwnership false the sender does not take over the track, so the
                    // camera track stays owned by this manager. If the attach fails, the track is
                    // added as a new sender instead.
                    if (videoTransceiver.sender.setTrack(videoTrack, false)) {
                        val directionSet = videoTransceiver.setDirection(
                            RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                        )
                        Log.i(TAG, "Attached camera to offered transceiver directionSet=$directionSet")
                    } else {
                        Log.w(TAG, "Could not attach camera to offered transceiver; adding track")
                        connection.addTrack(videoTrack, listOf("familymesh-video"))
                    }
                } else {
                    Log.w(TAG, "No offered video transceiver; adding track")
                    connection.addTrack(videoTrack, listOf("familymesh-video"))
                }
            }
        }

        val constraints = MediaConstraints()
        connection.createAnswer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(answer: SessionDescription) {
                Log.i(TAG, "Created answer ${sdpMediaSummary(answer.description)}")
                connection.setLocalDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() {
                        // The answer is signalled only after the local description is set, and
                        // only if a call id still exists. The signal type follows the type of the
                        // created description.
                        _call.value.callId?.let { callId ->
                            send(
                                CallSignal(
                                    callId = callId,
                                    type = if (answer.type == SessionDescription.Type.OFFER) CallSignalType.OFFER else CallSignalType.ANSWER,
                                    sdp = answer.description
                                )
                            )
                        }
                    }

                    override fun onSetFailure(error: String) = fail(error)
                }, answer)
            }

            override fun onCreateFailure(error: String) = fail(error)
        }, constraints)
        // Cleared as soon as the answer is requested, before any callback runs, so a repeated
        // accept finds no offer and returns at the guard.
        pendingOffer = null
    }

    fun reject() {
        if (_call.value.conference) {
            rejectConference()
            return
        }
        stopRingtone()
        cancelIncomingCallNotification()
        _call.value.callId?.let { send(CallSignal(it, CallSignalType.REJECT)) }
        close(CallState.ENDED)
    }

    fun hangUp() {
        if (_call.value.conference) {
            hangUpConference()
            return
        }
        stopRingtone()
        cancelIncomingCallNotification()
        _call.value.callId?.let { send(CallSignal(it, CallSignalType.HANGUP)) }
        close(CallState.ENDED)
    }


    fun setSpeakerEnabled(enabled: Boolean) {
        // Outside connecting, connected or reconnecting states the request is ignored and the
        // state is unchanged.
        if (_call.value.state !in setOf(CallState.CONNECTING, CallState.CONNECTED, CallState.RECONNECTING)) {
            return
        }
        // The module works in terms of mute, so the flag is inverted.
        audioModule.setSpeakerMute(!enabled)
        _call.value = _call.value.copy(speakerEnabled = enabled)
    }

    fun setLocalVideoEnabled(enabled: Boolean) {
        val call = _call.value
        // Audio-only calls ignore this request.
        if (!call.video) return
        localVideoTrack?.setEnabled(enabled)
        _call.value = call.copy(localVideoEnabled = enabled)
        publishOwnMediaState()
    }

    fun setLocalMicrophoneEnabled(enabled: Boolean) {
        if (_call.value.state !in setOf(CallState.CONNECTING, CallState.CONNECTED, CallState.RECONNECTING)) {
            return
        }
        // Both the track and the audio module are muted. Muting also clears the local speaking
        // flag.
        audioTrack?.setEnabled(enabled)
        audioModule.setMicrophoneMute(!enabled)
        _call.value = _call.value.copy(
            microphoneEnabled = enabled,
            localSpeaking = enabled && _call.value.localSpeaking
        )
        publishOwnMediaState()
    }

    fun setAllConferenceParticipantMicrophones(enabled: Boolean) {
        if (!_call.value.conference || !conferenceOwner) return
        // Stored as the default microphone setting, in addition to being applied to the current
        // participants.
        conferenceDefaultMicrophoneEnabled = enabled
        // Duplicate device entries are collapsed so each device receives one moderation command.
        val devices = _call.value.participants.map { it.deviceId }.distinct()
        _call.value = _call.value.copy(
            participants = _call.value.participants.map { participant ->
                participant.copy(
                    microphoneEnabled = enabled,
                    speaking = if (enabled) participant.speaking else false
                )
            }
        )
        devices.forEach { sendModerationCommand(it, enabled) }
    }

    fun setConferenceParticipantMicrophone(deviceId: String, enabled: Boolean) {
        // Only the owner can moderate, and never their own device.
        if (!_call.value.conference || !conferenceOwner || deviceId == ownDeviceId) return
        _call.value = _call.value.copy(
            participants = _call.value.participants.map { participant ->
                if (participant.deviceId == deviceId) {
                    participant.copy(
                        microphoneEnabled = enabled,
                        speaking = if (enabled) participant.speaking else false
                    )
                } else {
                    participant
                }
            }
        )
        sendModerationCommand(deviceId, enabled)
    }

    fun removeConferenceParticipantAsOwner(deviceId: String) {
        if (!_call.value.conference || !conferenceOwner || deviceId == ownDeviceId) return
        val callId = _call.value.callId ?: return
        // Every target except this device is told of the removal, including the removed device
        // itself. After that the participant is removed locally.
        conferenceTargets.keys
            .filter { it != ownDeviceId }
            .forEach { targetDeviceId ->
                sendConferenceTo(
                    targetDeviceId,
                    CallSignal(
                        callId = callId,
                        type = CallSignalType.REMOVE_PARTICIPANT,
                        conferenceMesh = true,
                        conferenceAuthenticated = true,
                        targetDeviceId = deviceId
                    ),
                    false
                )
            }
        removeConferenceParticipant(deviceId)
    }

    fun sendConferenceChat(text: String) {
        // Trimming happens before the cut, so the 1000-character limit counts visible text.
        // Whitespace-only input becomes empty and nothing is sent.
        val body = text.trim().take(MAX_CONFERENCE_CHAT_CHARACTERS)
        val callId = _call.value.callId ?: return
        if (!_call.value.conference || !conferenceAccepted || body.isEmpty()) return
        val senderDeviceId = ownDeviceId ?: return
        val messageId = UUID.randomUUID().toString()
        val sentAt = System.currentTimeMillis()
        // The local copy is added before sending. Every recipient gets the same message id and
        // timestamp.
        appendConferenceChat(
            ConferenceChatMessage(
                id = messageId,
                senderDeviceId = senderDeviceId,
                senderDisplayName = "Вы",
                text = body,
                sentAt = sentAt,
                outgoing = true
            )
        )
        conferenceTargets.keys
            .filter { it != senderDeviceId }
            .forEach { targetDeviceId ->
                sendConferenceTo(
                    targetDeviceId,
                    CallSignal(
                        callId = callId,
                        type = CallSignalType.CHAT,
                        conferenceMesh = true,
                        conferenceAuthenticated = true,
                        chatMessageId = messageId,
                        chatText = body,
                        chatSentAtMs = sentAt
                    ),
                    false
                )
            }
    }

    private fun acceptConference() {
        // Acceptance is only possible while ringing in. The rest of the work runs later in the
        // coroutine.
        if (_call.value.state != CallState.RINGING_IN) return
        scope.launch {
            incoming.expediteFor()
            conferenceAccepted = true
            stopRingtone()
            cancelIncomingCallNotification()
            routeVideoToSpeaker()
            prepareLocalAudio()
            prepareLocalVideo()
            _call.value = _call.value.copy(
                state = CallState.CONNECTING,
                localVideoTrack = localVideoTrack
            )
            startActiveSpeakerDetection()
            // The inviter and this device count as joined before the join broadcast and peer
            // connections go out.
            conferenceInviterDeviceId?.let { conferenceJoined.add(it) }
            ownDeviceId?.let { conferenceJoined.add(it) }
            // Offers that arrived while ringing are answered now, but only once their remote
            // description is ready. The loop runs over a snapshot of the slots.
            conferencePeers.values.toList().forEach { slot ->
                slot.pendingOffer?.let { if (slot.remoteDescriptionReady) answerConferencePeer(slot) }
            }
            broadcastConferenceJoin(false)
            connectJoinedConferencePeers()
        }
    }

    private fun rejectConference() {
        stopRingtone()
        cancelIncomingCallNotification()
        // Without a call id there is nobody to signal, so the call only closes.
        val callId = _call.value.callId ?: run {
            close(CallState.ENDED)
            return
        }
        // A rejected conference invitation is reported to the inviter only.
        conferenceInviterDeviceId?.let { target ->
            sendConferenceTo(
                target,
                CallSignal(
                    callId = callId,
                    type = CallSignalType.REJECT,
                    conferenceMesh = true,
                    conferenceAuthenticated = true
                )
            )
        }
        close(CallState.ENDED)
    }

    private fun hangUpConference() {
        stopRingtone()
        cancelIncomingCallNotification()
        val callId = _call.value.callId
        // Only a non-owner who had accepted keeps a rejoin entry, and it expires
        // RECONNECT_WINDOW_MS after leaving. Leaving at t ms allows rejoining until t + 600000.
        // The owner drops any entry. A non-owner who never accepted leaves it untouched.
        if (!conferenceOwner && conferenceAccepted && callId != null) {
            conferenceInviterDeviceId?.let {
                val expiresAt = System.currentTimeMillis() + RECONNECT_WINDOW_MS
                savedConference = SavedConference(
                    callId = callId,
                    inviterDeviceId = it,
                    targets = conferenceTargets.toMap(),
                    roster = conferenceRoster,
                    expiresAtMs = expiresAt
                )
                _rejoinableConference.value = RejoinableConference(callId, expiresAt = expiresAt)
            }
        } else if (conferenceOwner) {
            clearRejoinableConference()
        }
        callId?.let {
            // The hangup goes to every target in the map, which is iterated as a snapshot.
            conferenceTargets.keys.toList().forEach { targetDeviceId ->
                sendConferenceTo(targetDeviceId, CallSignal(it, CallSignalType.HANGUP, conferenceMesh = true, conferenceAuthenticated = true), false)
            }
        }
        close(CallState.ENDED)
    }

    companion object {
        private const val TAG = "FamilyMeshCall"
        private const val MAX_CONFERENCE_CHAT_CHARACTERS = 1000
        // How long a left conference stays rejoinable.
        private const val RECONNECT_WINDOW_MS = 600_000L
    }
}
