/*
 * Forwards each event from the direct signal bus to onDirectSignal, in order.
 */
package family.mesh.voice

internal suspend fun collectDirectSignals(bus: DirectSignalBus, manager: WebRtcCallManager) {
    bus.events.collect { manager.onDirectSignal(it) }
}
