/*
 * Handles the answer created for one conference peer. It logs a short SDP summary and sets the
 * answer as that peer's local description. Only after that succeeds does it clear the pending
 * offer and send the answer to that device with the roster. A failure in either creating or
 * setting the answer marks that peer failed through the manager instead.
 */
package family.mesh.voice

import android.util.Log
import family.mesh.model.CallSignal
import family.mesh.model.CallSignalType
import org.webrtc.SessionDescription

internal class ConferenceAnswerObserver(
    private val slot: ConferencePeer,
    private val manager: WebRtcCallManager,
    private val callId: String,
) : SimpleSdpObserver() {
    override fun onCreateSuccess(description: SessionDescription) {
        Log.i("FamilyMeshConference", "peer=${slot.device.deviceId.take(8)} answer ${manager.sdpMediaSummary(description.description)}")
        slot.connection.setLocalDescription(object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                slot.pendingOffer = null
                manager.sendConferenceTo(
                    slot.device.deviceId,
                    CallSignal(
                        callId = callId,
                        type = CallSignalType.ANSWER,
                        sdp = description.description,
                        video = true,
                        conference = true,
                        participantDeviceIds = manager.conferenceRoster.toList(),
                    ),
                )
            }

            override fun onSetFailure(error: String) {
                manager.markConferencePeerFailed(slot.device.deviceId, error)
            }
        }, description)
    }

    override fun onCreateFailure(error: String) {
        manager.markConferencePeerFailed(slot.device.deviceId, error)
    }
}
