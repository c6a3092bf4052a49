/*
 * Emits the message list of the selected chat's conversation into the collector, or one empty list
 * when no chat is selected.
 */
package family.mesh.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun MainViewModel.emitSelectedMessages(
    collector: FlowCollector<Any?>,
    target: ChatTarget?,
) {
    val flow = if (target == null) {
        kotlinx.coroutines.flow.flowOf(emptyList())
    } else {
        messages.messages(target.conversation.id)
    }
    collector.emitAll(flow)
}
