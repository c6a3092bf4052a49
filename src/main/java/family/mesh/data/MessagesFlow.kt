/*
 * Wraps a flow of stored message lists so that each list is collected through
 * MessagesFlowCollector and re-emitted as display messages.
 */
package family.mesh.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MessagesFlow(
    private val flow: Flow<List<MessageEntity>>,
    private val repository: MessageRepository,
) : Flow<List<DisplayMessage>> {
    override suspend fun collect(collector: FlowCollector<List<DisplayMessage>>) {
        flow.collect(MessagesFlowCollector(collector, repository))
    }
}
