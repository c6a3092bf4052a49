/*
 * Pairs one remote device's WebRTC peer connection and conversation with per-peer negotiation and
 * video-sender state that callers update in place.
 */
package family.mesh.voice

import family.mesh.data.ConversationEntity
import family.mesh.data.DeviceKeyEntity
import org.webrtc.PeerConnection
import org.webrtc.RtpSender
import org.webrtc.SessionDescription

/**
 * This is a data class with var properties, so its equality and hash code change whenever those
 * fields are updated.
 */
internal data class ConferencePeer(
    val device: DeviceKeyEntity,
    val conversation: ConversationEntity,
    val connection: PeerConnection,
    var pendingOffer: SessionDescription? = null,
    var remoteDescriptionReady: Boolean = false,
    var videoSender: RtpSender? = null,
    var appliedMaxVideoBitrateBps: Int? = null,
    var healthyNetworkSamples: Int = 0
)
