/*
 * Publishes, for direct (non-group) conversations, a map of the latest shared location per peer,
 * built from their combined message lists.
 */
package family.mesh.ui

import family.mesh.data.ConversationEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun MainViewModel.emitSharedLocations(
    collector: FlowCollector<Any?>,
    conversations: List<ConversationEntity>,
) {
    val directConversations = conversations.filter { !it.isGroup }
    // With no direct conversations, one empty map is emitted, because combine over zero flows
    // would emit nothing.
    val flow = if (directConversations.isEmpty()) {
        kotlinx.coroutines.flow.flowOf(emptyMap<String, SharedLocation>())
    } else {
        val flows = directConversations.map { messages.messages(it.id) }.toTypedArray()
        kotlinx.coroutines.flow.combine(*flows) { messageLists ->
            messageLists
                .flatMap { messages -> messages }
                .latestSharedLocationsByPeer()
        }
    }
    // Suspends until the chosen flow completes.
    collector.emitAll(flow)
}
