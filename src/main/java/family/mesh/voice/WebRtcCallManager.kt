package family.mesh.voice

internal fun selectVisibleConferenceParticipants(
    participants: List<RemoteCallParticipant>,
    localDeviceId: String?,
    localUserId: String?,
): List<RemoteCallParticipant> {
    // Keeps one participant per remote user and drops the local device, plus all of the local
    // user's devices when localUserId is set.
    return participants
        .filter { it.deviceId != localDeviceId && (localUserId == null || it.userId != localUserId) }
        .groupBy { it.userId }
        .values
        .map { candidates ->
            // Prefer connected devices with video, then connected, then video-only.
            candidates.maxBy { candidate ->
                when {
                    candidate.connected && candidate.videoTrack != null -> 3
                    candidate.connected -> 2
                    candidate.videoTrack != null -> 1
                    else -> 0
                }
            }
        }
}
