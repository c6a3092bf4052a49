/*
 * Once setting a description succeeds, sends the held description as an ANSWER signal for the
 * manager's current call; requireNotNull throws if that call has no id yet.
 */
package family.mesh.voice

import family.mesh.model.CallSignal
import family.mesh.model.CallSignalType
import org.webrtc.SessionDescription

private class CompleteAcceptObserver(
    private val manager: WebRtcCallManager,
    private val description: SessionDescription
) : SimpleSdpObserver() {

    override fun onSetSuccess() {
        manager.send(
            CallSignal(
                callId = requireNotNull(manager._call.value.callId),
                type = CallSignalType.ANSWER,
                sdp = description.description
            )
        )
    }
}
