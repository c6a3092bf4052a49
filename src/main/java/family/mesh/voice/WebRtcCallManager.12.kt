package family.mesh.voice

import android.util.Log
import family.mesh.data.ConversationEntity
import family.mesh.data.DeviceKeyEntity
import family.mesh.data.FamilyMeshDao
import family.mesh.data.SessionStore
import family.mesh.model.CallSignal
import family.mesh.model.CallSignalType
import java.util.UUID
import javax.inject.Singleton
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpParameters
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource

@Singleton
class WebRtcCallManager(
    private val sessions: SessionStore,
    private val dao: FamilyMeshDao
) {
    private val _call = MutableStateFlow(ActiveCall())

    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var ownDeviceId: String? = null
    private val conferencePeers = LinkedHashMap<String, ConferencePeer>()
    private val conferenceTargets = LinkedHashMap<String, Pair<ConversationEntity, DeviceKeyEntity>>()

    private var peer: PeerConnection? = null
    private var videoCapturer: VideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var conferenceAccepted = false
    @Volatile
    private var lastLocalSpeakingUpdateAt = 0L

    // ── Conference ──

    private fun applyConferenceCaptureProfile() {
        if (!_call.value.conference) return
        val width: Int
        val height: Int
        val fps: Int
        when {
            // Checks go from largest group down, so the first match is the tightest profile.
            conferenceParticipantCount() >= 9 -> {
                width = 320; height = 180; fps = 12
            }

            conferenceParticipantCount() >= 5 -> {
                width = 480; height = 270; fps = 15
            }

            conferenceParticipantCount() >= 3 -> {
                width = 640; height = 360; fps = 20
            }

            else -> {
                width = 640; height = 480; fps = 24
            }
        }
        // A capturer failure is only logged, so the source output format is still adapted.
        runCatching { videoCapturer?.changeCaptureFormat(width, height, fps) }
            .onFailure { Log.w(TAG, "Could not adapt camera format", it) }
        videoSource?.adaptOutputFormat(width, height, fps)
        // Re-applies limits to every peer. A previously applied bitrate is capped to the new base,
        // and peers with none get the base.
        conferencePeers.values.forEach { slot ->
            configureConferenceVideoSender(
                slot = slot,
                requestedBitrateBps = slot.appliedMaxVideoBitrateBps?.coerceAtMost(
                    conferenceBaseVideoBitrateBps()
                )
            )
        }
    }

    private fun conferenceParticipantCount(): Int {
        // Count all currently known remote participants plus this device.
        val knownRemoteParticipants = maxOf(conferenceTargets.size, conferencePeers.size)
        // Targets and peers can each run ahead of the other, so take the larger. The result is
        // never below 1.
        return maxOf(1, knownRemoteParticipants + 1)
    }

    private fun conferenceBaseVideoBitrateBps(): Int {
        val remoteParticipants = maxOf(1, conferenceParticipantCount() - 1)
        // Split a shared budget across remote participants, capped by a per-size tier.
        val globalCeiling = 1_600_000 / remoteParticipants
        val qualityCeiling = when {
            remoteParticipants >= 8 -> 180_000
            remoteParticipants >= 4 -> 320_000
            remoteParticipants >= 2 -> 600_000
            else -> 1_000_000
        }
        // Example: 3 remotes give min(533_333, 600_000) = 533_333. 20 remotes give 80_000, which
        // is raised to the 90_000 floor.
        return minOf(globalCeiling, qualityCeiling)
            .coerceAtLeast(90_000)
    }

    private fun configureConferenceVideoSender(
        slot: ConferencePeer,
        requestedBitrateBps: Int?
    ) {
        // The sender is found once by video track kind and then cached. With no video sender there
        // is nothing to configure.
        val sender = slot.videoSender ?: slot.connection.senders
            .firstOrNull { it.track()?.kind() == MediaStreamTrack.VIDEO_TRACK_KIND }
            ?.also { slot.videoSender = it }
            ?: return
        val baseBitrate = conferenceBaseVideoBitrateBps()
        // Precedence is the explicit request, then the last applied value, then the base. It is
        // always clamped to the current base, so a grown group lowers an older higher rate.
        val bitrate = (requestedBitrateBps
            ?: slot.appliedMaxVideoBitrateBps
            ?: baseBitrate)
            .coerceIn(90_000, baseBitrate)
        val parameters = sender.parameters
        parameters.degradationPreference = RtpParameters.DegradationPreference.BALANCED
        val participantCount = conferenceParticipantCount()
        val resolutionScale = when {
            // Low bitrate tiers decide the scale before the participant count does.
            bitrate <= 180_000 -> 3.0
            bitrate <= 320_000 -> 2.0
            bitrate <= 550_000 -> 1.5
            participantCount >= 9 -> 3.0
            participantCount >= 5 -> 2.0
            participantCount >= 3 -> 1.5
            else -> 1.0
        }
        val framerate = when {
            participantCount >= 9 -> 10
            participantCount >= 5 -> 14
            participantCount >= 3 -> 18
            else -> 24
        }
        parameters.encodings.forEach { encoding ->
            encoding.maxBitrateBps = bitrate
            encoding.maxFramerate = framerate
            encoding.scaleResolutionDownBy = resolutionScale
        }
        // The bitrate is recorded only when the sender accepts it, so a failed apply keeps the
        // previous value as the fallback.
        if (sender.setParameters(parameters)) {
            slot.appliedMaxVideoBitrateBps = bitrate
        } else {
            Log.w(TAG, "Could not apply adaptive video parameters")
        }
    }

    private fun detectLocalSpeech(samples: ByteArray) {
        val now = System.currentTimeMillis()
        // This runs at most once per 140 ms. A buffer under 2 bytes holds no whole sample.
        if (now - lastLocalSpeakingUpdateAt < 140L || samples.size < 2) return
        lastLocalSpeakingUpdateAt = now
        var sum = 0.0
        var count = 0
        var index = 0
        // 16-bit little-endian PCM samples
        while (index + 1 < samples.size) {
            // Low byte is masked to 0..255. The high byte keeps its sign through toInt(), and
            // toShort() cuts the result to a signed 16-bit sample, for example bytes 0x00, 0x80
            // give -32768.
            val sample =
                ((samples[index].toInt() and 0xff) or samples[index + 1].toInt().shl(8)).toShort().toDouble()
            sum += sample * sample
            count++
            index += 2
        }
        // RMS level normalized to full scale, so 0.0 is silence and a full-scale square wave gives
        // about 1.0.
        val level = if (count == 0) 0.0 else sqrt(sum / count) / 32767
        // 0.035 of 32767 is an RMS of about 1147.
        val speaking = level >= 0.035
        scope.launch {
            val current = _call.value
            // Speaking state is published only in an accepted conference with the microphone on,
            // and only when it changes.
            if (current.conference && conferenceAccepted && current.localMicrophoneEnabled) {
                if (current.localSpeaking != speaking) {
                    _call.value = current.copy(localSpeaking = speaking)
                }
            }
        }
    }

    private suspend fun ensureConferenceTarget(event: IncomingCallSignal) {
        if (conferenceTargets.containsKey(event.senderDeviceId)) return
        val local = sessions.session.first()
        // Ignores our own device, unknown or inactive devices, and other devices of the same user.
        if (event.senderDeviceId == local.deviceId) return
        val device = dao.activeDeviceKey(event.senderDeviceId) ?: return
        if (local.userId != null && device.userId == local.userId) return
        val conversation = dao.conversation(event.conversationId)
            ?: conferenceConversation(device, preferredId = event.conversationId)
        conferenceTargets[event.senderDeviceId] = conversation to device
    }

    private suspend fun conferenceConversation(
        device: DeviceKeyEntity,
        preferredId: String? = null
    ): ConversationEntity {
        val local = sessions.session.first()
        val familyId = local.familyId.orEmpty()
        val localUserId = local.userId.orEmpty()
        // User ids are sorted, so the name-based UUID does not depend on which side is local.
        val id = preferredId ?: UUID.nameUUIDFromBytes(
            "$familyId:${listOf(localUserId, device.userId).sorted().joinToString(":")}"
                .encodeToByteArray()
        ).toString()
        return ConversationEntity(
            id = id,
            familyId = familyId,
            peerUserId = device.userId,
            peerDisplayName = device.displayName ?: "Родственник",
            createdAtEpochMillis = System.currentTimeMillis()
        )
    }

    private fun publishOwnMediaState() {
        val current = _call.value
        val id = current.callId ?: return
        val signal = CallSignal(
            callId = id,
            type = CallSignalType.MEDIA_STATE,
            video = current.video,
            conference = current.conference,
            microphoneEnabled = current.localMicrophoneEnabled,
            videoEnabled = current.localVideoEnabled
        )
        if (!current.conference) {
            send(signal)
        } else {
            // Our own device is excluded in case it appears among the targets.
            conferenceTargets.keys
                .filterNot { it == ownDeviceId }
                .forEach { recipient -> sendConferenceTo(recipient, signal, false) }
        }
    }

    private fun sendModerationCommand(
        deviceId: String,
        enabled: Boolean
    ) {
        val callId = _call.value.callId ?: return
        sendConferenceTo(
            deviceId,
            CallSignal(
                callId = callId,
                type = CallSignalType.MODERATION,
                video = true,
                conference = true,
                targetDeviceId = deviceId,
                microphoneEnabled = enabled
            ),
            false
        )
    }

    private companion object {
        const val TAG = "FamilyMeshConference"
    }
}
