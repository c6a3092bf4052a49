/*
 * Marks a device as speaking for 900 ms when its level reaches 0.018 and its known microphone is
 * on. Signals for other calls are ignored.
 */
package family.mesh.voice

internal fun WebRtcCallManager.updateActiveSpeaker(
    callId: String?,
    level: Double,
    deviceId: String,
) {
    if (_call.value.callId != callId || !_call.value.conference) return

    val participant = _call.value.participants.firstOrNull { it.deviceId == deviceId }
    if (level >= 0.018 && (participant == null || participant.microphoneEnabled)) {
        speakingUntilByDevice[deviceId] = System.currentTimeMillis() + 900
    }
}
