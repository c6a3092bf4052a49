/*
 * After the remote offer is set on the one-to-one connection, this marks the manager ready, logs
 * each transceiver's media type and direction, and completes an accept that was already requested.
 */
package family.mesh.voice

import android.util.Log
import org.webrtc.PeerConnection

internal class SignalSetSuccessAction(
    private val manager: WebRtcCallManager,
    private val connection: PeerConnection
) {
    fun invoke() {
        manager.remoteDescriptionReady = true
        Log.i(
            "FamilyMeshCall",
            "Remote offer ready transceivers=${connection.transceivers.map { "${it.mediaType}:${it.direction}" }}"
        )
        if (manager.acceptRequested) manager.completeAccept(connection)
    }

}
