/*
 * Adds devices to a running conference: it drops duplicates, already-joined, own, revoked and
 * untrusted devices, then records the rest in the manager's target map and roster. It then
 * publishes them as call participants, builds a peer and sends an invitation offer to each, and
 * broadcasts a join.
 */
package family.mesh.voice

import family.mesh.data.ConversationEntity
import family.mesh.data.DeviceKeyEntity

internal suspend fun addConferenceParticipants(
    manager: WebRtcCallManager,
    targets: List<Pair<ConversationEntity, DeviceKeyEntity>>,
) {
    // distinctBy runs before the filter, so only the first pair per deviceId counts; a null
    // ownUserId skips the same-user check.
    val availableTargets = targets.distinctBy { (_, device) -> device.deviceId }.filter { (_, device) ->
        device.deviceId !in manager.conferenceTargets &&
            device.deviceId != manager.ownDeviceId &&
            (manager.ownUserId == null || device.userId != manager.ownUserId) &&
            device.revokedAt == null &&
            device.trustedAt != null
    }
    if (availableTargets.isEmpty()) return
    availableTargets.forEach { (chat, device) ->
        manager.conferenceTargets[device.deviceId] = chat to device
        manager.conferenceRoster = manager.conferenceRoster + device.deviceId
    }
    manager.applyConferenceCaptureProfile()
    val currentCall = manager._call.value
    manager._call.value = currentCall.copy(
        participants = (currentCall.participants + availableTargets.map { (_, device) ->
            RemoteCallParticipant(device.deviceId, device.userId, device.displayName ?: "Родственник")
        }).distinctBy { it.deviceId }
    )
    val ice = manager.loadIceServers()
    availableTargets.forEach { (chat, device) ->
        manager.createConferencePeer(device, chat, ice)?.let { manager.createConferenceOffer(it, invitation = true) }
    }
    manager.broadcastConferenceJoin(true)
}
