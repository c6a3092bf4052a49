/*
 * Singleton queue that passes incoming direct signals from emitters to collectors and holds them
 * in an unbounded buffer until they are collected.
 */
package family.mesh.voice

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

@Singleton
class DirectSignalBus @Inject constructor() {
    private val queuedEvents = Channel<IncomingDirectSignal>(capacity = Channel.UNLIMITED)
    /**
     * receiveAsFlow hands each event to just one collector.
     */
    val events: Flow<IncomingDirectSignal> = queuedEvents.receiveAsFlow()
    fun emit(event: IncomingDirectSignal): Boolean = queuedEvents.trySend(event).isSuccess
}
