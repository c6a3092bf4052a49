/*
 * Holds one device's WebRTC peer connection state: data channel, remote-description flag, queued
 * remote and local ICE candidates, and a coroutine job.
 */
package family.mesh.voice

import kotlinx.coroutines.Job
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection

/**
 * Data-class equals and hashCode cover the mutable fields too.
 */
internal data class DirectPeer(
    val deviceId: String,
    val familyId: String,
    val groupId: String?,
    val sessionId: String,
    val connection: PeerConnection,
    var channel: DataChannel? = null,
    var remoteDescriptionReady: Boolean = false,
    val pendingIce: MutableList<IceCandidate> = mutableListOf(),
    val pendingLocalIce: MutableList<DirectIceCandidate> = mutableListOf(),
    var iceFlushJob: Job? = null
)
