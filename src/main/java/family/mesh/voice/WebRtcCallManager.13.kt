package family.mesh.voice

import android.util.Log
import family.mesh.data.ConversationEntity
import family.mesh.data.DeviceKeyEntity
import family.mesh.data.MessageRepository
import family.mesh.model.CallSignal
import family.mesh.model.CallSignalType
import family.mesh.model.CallState
import family.mesh.network.FamilyMeshApi
import java.util.UUID
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.audio.AudioDeviceModule

@Singleton
class WebRtcCallManager(
    private val api: FamilyMeshApi,
    private val messages: MessageRepository,
    private val scope: CoroutineScope,
    private val audioModule: AudioDeviceModule
) {
    private companion object {
        private const val TAG = "FamilyMeshConference"
    }

    private var audioTrack: AudioTrack? = null
    private var conferenceInviterDeviceId: String? = null
    private var ownDeviceId: String? = null
    private var peer: PeerConnection? = null
    private val _call = MutableStateFlow(ActiveCall())
    private val conferencePeers = linkedMapOf<String, ConferencePeer>()
    private val conferenceTargets = linkedMapOf<String, Pair<ConversationEntity, DeviceKeyEntity>>()
    private val conferenceJoined = linkedSetOf<String>()
    private val pendingConferenceIce = linkedMapOf<Pair<String, String>, MutableList<IceCandidate>>()

    private fun handleConferenceMediaState(event: IncomingCallSignal) {
        val requestedMic = event.signal.microphoneEnabled
        val requestedVideo = event.signal.cameraEnabled
        _call.value = _call.value.copy(
            participants = _call.value.participants.map { participant ->
                if (participant.deviceId != event.senderDeviceId) {
                    participant
                } else {
                    val mic = requestedMic ?: participant.microphoneEnabled
                    participant.copy(
                        microphoneEnabled = mic,
                        videoEnabled = requestedVideo ?: participant.videoEnabled,
                        // Speaking is cleared only when the microphone is explicitly turned off.
                        speaking = requestedMic != false && participant.speaking
                    )
                }
            }
        )
    }

    private fun handleConferenceModeration(event: IncomingCallSignal) {
        val localDeviceId = ownDeviceId ?: return
        val authorizedInviter = conferenceInviterDeviceId ?: return
        // Moderation is honoured only from the inviting device and only when aimed at this device;
        // with no own or inviter id yet, it is dropped silently.
        if (event.senderDeviceId != authorizedInviter || event.signal.targetDeviceId != localDeviceId) {
            Log.w(TAG, "Ignored unauthorized moderation command")
            return
        }
        // A command without a microphone flag changes nothing.
        val allowed = event.signal.microphoneEnabled ?: return
        // Both the track and the audio module are switched, so the microphone stays muted even if
        // one of them is re-enabled elsewhere.
        audioTrack?.setEnabled(allowed)
        audioModule.setMicrophoneMute(!allowed)
        _call.value = _call.value.copy(
            microphoneEnabled = allowed,
            localSpeaking = allowed && _call.value.localSpeaking
        )
        // Other participants learn about the forced change only through this broadcast.
        publishOwnMediaState()
    }

    private fun handleConferenceParticipantRemoval(event: IncomingCallSignal) {
        // Without a known inviter, no one may remove participants.
        val authorizedInviter = conferenceInviterDeviceId ?: return
        if (event.senderDeviceId != authorizedInviter) {
            Log.w(TAG, "Ignored unauthorized participant removal")
            return
        }
        val target = event.signal.targetDeviceId ?: return
        if (target == ownDeviceId) {
            clearRejoinableConference()
            close(CallState.ENDED, "Организатор отключил вас от конференции")
        } else {
            removeConferenceParticipant(target)
        }
    }

    private suspend fun handleConferenceChat(event: IncomingCallSignal) {
        ensureConferenceTarget(event)
        // Text is trimmed and capped at 1,000 characters; blank messages are ignored.
        val text = event.signal.chatText.orEmpty().trim().take(1_000)
        if (text.isEmpty()) return
        // ensureConferenceTarget has already run, so a known sender's display name can be found
        // here.
        val senderName = conferenceTargets[event.senderDeviceId]?.second?.displayName ?: "Участник"
        appendConferenceChat(
            ConferenceChatMessage(
                id = event.signal.chatMessageId ?: UUID.randomUUID().toString(),
                senderDeviceId = event.senderDeviceId,
                senderName = senderName,
                text = text,
                sentAt = event.signal.sentAt ?: System.currentTimeMillis(),
                outgoing = event.senderDeviceId == ownDeviceId
            )
        )
    }

    private fun appendConferenceChat(message: ConferenceChatMessage) {
        // Duplicate ids are ignored, so a re-delivered message appears once.
        if (_call.value.chatMessages.any { it.id == message.id }) return
        // Only the newest 200 messages are kept; with 200 stored, adding one drops the oldest.
        _call.value = _call.value.copy(chatMessages = (_call.value.chatMessages + message).takeLast(200))
    }

    private fun sendConferenceTo(
        deviceId: String,
        signal: CallSignal,
        failCallOnError: Boolean = true
    ) {
        // Signals to devices without a stored target are dropped without error.
        val target = conferenceTargets[deviceId] ?: return
        // Conference signals without an owner carry the inviter's id, or this device's id when it
        // is the host.
        val normalizedSignal = if (signal.conference && signal.ownerDeviceId == null) {
            signal.copy(ownerDeviceId = conferenceInviterDeviceId ?: ownDeviceId)
        } else {
            signal
        }
        // Sending is asynchronous, so failures are handled after this method has returned.
        scope.launch {
            val encoded = api.json.encodeToString(CallSignal.serializer(), normalizedSignal)
            messages.sendCallSignal(target.first, deviceId, encoded).fold(
                onSuccess = {},
                onFailure = { error ->
                    if (failCallOnError && conferencePeers.size <= 1) {
                        fail(error.message ?: "Не удалось пригласить участника")
                    } else {
                        markConferencePeerFailed(deviceId, error.message ?: "Участник недоступен")
                    }
                }
            )
        }
    }

    private fun broadcastConferenceJoin(ack: Boolean, onlyDeviceId: String? = null) {
        val callId = _call.value.callId ?: return
        val targets = onlyDeviceId?.let { listOf(it) } ?: conferenceTargets.keys.toList()
        // The snapshot always includes this device, so receivers learn it has joined.
        val joinedSnapshot = (conferenceJoined + listOfNotNull(ownDeviceId)).toList()
        targets.filter { it != ownDeviceId }.forEach { target ->
            sendConferenceTo(
                target,
                CallSignal(
                    callId = callId,
                    type = CallSignalType.JOIN,
                    conference = true,
                    callerJoined = true,
                    joinedParticipantIds = joinedSnapshot,
                    ack = ack
                ),
                failCallOnError = false
            )
        }
    }

    private suspend fun connectJoinedConferencePeers() {
        val localDeviceId = ownDeviceId ?: return
        val callId = _call.value.callId ?: return
        val servers = loadIceServers()
        // Only the device with the smaller id sends the offer, so each pair connects once.
        conferenceJoined.filter { remoteId ->
            remoteId != localDeviceId &&
                !conferencePeers.containsKey(remoteId) &&
                localDeviceId < remoteId
        }.forEach { remoteId ->
            val target = conferenceTargets[remoteId] ?: return@forEach
            // A device whose connection cannot be created is skipped.
            val slot = createConferencePeer(target.second, target.first, servers) ?: return@forEach
            createConferenceOffer(slot, invitation = false)
            Log.i(TAG, "room=${callId.take(8)} connecting=${remoteId.take(8)}")
        }
    }

    private fun markConferencePeerFailed(deviceId: String, reason: String) {
        Log.w(TAG, "peer=${deviceId.take(8)} $reason")
        updateConferenceParticipant(deviceId, false)
    }

    private fun flushConferenceIce(callId: String, deviceId: String, slot: ConferencePeer) {
        val key = callId to deviceId
        // The queue is removed first; only refused candidates are put back under the same key.
        val pending = pendingConferenceIce.remove(key).orEmpty()
        if (pending.isEmpty()) return
        // Candidates the connection refuses stay queued for a later flush.
        val deferred = pending.filterNot(slot.connection::addIceCandidate)
        if (deferred.isNotEmpty()) pendingConferenceIce[key] = deferred.toMutableList()
        // With 5 queued and 2 refused, this logs flushed=3 pending=2.
        Log.i(TAG, "peer=${deviceId.take(8)} ICE flushed=${pending.size - deferred.size} pending=${deferred.size}")
    }

}
