/*
 * Bundles a conversation with an optional direct device and an optional group, both null by
 * default.
 */
package family.mesh.ui

import family.mesh.data.ConversationEntity
import family.mesh.data.DeviceKeyEntity
import family.mesh.network.GroupSummary

data class ChatTarget(
    val conversation: ConversationEntity,
    val directDevice: DeviceKeyEntity? = null,
    val group: GroupSummary? = null
)
