package family.mesh.voice

import android.util.Log
import family.mesh.data.ConversationEntity
import family.mesh.data.DeviceKeyEntity
import family.mesh.model.CallSignal
import family.mesh.model.CallSignalType
import family.mesh.model.CallState
import family.mesh.network.FamilyMeshApi
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

@Singleton
class WebRtcCallManager @Inject constructor(
    private val api: FamilyMeshApi,
    private val directChannels: RtcDirectChannelHub,
) {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others. Main.immediate runs
     * launched work at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _call = MutableStateFlow(ActiveCall())
    private val factory: PeerConnectionFactory = PeerConnectionFactory.builder().createPeerConnectionFactory()
    /**
     * Keyed by deviceId, with at most one peer per device. Insertion order is kept.
     */
    private val conferencePeers = LinkedHashMap<String, ConferencePeer>()

    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var localVideoTrack: VideoTrack? = null
    private var peer: PeerConnection? = null
    private var target: Pair<ConversationEntity, DeviceKeyEntity>? = null
    private var conferenceAccepted = false

    private suspend fun createPeer(includeLocalVideo: Boolean): PeerConnection? {
        val rtcConfig = PeerConnection.RTCConfiguration(loadIceServers())
        // A new audio source and track are built on every call, replacing any previous ones.
        audioSource = factory.createAudioSource(MediaConstraints())
        audioTrack = factory.createAudioTrack("familymesh_audio", audioSource).apply { setEnabled(true) }
        if (includeLocalVideo) {
            prepareLocalVideo()
        }
        return factory.createPeerConnection(
            rtcConfig,
            object : PeerConnection.Observer {
                override fun onIceCandidate(candidate: IceCandidate) {
                    // Candidates gathered before a call id exists are dropped, not queued.
                    val id = _call.value.callId ?: return
                    send(CallSignal(id, CallSignalType.ICE, candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex))
                }
                override fun onDataChannel(channel: DataChannel) {
                    target?.second?.deviceId?.let { directChannels.register(it, channel) }
                }
                override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
                    Log.i("FamilyMeshCall", "ICE state=$newState")
                    // While an incoming call is still ringing, ICE changes must not move the state
                    // to CONNECTED or RECONNECTING.
                    if (_call.value.state == CallState.RINGING_IN) return
                    when (newState) {
                        PeerConnection.IceConnectionState.CONNECTED,
                        PeerConnection.IceConnectionState.COMPLETED -> {
                            _call.value = _call.value.copy(state = CallState.CONNECTED)
                            logMediaStatsLater()
                        }
                        PeerConnection.IceConnectionState.DISCONNECTED ->
                            _call.value = _call.value.copy(state = CallState.RECONNECTING)
                        PeerConnection.IceConnectionState.FAILED -> fail("ICE connection failed")
                        else -> Unit
                    }
                    // The call id is read now, so the reconnect attempt is tied to the call that
                    // was active when ICE dropped.
                    if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                        val callId = _call.value.callId
                        scope.launch {
                            reconnectAfterIceDisconnect(callId)
                        }
                    }
                }
                override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
                    Log.i("FamilyMeshCall", "ICE gathering=$newState")
                }
                override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
                    // Only video tracks are published. Remote audio plays through the connection
                    // without being handled here.
                    val videoTrack = receiver.track() as? VideoTrack ?: return
                    publishRemoteVideo(videoTrack)
                }
                override fun onTrack(transceiver: RtpTransceiver) {
                    val track = transceiver.receiver.track()
                    Log.i("FamilyMeshCall", "Remote track kind=${track?.kind()}")
                    val videoTrack = transceiver.receiver.track() as? VideoTrack ?: return
                    publishRemoteVideo(videoTrack)
                }
                override fun onAddStream(stream: MediaStream) {
                    // Any of these three callbacks may deliver the remote video, depending on how
                    // the remote side negotiates.
                    stream.videoTracks.firstOrNull()?.let(::publishRemoteVideo)
                }
                override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit
                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
                override fun onRemoveStream(stream: MediaStream) = Unit
                override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
                override fun onRenegotiationNeeded() = Unit
            },
        )?.also { conn ->
            peer = conn
            // audioTrack was assigned just above, so requireNotNull cannot fail here.
            conn.addTrack(requireNotNull(audioTrack), listOf("familymesh"))
            localVideoTrack?.let { track ->
                conn.addTrack(track, listOf("familymesh-video"))
            }
            // Only the caller opens the direct channel. The callee receives it through
            // onDataChannel, which registers it under the same device id.
            if (!_call.value.incoming) {
                target?.second?.deviceId?.let { deviceId ->
                    conn.createDataChannel("familymesh-direct-v1", DataChannel.Init().apply { ordered = true })
                        ?.let { channel -> directChannels.register(deviceId, channel) }
                }
            }
        }
    }

    /**
     * If the server request fails or returns no servers, one public STUN server is used. Missing
     * credentials become empty strings.
     */
    internal suspend fun loadIceServers(): List<PeerConnection.IceServer> =
        (api.iceServers().getOrNull()?.servers.orEmpty()).map { server ->
            PeerConnection.IceServer.builder(server.urls)
                .setUsername(server.username.orEmpty())
                .setPassword(server.credential.orEmpty())
                .createIceServer()
        }.ifEmpty { listOf(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()) }

    /**
     * Returns early once a track exists, so every conference peer shares the same local audio
     * track.
     */
    private fun prepareLocalAudio() {
        if (audioTrack != null) return
        audioSource = factory.createAudioSource(MediaConstraints())
        audioTrack = factory.createAudioTrack("familymesh_conference_audio", audioSource).apply { setEnabled(true) }
    }

    internal fun createConferencePeer(
        device: DeviceKeyEntity,
        conversation: ConversationEntity?,
        servers: List<PeerConnection.IceServer>,
    ): ConferencePeer? {
        // Repeated calls for the same device return the existing peer, with no second connection.
        conferencePeers[device.deviceId]?.let { return it }
        prepareLocalAudio()
        val deviceId = device.deviceId
        val observer = object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                // Every conference peer signals its candidates under the single shared call id.
                val callId = _call.value.callId ?: return
                send(CallSignal(callId, CallSignalType.ICE, candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex))
            }

            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
                Log.i("FamilyMeshConference", "peer=${deviceId.take(8)} ICE state=$newState")
            }

            override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
            override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit
            override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) = Unit
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
            override fun onAddStream(stream: MediaStream) = Unit
            override fun onRemoveStream(stream: MediaStream) {}
            override fun onDataChannel(channel: DataChannel) {
                directChannels.register(deviceId, channel)
            }

            override fun onRenegotiationNeeded() = Unit
            override fun onTrack(transceiver: RtpTransceiver) {
                val track = transceiver.receiver.track() as? VideoTrack ?: return
                publishConferenceRemoteVideo(deviceId, track)
            }
        }
        // If the factory returns null, nothing is stored or registered.
        val connection = factory.createPeerConnection(PeerConnection.RTCConfiguration(servers), observer) ?: return null
        connection.addTrack(requireNotNull(audioTrack), listOf("familymesh-conference"))
        connection.createDataChannel("familymesh-direct-v1", DataChannel.Init().apply { ordered = true })
            ?.let { channel -> directChannels.register(deviceId, channel) }
        // Before the conference is accepted, new peers carry audio only.
        val videoSender = if (conferenceAccepted) {
            localVideoTrack?.let { connection.addTrack(it, listOf("familymesh-conference-video")) }
        } else null
        return ConferencePeer(device, conversation, connection, videoSender = videoSender).also { peer ->
            conferencePeers[deviceId] = peer
            configureConferenceVideoSender(peer)
        }
    }

    internal fun createConferenceOffer(slot: ConferencePeer, invitation: Boolean) {
        // The call id is captured once, so the offer is sent under the id current when it was
        // requested.
        val callId = _call.value.callId ?: return
        slot.connection.createOffer(object : SdpObserver {
            override fun onCreateSuccess(description: SessionDescription?) {
                val sdp = description ?: return
                slot.connection.setLocalDescription(object : SdpObserver {
                    override fun onSetSuccess() {
                        // The OFFER goes out only after the local description is applied. The
                        // applied description is preferred over the created one.
                        send(CallSignal(callId, CallSignalType.OFFER, slot.connection.localDescription?.description ?: sdp.description))
                    }
                    override fun onSetFailure(error: String?) = fail(error ?: "Conference offer failed")
                    override fun onCreateSuccess(description: SessionDescription?) = Unit
                    override fun onCreateFailure(error: String?) = Unit
                }, sdp)
            }
            override fun onCreateFailure(error: String?) = fail(error ?: "Conference offer failed")
            override fun onSetSuccess() = Unit
            override fun onSetFailure(error: String?) = Unit
        }, MediaConstraints())
    }

    internal fun answerConferencePeer(slot: ConferencePeer) {
        // Answering requires both a stored offer and an applied remote description. Otherwise this
        // is a no-op.
        if (slot.pendingOffer == null || !slot.remoteDescriptionReady) return
        prepareLocalAudio()
        prepareLocalVideo()
        // The camera is placed on the video transceiver the remote offer already created, so the
        // answer does not add a new video section. addTrack is used only when no live video
        // transceiver exists.
        localVideoTrack?.let { track ->
            val videoTransceiver = slot.connection.transceivers.firstOrNull { transceiver ->
                transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO &&
                    !transceiver.isStopped
            }
            val cameraAttached: Boolean
            if (videoTransceiver != null) {
                videoTransceiver.sender.setStreams(listOf("familymesh-conference-video"))
                // false keeps ownership of the track, so the sender will not dispose the camera
                // track.
                cameraAttached = videoTransceiver.sender.setTrack(track, false)
                slot.videoSender = videoTransceiver.sender
                // The offered transceiver may be receive-only, so it is set to send and receive.
                val directionConfigured = videoTransceiver.setDirection(
                    RtpTransceiver.RtpTransceiverDirection.SEND_RECV,
                )
                Log.i(
                    "FamilyMeshConference",
                    "peer=${slot.device.deviceId.take(8)} cameraAttached=$cameraAttached directionSet=$directionConfigured",
                )
                if (!cameraAttached) {
                    Log.w("FamilyMeshConference", "peer=${slot.device.deviceId.take(8)} could not attach camera to offered video transceiver")
                }
            } else {
                slot.videoSender = slot.connection.addTrack(
                    track,
                    listOf("familymesh-conference-video"),
                )
            }
            configureConferenceVideoSender(slot)
        }
        // If no call id exists, the camera stays attached but no answer is sent.
        val callId = _call.value.callId ?: return
        slot.connection.createAnswer(
            object : SdpObserver {
                override fun onCreateSuccess(description: SessionDescription?) {
                    val sdp = description ?: return
                    slot.connection.setLocalDescription(object : SdpObserver {
                        override fun onSetSuccess() {
                            // pendingOffer is cleared only after success. After any failure the
                            // guard above still passes, so answering can be retried.
                            slot.pendingOffer = null
                            send(CallSignal(callId, CallSignalType.ANSWER, slot.connection.localDescription?.description ?: sdp.description))
                        }
                        override fun onSetFailure(error: String?) = Unit
                        override fun onCreateSuccess(description: SessionDescription?) = Unit
                        override fun onCreateFailure(error: String?) = Unit
                    }, sdp)
                }
                override fun onCreateFailure(error: String?) = Unit
                override fun onSetSuccess() = Unit
                override fun onSetFailure(error: String?) = Unit
            },
            MediaConstraints(),
        )
    }

    internal fun publishConferenceRemoteVideo(deviceId: String, track: VideoTrack) {
        // Observer callbacks arrive on a WebRTC thread, so publishing is moved onto the scope's
        // main dispatcher.
        scope.launch {
            Log.i("FamilyMeshConference", "peer=${deviceId.take(8)} remote video track=${track.id()}")
            publishRemoteVideo(track)
        }
    }
}
