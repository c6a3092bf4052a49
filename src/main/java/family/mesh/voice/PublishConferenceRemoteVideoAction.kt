/*
 * Adds or updates a remote participant's video track in the conference call state, skipping this
 * device and the other devices of the own user.
 */
package family.mesh.voice

import android.util.Log
import org.webrtc.VideoTrack

internal class PublishConferenceRemoteVideoAction(
    private val deviceId: String,
    private val manager: WebRtcCallManager,
    private val track: VideoTrack
) {
    fun invoke() {
        // This device's own track is never published as a participant.
        if (deviceId == manager.ownDeviceId) return
        track.setEnabled(true)
        Log.i(
            "FamilyMeshConference",
            "peer=${deviceId.take(8)} remoteVideo=${track.id()} accepted=${manager.conferenceAccepted} " +
                "state=${manager._call.value.state}"
        )
        val active = manager._call.value
        val participants = active.participants
        // The roster entry's second element supplies the user id and display name. Without an
        // entry, the placeholder name is used and the device id serves as the user id.
        val rosterEntry = manager.conferenceTargets[deviceId]
        // Video from another device of the own user is not shown as a participant
        rosterEntry?.second?.let { device ->
            if (manager.ownUserId != null && device.userId == manager.ownUserId) return
        }
        val name = rosterEntry?.second?.displayName ?: "Родственник"
        val userId = rosterEntry?.second?.userId ?: deviceId
        // An existing participant keeps all its fields and only gets the new track. A device not
        // yet listed is appended with videoEnabled set to false.
        val next = if (participants.any { it.deviceId == deviceId }) {
            participants.map { participant ->
                if (participant.deviceId == deviceId) participant.copy(videoTrack = track) else participant
            }
        } else {
            participants + RemoteCallParticipant(
                deviceId = deviceId,
                userId = userId,
                name = name,
                videoTrack = track,
                videoEnabled = false
            )
        }
        // The whole call value is replaced by a copy, so observers of the call state see a new
        // participants list.
        manager._call.value = active.copy(participants = next)
    }

}
