/*
 * Ends a call that is still RECONNECTING eight seconds after the check starts.
 */
package family.mesh.voice

import family.mesh.model.CallState

import kotlinx.coroutines.delay

internal class ReconnectTimeoutCheck(
    private val manager: WebRtcCallManager,
    private val disconnectedCallId: String,
) {
    suspend fun check() {
        delay(8_000)
        // A newer call or a connection that has recovered by then is left untouched.
        if (manager._call.value.callId == disconnectedCallId &&
            manager._call.value.state == CallState.RECONNECTING
        ) manager.close(CallState.ENDED)
    }
}
