package family.mesh.voice

import android.util.Log
import org.webrtc.VideoTrack

internal class PublishRemoteVideoAction(
    private val track: VideoTrack,
    private val manager: WebRtcCallManager
) {
    fun invoke() {
        track.setEnabled(true)
        Log.i("FamilyMeshCall", "Publishing remote video track=${track.id()}")
        manager.remoteVideoTrack = track
        // The track is stored both on the manager and in call state.
        manager._call.value = manager._call.value.copy(remoteVideoTrack = track)
    }

}
