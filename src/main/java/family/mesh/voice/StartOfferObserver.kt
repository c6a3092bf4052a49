/*
 * Begins the outgoing offer path by logging a media summary of the created offer and setting it as
 * the local description. StartOfferSetSuccessObserver then sends it as an OFFER signal.
 */
package family.mesh.voice

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class StartOfferObserver(
    private val manager: WebRtcCallManager,
    private val connection: PeerConnection,
    private val callId: String,
    private val video: Boolean
) : SimpleSdpObserver() {
    override fun onCreateSuccess(description: SessionDescription) {
        Log.i("FamilyMeshCall", "Created offer ${manager.sdpMediaSummary(description.description)}")
        connection.setLocalDescription(
            StartOfferSetSuccessObserver(
                manager = manager,
                callId = callId,
                description = description,
                video = video
            ),
            description
        )
    }

    /**
     * If the offer cannot be created, the whole call is failed through manager.fail.
     */
    override fun onCreateFailure(error: String) {
        manager.fail(error)
    }
}
