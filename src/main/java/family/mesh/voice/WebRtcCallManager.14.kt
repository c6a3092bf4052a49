package family.mesh.voice

import android.content.Context
import android.util.Log
import family.mesh.data.ConversationEntity
import family.mesh.data.DeviceKeyEntity
import family.mesh.data.MessageRepository
import family.mesh.model.CallSignal
import family.mesh.model.CallState
import family.mesh.network.FamilyMeshApi
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

@Singleton
class WebRtcCallManager(
    private val context: Context,
    private val api: FamilyMeshApi,
    private val messages: MessageRepository
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val eglBase = EglBase.create()
    private var peer: PeerConnection? = null
    private var videoCapturer: VideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private val conferencePeers = linkedMapOf<String, ConferencePeer>()
    private val conferenceTargets = linkedMapOf<String, Pair<ConversationEntity, DeviceKeyEntity>>()
    private val conferenceJoined = linkedSetOf<String>()
    private val pendingConferenceIce = linkedMapOf<Pair<String, String>, List<IceCandidate>>()
    private var conferenceRoster: Set<String> = emptySet()
    private val speakingUntilByDevice = mutableMapOf<String, Long>()
    private var activeSpeakerJob: Job? = null
    private var conferenceDefaultMicrophoneEnabled: Boolean = true
    private var adaptiveVideoJob: Job? = null
    private var pendingOffer: SessionDescription? = null
    private var target: Pair<ConversationEntity, DeviceKeyEntity>? = null
    private var acceptRequested = false
    private var remoteDescriptionReady = false
    private var ownUserId: String? = null
    private var ownDeviceId: String? = null
    private var conferenceOwner = false
    private var conferenceAccepted = false
    private var conferenceInviterDeviceId: String? = null
    private var savedConference: SavedConference? = null
    private var rejoinRequestedCallId: String? = null
    private var localVideoTrack: VideoTrack? = null
    private val _call = MutableStateFlow(ActiveCall())
    private val _rejoinableConference = MutableStateFlow<RejoinableConference?>(null)
    private fun removeConferencePeer(deviceId: String) {
        // Computed before the removal, so the host check still holds after the device's entries
        // are gone.
        val hostLeft = deviceId == conferenceInviterDeviceId
        conferencePeers.remove(deviceId)?.let { closed ->
            closed.connection.close()
            closed.connection.dispose()
        }
        conferenceJoined.remove(deviceId)
        // Marked disconnected before the check below, so the leaving device never counts as still
        // connected.
        updateConferenceParticipant(deviceId, false)
        // A guest ends the conference once the inviting device is gone and nobody else is still connected.
        if (!conferenceOwner && conferenceAccepted && hostLeft &&
            _call.value.participants.none { it.deviceId != deviceId && it.connected }
        ) {
            // The rejoin offer is cleared as well, so a conference ended this way is not offered
            // again.
            clearRejoinableConference(); close(CallState.ENDED)
        }
    }

    /**
     * Unlike removeConferencePeer, this drops every trace of the device: target, roster entry,
     * queued ICE, speaking state and its entry in the participant list.
     */
    private fun removeConferenceParticipant(deviceId: String) {
        conferencePeers.remove(deviceId)?.connection?.also { it.close(); it.dispose() }
        conferenceTargets.remove(deviceId)
        conferenceJoined.remove(deviceId)
        conferenceRoster = conferenceRoster - deviceId
        // Snapshot the matching keys first, because removing entries while iterating the live key
        // set would throw. The second half of each key is the device id.
        pendingConferenceIce.keys.filter { it.second == deviceId }.forEach { pendingConferenceIce.remove(it) }
        speakingUntilByDevice.remove(deviceId)
        _call.value = _call.value.copy(participants = _call.value.participants.filterNot { it.deviceId == deviceId })
        applyConferenceCaptureProfile()
    }

    /**
     * Property initializers run in declaration order, so eglBase is already created here.
     */
    private val factory = run {
        val options = PeerConnectionFactory.InitializationOptions.builder(context)
            .setEnableInternalTracer(false)
            .setFieldTrials("WebRTC-H264HighProfile/Enabled/WebRTC-Audio-SetOutputDeviceBestAvailable/Enabled/")
            .createInitializationOptions()
        // Initialization has to happen before the builder creates a factory.
        PeerConnectionFactory.initialize(options)
        PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
    }

    private companion object

    private fun publishRemoteVideo(track: VideoTrack) {
        // Published from the main-dispatcher scope, so the state update runs on the main thread
        // whatever thread calls this.
        scope.launch { _call.value = _call.value.copy(remoteVideoTrack = track) }
    }

    // Logs video RTP and candidate-pair stats a few seconds after the call is up.
    private fun logMediaStatsLater() {
        scope.launch {
            delay(3000)
            peer?.getStats { report ->
                report.statsMap.values
                    .filter { it.type in setOf("inbound-rtp", "outbound-rtp", "candidate-pair") }
                    .forEach { stats ->
                        val kind = stats.members["kind"] ?: stats.members["mediaType"]
                        if (kind == "video" || stats.type == "candidate-pair") {
                            Log.i("FamilyMeshCall", "RTC ${stats.type}: ${stats.members}")
                        }
                    }
            }
        }
    }

    private fun prepareLocalVideo() {
        // Repeated calls reuse the existing track instead of opening the camera again.
        if (localVideoTrack != null) return
        val enumerator = if (Camera2Enumerator.isSupported(context)) Camera2Enumerator(context) else Camera1Enumerator(false)
        // Prefer a front-facing camera, then any camera. With none, no video track is created.
        val name = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) } ?: enumerator.deviceNames.firstOrNull() ?: return
        val capturer = enumerator.createCapturer(name, null) ?: return
        val source = factory.createVideoSource(false)
        val helper = SurfaceTextureHelper.create("FamilyMeshCamera", eglBase.eglBaseContext)
        // The capturer has to be initialized with the helper and source before capture starts.
        capturer.initialize(helper, context, source.capturerObserver)
        // 640x480 at 24 frames per second.
        capturer.startCapture(640, 480, 24)
        videoCapturer = capturer; videoSource = source; surfaceTextureHelper = helper
        val track = factory.createVideoTrack("familymesh_video", source).apply { setEnabled(true) }
        _call.value = _call.value.copy(localVideoTrack = track)
        // Set last, so an early return above leaves it null and a later call can try again.
        localVideoTrack = track
    }

    private fun send(signal: CallSignal) {
        // Without a target, the signal is dropped silently.
        val t = target ?: return
        // A signaling failure fails the whole call, not just this message.
        scope.launch { messages.sendCallSignal(t.first, t.second.deviceId, api.json.encodeToString(signal)).onFailure { fail(it.message ?: "Signaling failed") } }
    }

    private fun fail(message: String) { scope.launch {
        stopRingtone(); stopRingback(); cancelIncomingCallNotification()
        disposeConferencePeers(); disposePeer()
        clearConferenceState()
        _call.value = ActiveCall(state = CallState.FAILED, error = message)
    } }

    private fun close(state: CallState, message: String? = null) { scope.launch {
        stopRingtone(); stopRingback(); cancelIncomingCallNotification()
        disposeConferencePeers(); disposePeer(); pendingOffer = null; remoteDescriptionReady = false
        acceptRequested = false; target = null
        clearConferenceState()
        // The whole ActiveCall is replaced, dropping tracks and participants.
        _call.value = ActiveCall(state = state, error = message)
    } }

    /**
     * Runs at once rather than through the scope, and leaves a default ActiveCall instead of an
     * ended state.
     */
    private fun resetPeerForReplacement() { stopRingtone(); stopRingback(); cancelIncomingCallNotification(); disposeConferencePeers(); disposePeer(); pendingOffer = null; remoteDescriptionReady = false; acceptRequested = false; target = null; clearConferenceState(); _call.value = ActiveCall() }

    /**
     * Copy and clear the map before closing, so the map is already empty while connections are
     * closed.
     */
    private fun disposeConferencePeers() { conferencePeers.values.toList().also { conferencePeers.clear() }.forEach { it.connection.close(); it.connection.dispose() } }
    /**
     * The saved conference survives this reset, but any pending rejoin request does not.
     */
    private fun clearConferenceState() { activeSpeakerJob?.cancel(); activeSpeakerJob = null; adaptiveVideoJob?.cancel(); adaptiveVideoJob = null; speakingUntilByDevice.clear(); conferenceDefaultMicrophoneEnabled = true; conferenceTargets.clear(); conferenceJoined.clear(); conferenceRoster = emptySet(); pendingConferenceIce.clear(); conferenceAccepted = false; conferenceOwner = false; conferenceInviterDeviceId = null; ownDeviceId = null; ownUserId = null; rejoinRequestedCallId = null }
    private fun clearRejoinableConference() { savedConference = null; rejoinRequestedCallId = null; _rejoinableConference.value = null }
}
