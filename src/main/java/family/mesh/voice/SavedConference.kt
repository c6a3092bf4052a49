/*
 * Snapshot of a conference: call id, inviting device, string-keyed conversation and device-key
 * pairs, roster and expiry timestamp.
 */
package family.mesh.voice

import family.mesh.data.ConversationEntity
import family.mesh.data.DeviceKeyEntity

internal data class SavedConference(
    val callId: String,
    val inviterDeviceId: String,
    val targets: Map<String, Pair<ConversationEntity, DeviceKeyEntity>>,
    val roster: Set<String>,
    val expiresAt: Long,
)
