package family.mesh.voice

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.PowerManager
import dagger.hilt.android.qualifiers.ApplicationContext
import family.mesh.data.ConversationEntity
import family.mesh.data.DeviceKeyEntity
import family.mesh.data.FamilyMeshDao
import family.mesh.data.MessageRepository
import family.mesh.data.SessionStore
import family.mesh.model.CallState
import family.mesh.network.FamilyMeshApi
import family.mesh.network.IncomingEnvelopeProcessor
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

@Singleton
class WebRtcCallManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: FamilyMeshApi,
    private val incoming: IncomingEnvelopeProcessor,
    private val messages: MessageRepository,
    private val dao: FamilyMeshDao,
    private val sessions: SessionStore,
    signals: CallSignalBus,
    directSignals: DirectSignalBus,
    private val directChannels: RtcDirectChannelHub
) {
    private companion object {
        const val ADAPTIVE_VIDEO_POLL_MILLIS = 2_000L
        const val ADAPTIVE_VIDEO_LOSS_THRESHOLD = 0.06
        const val ADAPTIVE_VIDEO_RTT_THRESHOLD_SECONDS = 0.45
        /**
         * Example: a 1,000,000 bps video target scaled by this factor becomes 700,000 bps.
         */
        const val ADAPTIVE_VIDEO_DEGRADE_FACTOR = 0.70
        const val ADAPTIVE_VIDEO_RECOVERY_SAMPLES = 3
        const val ADAPTIVE_VIDEO_RECOVERY_STEP_BPS = 60_000
        const val ADAPTIVE_VIDEO_MIN_CHANGE_BPS = 25_000
        const val MIN_CONFERENCE_VIDEO_BITRATE_BPS = 90_000

        const val CONFERENCE_TOTAL_UPLOAD_BUDGET_BPS = 1_600_000
        const val ACTIVE_SPEAKER_POLL_MILLIS = 350L
        /**
         * A 900 ms hold spans about 2.6 polls at 350 ms.
         */
        const val ACTIVE_SPEAKER_HOLD_MILLIS = 900L
        const val ACTIVE_SPEAKER_AUDIO_LEVEL = 0.018
        const val LOCAL_SPEAKER_POLL_MILLIS = 140L
        const val LOCAL_SPEAKER_AUDIO_LEVEL = 0.035

        // Conference chat caps.
        const val MAX_CONFERENCE_CHAT_MESSAGES = 200
        const val MAX_CONFERENCE_CHAT_LENGTH = 1000

        // 10-minute window for rejoining an ended conference.
        const val REJOIN_WINDOW_MILLIS = 10L * 60L * 1000L
        const val REJOIN_RESPONSE_TIMEOUT_MILLIS = 15_000L
        const val CALL_CHANNEL = "familymesh_calls"
        const val INCOMING_CALL_NOTIFICATION_ID = 9400
    }

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the signal collectors started
     * in init. Main.immediate runs the work inline when already on the main thread instead of
     * posting it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val audioManager = context.getSystemService(AudioManager::class.java)
    private val eglBase = EglBase.create()
    val eglContext: EglBase.Context get() = eglBase.eglBaseContext
    private val factory: PeerConnectionFactory
    private val audioModule: org.webrtc.audio.AudioDeviceModule
    private var peer: PeerConnection? = null

    private var target: Pair<ConversationEntity, DeviceKeyEntity>? = null
    private var pendingOffer: SessionDescription? = null
    private var remoteDescriptionReady = false
    private var acceptRequested = false

    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var videoCapturer: VideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var localVideoTrack: VideoTrack? = null
    internal var remoteVideoTrack: VideoTrack? = null
    private var videoSpeakerConfigured = false

    private var ringtone: android.media.Ringtone? = null
    private var ringbackTone: ToneGenerator? = null
    private var ringbackJob: Job? = null
    private var incomingWakeLock: PowerManager.WakeLock? = null
    /**
     * This stays MODE_NORMAL until some earlier mode is stored here.
     */
    private var previousAudioMode = AudioManager.MODE_NORMAL
    private var previousCommunicationDevice: AudioDeviceInfo? = null
    private var previousSpeakerphoneOn = false

    // Group-call state, kept apart from the 1:1 `peer`.
    private val conferencePeers = LinkedHashMap<String, ConferencePeer>()
    private var conferenceOwner = false
    private var conferenceAccepted = false
    private var conferenceInviterDeviceId: String? = null
    private val conferenceTargets = LinkedHashMap<String, Pair<ConversationEntity, DeviceKeyEntity>>()
    private val conferenceJoined = LinkedHashSet<String>()
    private val pendingConferenceIce = LinkedHashMap<Pair<String, String>, List<IceCandidate>>()
    private var conferenceRoster = setOf<String>()
    private val speakingUntilByDevice = mutableMapOf<String, Long>()
    private var conferenceDefaultMicrophoneEnabled = true
    private var savedConference: SavedConference? = null

    // Active-speaker detector.
    private var activeSpeakerJob: Job? = null
    private var adaptiveVideoJob: Job? = null

    // Last time the local speaking state was updated from microphone samples.
    @Volatile
    private var lastLocalSpeakingUpdateAt: Long = 0L

    private var rejoinRequestedCallId: String? = null

    /**
     * This is the mutable state inside the module. Observers elsewhere read the read-only call
     * flow.
     */
    internal val _call = MutableStateFlow(ActiveCall())
    val call: StateFlow<ActiveCall> = _call.asStateFlow()

    /**
     * The most recently ended conference that can still be rejoined.
     */
    private val _rejoinableConference = MutableStateFlow<RejoinableConference?>(null)
    val rejoinableConference: StateFlow<RejoinableConference?> = _rejoinableConference.asStateFlow()

    internal var ownUserId: String? = null

    internal var ownDeviceId: String? = null

    // Direct-channel peer connections.
    private val directPeers = LinkedHashMap<String, DirectPeer>()

    private val orphanDirectIce = LinkedHashMap<Pair<String, String>, List<IceCandidate>>()

    init {
        // The library must be initialized before the audio module and factory below are built, so
        // this call has to stay first in init.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                .setEnableInternalTracer(false)
                .createInitializationOptions()
        )
        // Microphone samples feed local speech detection.
        audioModule = JavaAudioDeviceModule.builder(context.applicationContext)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .setSamplesReadyCallback { samples -> detectLocalSpeech(samples.data) }
            .createAudioDeviceModule()
        // The encoder and decoder factories are built on the same EGL context that eglContext
        // exposes, so renderers given eglContext share it with them. The two true flags enable the
        // Intel VP8 encoder and H.264 High profile.
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioModule)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
        // These three collectors start once for the singleton, so signals and connection requests
        // are handled even while no call is active.
        scope.launch { signals.events.collect { handleSignal(it) } }
        scope.launch { directSignals.events.collect { handleDirectSignal(it) } }
        scope.launch { directChannels.connectionRequests.collect { handleConnectionRequest(it) } }
    }

    fun start(conversation: ConversationEntity, device: DeviceKeyEntity, peerName: String, video: Boolean = false) {
        // A start while a call is in any state other than IDLE, ENDED or FAILED is dropped
        // silently. The caller gets no callback and no error.
        if (_call.value.state !in setOf(CallState.IDLE, CallState.ENDED, CallState.FAILED)) return
        scope.launch {
            incoming.expediteFor()
            // Each start makes a fresh random call id. Target is overwritten even if a previous
            // call left a value behind.
            val callId = UUID.randomUUID().toString()
            target = conversation to device
            _call.value = ActiveCall(
                callId = callId,
                peerName = peerName,
                state = CallState.RINGING_OUT,
                videoRequested = video,
                peerUserId = device.userId
            )
            if (video) routeVideoToSpeaker()
            val connection = createPeer(video)
            // A null connection ends the attempt here, after the state was already set to
            // RINGING_OUT.
            if (connection == null) {
                fail("WebRTC peer could not be created")
                return@launch
            }
            // Only the create callbacks fire for createOffer. The set callbacks are never used by
            // this observer, so they stay empty.
            connection.createOffer(object : SdpObserver {
                override fun onCreateSuccess(description: SessionDescription) {
                    onOfferCreated(connection, callId, video, description)
                }

                override fun onSetSuccess() = Unit

                // A null error from the library falls back to a fixed message, so fail always gets
                // text.
                override fun onCreateFailure(error: String?) {
                    fail(error ?: "Offer could not be created")
                }

                override fun onSetFailure(error: String?) = Unit
            }, MediaConstraints())
        }
    }
}
