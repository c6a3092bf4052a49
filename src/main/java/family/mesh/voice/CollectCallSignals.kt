/*
 * Forwards each event from the call signal bus to onSignal, in order.
 */
package family.mesh.voice

internal suspend fun collectCallSignals(bus: CallSignalBus, manager: WebRtcCallManager) {
    bus.events.collect { manager.onSignal(it) }
}
