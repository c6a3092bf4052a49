/*
 * Sends the offer as an OFFER call signal with the call id, SDP text and video flag, but only
 * after the local description is set successfully. Set failures are left to SimpleSdpObserver.
 */
package family.mesh.voice

import family.mesh.model.CallSignal
import family.mesh.model.CallSignalType
import org.webrtc.SessionDescription

internal class StartOfferSetSuccessObserver(
    private val manager: WebRtcCallManager,
    private val callId: String,
    private val description: SessionDescription,
    private val video: Boolean
) : SimpleSdpObserver() {
    override fun onSetSuccess() {
        manager.send(
            CallSignal(
                callId = callId,
                type = CallSignalType.OFFER,
                sdp = description.description,
                video = video
            )
        )
    }
}
