package family.mesh.voice

import family.mesh.data.ConversationEntity
import family.mesh.data.DeviceKeyEntity
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Singleton
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.webrtc.PeerConnection

@Singleton
class WebRtcCallManager {
    private var activeSpeakerJob: Job? = null
    private var adaptiveVideoJob: Job? = null
    private var conferenceAccepted: Boolean = false
    private var ownDeviceId: String? = null
    private var ownUserId: String? = null
    private var peer: PeerConnection? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val conferencePeers = LinkedHashMap<String, ConferencePeer>()
    private val conferenceTargets = LinkedHashMap<String, Pair<ConversationEntity, DeviceKeyEntity>>()
    private val _call = MutableStateFlow(ActiveCall())
    private val speakingUntilByDevice: MutableMap<String, Long> = ConcurrentHashMap()

    private fun updateConferenceParticipant(deviceId: String, connected: Boolean) {
        if (deviceId == ownDeviceId) return
        val participants = _call.value.participants
        val valueDevice = conferenceTargets[deviceId]?.second
        // Other devices of the local user are not listed as participants.
        if (ownUserId != null && valueDevice?.userId == ownUserId) {
            return
        }
        val name = valueDevice?.displayName ?: "Родственник"
        val userId = valueDevice?.userId ?: deviceId
        val updated = if (participants.any { it.deviceId == deviceId }) {
            participants.map {
                if (it.deviceId == deviceId) it.copy(connected = connected) else it
            }
        } else {
            participants + RemoteCallParticipant(
                deviceId = deviceId,
                userId = userId,
                displayName = name,
                connected = connected
            )
        }
        _call.value = _call.value.copy(participants = updated)
    }

    private fun startActiveSpeakerDetection() {
        // Cancels any previous loop so only one poller runs.
        activeSpeakerJob?.cancel()
        startAdaptiveConferenceVideo()
        activeSpeakerJob = scope.launch {
            while (isActive && _call.value.conference && conferenceAccepted) {
                val callId = _call.value.callId
                // Iterates a copy, so the stats requests walk a fixed set even if conferencePeers
                // changes during the poll.
                val snapshot = conferencePeers.toMap()
                for ((deviceId, slot) in snapshot) {
                    slot.connection.getStats { report ->
                        val audioLevel = report.statsMap.values
                            .asSequence()
                            .filter { it.type == "inbound-rtp" && (it.members["kind"] == "audio" || it.members["mediaType"] == "audio") }
                            .mapNotNull { ((it.members["audioLevel"] as? Number)?.toDouble()) }
                            .maxOrNull() ?: 0.0
                        // The getStats callback runs outside this loop, so the report is
                        // relaunched into scope. callId is read at the start of the poll, so a
                        // late result is tagged with the call it was sampled for.
                        scope.launch { reportActiveSpeaker(callId, audioLevel, sourceDeviceId = deviceId) }
                    }
                }
                // Decay "speaking" on UI side when the speaker stopped talking.
                val now = System.currentTimeMillis()
                val updated = _call.value.participants.map { participant ->
                    val speaking = participant.connected &&
                        participant.microphoneEnabled &&
                        ((speakingUntilByDevice[participant.deviceId] ?: 0L) >= now)
                    if (participant.speaking == speaking) participant else participant.copy(speaking = speaking)
                }
                if (updated != _call.value.participants) {
                    _call.value = _call.value.copy(participants = updated)
                }
                delay(350)
            }
        }
    }

    private fun startAdaptiveConferenceVideo() {
        adaptiveVideoJob?.cancel()
        applyConferenceCaptureProfile()
        adaptiveVideoJob = scope.launch {
            while (isActive && _call.value.conference && conferenceAccepted) {
                conferencePeers.values.toList().forEach { slot ->
                    configureConferenceVideoSender(slot)
                    slot.connection.getStats { report ->
                        val remoteVideo = report.statsMap.values
                            .filter { stats ->
                                stats.type == "remote-inbound-rtp" &&
                                    (stats.members["kind"] == "video" || stats.members["mediaType"] == "video")
                            }
                        val fractionLost = remoteVideo
                            .mapNotNull { ((it.members["fractionLost"] as? Number)?.toDouble()) }
                            .maxOrNull() ?: 0.0
                        val remoteRoundTripTime = remoteVideo
                            .mapNotNull { ((it.members["roundTripTime"] as? Number)?.toDouble()) }
                        val localRoundTripTime = report.statsMap.values
                            .filter { it.type == "candidate-pair" }
                            .mapNotNull { ((it.members["currentRoundTripTime"] as? Number)?.toDouble()) }
                        // Uses the worst RTT across remote-inbound and candidate-pair reports.
                        val roundTripTime = (remoteRoundTripTime + localRoundTripTime)
                            .maxOrNull() ?: 0.0
                        val availableOutgoingBitrate = report.statsMap.values
                            .filter { it.type == "candidate-pair" }
                            .mapNotNull { ((it.members["availableOutgoingBitrate"] as? Number)?.toDouble()) }
                            .maxOrNull() ?: 0.0
                        scope.launch {
                            adaptConferenceVideoSender(
                                slot,
                                fractionLost,
                                roundTripTime,
                                availableOutgoingBitrate
                            )
                        }
                    }
                }
                delay(2_000)
            }
        }
    }

    private fun adaptConferenceVideoSender(
        slot: ConferencePeer,
        fractionLost: Double,
        roundTripTimeSeconds: Double,
        availableOutgoingBitrate: Double
    ) {
        // The peer may have been removed before this launched coroutine runs.
        if (!_call.value.conference || !conferencePeers.containsKey(slot.device.deviceId)) return
        val maxBitrate = conferenceBaseVideoBitrateBps()
        // A peer that has never been adjusted starts at the maximum bitrate.
        val current = slot.appliedMaxVideoBitrateBps ?: maxBitrate
        val constrained = fractionLost >= 0.06 || roundTripTimeSeconds >= 0.45 ||
            (availableOutgoingBitrate > 0.0 && availableOutgoingBitrate < current * 1.15)
        val target = when {
            constrained -> {
                slot.healthyNetworkSamples = 0
                (current * 0.70).toInt().coerceAtLeast(90_000)
            }
            else -> {
                slot.healthyNetworkSamples += 1
                // A raise needs three healthy samples in a row, and any constrained sample resets
                // the count.
                if (slot.healthyNetworkSamples >= 3) {
                    slot.healthyNetworkSamples = 0
                    // Steps up by the larger of 60 kbps or 20%, capped at max. So 200k becomes
                    // 260k and 500k becomes 600k.
                    maxOf(current + 60_000, (current * 1.20).toInt()).coerceAtMost(maxBitrate)
                } else {
                    current.coerceAtMost(maxBitrate)
                }
            }
        }
        // Any decrease is applied. An increase is applied only when it is at least 25 kbps.
        if (target < current || abs(target - current) >= 25_000) {
            configureConferenceVideoSender(slot, target)
        }
    }

}
