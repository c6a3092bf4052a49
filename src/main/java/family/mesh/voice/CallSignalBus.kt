package family.mesh.voice

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow

@Singleton
class CallSignalBus @Inject constructor() {
    // Unbounded buffer: events are queued until a collector receives them.
    private val queuedEvents = Channel<IncomingCallSignal>(Channel.UNLIMITED)
    /**
     * Each event reaches only one collector. Several collectors split the events; they do not each
     * receive all of them.
     */
    val events = queuedEvents.receiveAsFlow()

    fun emit(event: IncomingCallSignal): Boolean = queuedEvents.trySend(event).isSuccess
}
