/*
 * Handles the offer created for one conference peer. The offer is set as the peer's local
 * description, and only on success is it sent to that device as a conference OFFER. That signal
 * carries the invitation flag and the roster as read at that moment. Any create or set failure
 * marks the peer failed through the manager.
 */
package family.mesh.voice

import family.mesh.model.CallSignal
import family.mesh.model.CallSignalType
import org.webrtc.SessionDescription

internal class ConferenceOfferObserver(
    private val slot: ConferencePeer,
    private val manager: WebRtcCallManager,
    private val callId: String,
    private val invitation: Boolean,
) : SimpleSdpObserver() {
    override fun onCreateSuccess(description: SessionDescription) {
        slot.connection.setLocalDescription(object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                manager.sendConferenceTo(
                    slot.device.deviceId,
                    CallSignal(
                        callId = callId,
                        type = CallSignalType.OFFER,
                        sdp = description.description,
                        video = true,
                        conference = true,
                        conferenceInvite = invitation,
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
