/*
 * Runs every call in the app over WebRTC: one-to-one calls on a single PeerConnection, mesh
 * conferences with one PeerConnection per remote device, and direct data-channel links used
 * outside calls. Signals from the call and direct buses arrive through collectors started in init.
 * They are dispatched by onSignal, onConferenceSignal and onDirectSignal, which drive the SDP
 * offer/answer and ICE exchange; replies leave through send, sendConferenceTo and
 * sendDirectControl. The UI sees call state only through the _call StateFlow, which each step
 * replaces with a copied ActiveCall, while the conference maps and flags are plain fields changed
 * mostly inside the main-dispatcher scope. A call ends through fail or close, which release peers,
 * local media, audio routing, ringing and conference state before publishing the final state.
 */
package family.mesh.voice

import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import family.mesh.IncomingCallActivity
import family.mesh.R
import family.mesh.data.ConversationEntity
import family.mesh.data.DeviceKeyEntity
import family.mesh.data.FamilyMeshDao
import family.mesh.data.MessageRepository
import family.mesh.data.SessionStore
import family.mesh.localization.localized
import family.mesh.model.CallSignal
import family.mesh.model.CallSignalType
import family.mesh.model.CallState
import family.mesh.network.FamilyMeshApi
import family.mesh.network.IncomingEnvelopeProcessor
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Picks one tile per remote user. Entries for the local device or the local user are dropped, the
 * rest are grouped by userId, and each group keeps its best-ranked device. For example, a user
 * with a connected audio-only phone (rank 2) and a disconnected tablet with video (rank 1) is
 * shown by the phone. maxBy keeps the first of equal ranks, so list order breaks ties, and groups
 * keep the order in which each user first appears.
 */
internal fun selectVisibleConferenceParticipants(
    participants: List<RemoteCallParticipant>,
    localDeviceId: String?,
    localUserId: String?,
): List<RemoteCallParticipant> {
    // When localUserId is null only the device filter applies, so every other device stays a
    // candidate.
    return participants
        .filter { it.deviceId != localDeviceId && (localUserId == null || it.userId != localUserId) }
        .groupBy { it.userId }
        .values
        .map { candidates ->
            // Prefer connected devices with video, then connected, then video-only.
            candidates.maxBy { candidate ->
                when {
                    candidate.connected && candidate.videoTrack != null -> 3
                    candidate.connected -> 2
                    candidate.videoTrack != null -> 1
                    else -> 0
                }
            }
        }
}

/**
 * Singleton, so one PeerConnectionFactory, EGL context and audio device module serve every call
 * for the lifetime of the application component. The init block starts the signal collectors, so
 * merely injecting the manager is enough for incoming calls to be handled.
 */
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
    internal val directChannels: RtcDirectChannelHub
) {
    private companion object {
        const val ADAPTIVE_VIDEO_POLL_MILLIS = 2_000L
        /**
         * Loss is a fraction (0.06 means 6 % of packets), round-trip time is in seconds, and a
         * degrading step keeps 70 % of the current cap.
         */
        const val ADAPTIVE_VIDEO_LOSS_THRESHOLD = 0.06
        const val ADAPTIVE_VIDEO_RTT_THRESHOLD_SECONDS = 0.45
        const val ADAPTIVE_VIDEO_DEGRADE_FACTOR = 0.70
        /**
         * At the 2 s poll, three healthy samples in a row (about 6 s of good network) earn one
         * upward step of at least 60 kbps.
         */
        const val ADAPTIVE_VIDEO_RECOVERY_SAMPLES = 3
        const val ADAPTIVE_VIDEO_RECOVERY_STEP_BPS = 60_000
        /**
         * Raises smaller than this are not applied. Any lowering is applied regardless of size, so
         * the adapter reacts fully to trouble but ignores tiny gains.
         */
        const val ADAPTIVE_VIDEO_MIN_CHANGE_BPS = 25_000
        /**
         * Floor for every conference video cap, both after degrading and in the per-participant
         * base bitrate.
         */
        const val MIN_CONFERENCE_VIDEO_BITRATE_BPS = 90_000

        /**
         * Shared by all remote peers. With 4 remote devices each gets 1,600,000 / 4 = 400,000 bps
         * before the tier cap of 320,000 lowers it further.
         */
        const val CONFERENCE_TOTAL_UPLOAD_BUDGET_BPS = 1_600_000
        /**
         * The active-speaker loop asks every conference peer for stats at this interval.
         */
        const val ACTIVE_SPEAKER_POLL_MILLIS = 350L
        const val ACTIVE_SPEAKER_HOLD_MILLIS = 900L
        const val ACTIVE_SPEAKER_AUDIO_LEVEL = 0.018
        /**
         * Local speech is measured from microphone buffers at most once per 140 ms. The level it
         * is compared with is an RMS scaled to 0..1.
         */
        const val LOCAL_SPEAKER_POLL_MILLIS = 140L
        const val LOCAL_SPEAKER_AUDIO_LEVEL = 0.035

        // Conference chat caps.
        const val MAX_CONFERENCE_CHAT_MESSAGES = 200
        /**
         * Chat text is trimmed and cut to this many characters both when sending and when
         * receiving.
         */
        const val MAX_CONFERENCE_CHAT_LENGTH = 1000

        // 10-minute window for rejoining an ended conference.
        const val REJOIN_WINDOW_MILLIS = 10L * 60L * 1000L
        /**
         * How long a rejoin request waits for any conference peer to appear before the rejoin is
         * given up as failed.
         */
        const val REJOIN_RESPONSE_TIMEOUT_MILLIS = 15_000L
        const val CALL_CHANNEL = "familymesh_calls"
        /**
         * A fixed notification id lets cancelIncomingCallNotification remove the ringing
         * notification without remembering which one was posted.
         */
        const val INCOMING_CALL_NOTIFICATION_ID = 9400
        const val TAG = "FamilyMeshConference"
    }

    /**
     * Main.immediate runs work on the main thread, inline when already there, so the plain maps
     * below are changed from one thread. SupervisorJob keeps a failing child from cancelling the
     * signal collectors.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val audioManager = context.getSystemService(AudioManager::class.java)
    /**
     * One EGL context is shared by the camera texture helper and the encoder and decoder
     * factories, and is exposed as eglContext.
     */
    private val eglBase = EglBase.create()
    val eglContext: EglBase.Context get() = eglBase.eglBaseContext
    private val factory: PeerConnectionFactory
    private val audioModule: org.webrtc.audio.AudioDeviceModule
    /**
     * The one-to-one call's connection. Conference connections live in conferencePeers and direct
     * links in directPeers.
     */
    private var peer: PeerConnection? = null

    /**
     * Recipient of one-to-one signals. send drops a signal while this is null.
     */
    private var target: Pair<ConversationEntity, DeviceKeyEntity>? = null
    /**
     * pendingOffer holds a received offer until completeAccept answers it. remoteDescriptionReady
     * and acceptRequested let an accept that comes before setRemoteDescription has finished be
     * recorded instead of answered at once.
     */
    private var pendingOffer: SessionDescription? = null
    internal var remoteDescriptionReady = false
    internal var acceptRequested = false

    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var videoCapturer: VideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var localVideoTrack: VideoTrack? = null
    internal var remoteVideoTrack: VideoTrack? = null
    /**
     * Guards routeVideoToSpeaker and restoreAudioRoute, so the previous audio mode is saved once
     * and put back once per call.
     */
    private var videoSpeakerConfigured = false

    private var ringtone: android.media.Ringtone? = null
    private var ringbackTone: ToneGenerator? = null
    private var ringbackJob: Job? = null
    private var incomingWakeLock: PowerManager.WakeLock? = null
    /**
     * Audio mode, communication device (API 31+) or speakerphone flag (older APIs) saved before
     * switching to the speaker; restoreAudioRoute puts them back.
     */
    private var previousAudioMode = AudioManager.MODE_NORMAL
    private var previousCommunicationDevice: AudioDeviceInfo? = null
    private var previousSpeakerphoneOn = false

    // Group-call state, kept apart from the 1:1 `peer`.
    private val conferencePeers = LinkedHashMap<String, ConferencePeer>()
    /**
     * True only on the device that started the conference. It gates the moderation methods and
     * decides whether leaving saves a rejoin entry.
     */
    internal var conferenceOwner = false
    /**
     * Set once the local user has joined, whether by starting, accepting or rejoining. It gates
     * both polling loops, chat and whether new peers get the camera track.
     */
    internal var conferenceAccepted = false
    /**
     * The only device whose MODERATION and REMOVE_PARTICIPANT commands are obeyed, and whose
     * departure can end the call for a guest.
     */
    private var conferenceInviterDeviceId: String? = null
    /**
     * Devices that conference signals can be addressed to. sendConferenceTo silently skips any
     * device missing here.
     */
    internal val conferenceTargets = LinkedHashMap<String, Pair<ConversationEntity, DeviceKeyEntity>>()
    /**
     * Devices known to have accepted. connectJoinedConferencePeers dials those that still lack a
     * connection.
     */
    internal val conferenceJoined = LinkedHashSet<String>()
    /**
     * Keyed by (callId, deviceId). Holds candidates that came before the remote description, or
     * that the connection refused, until a flush.
     */
    private val pendingConferenceIce = LinkedHashMap<Pair<String, String>, MutableList<IceCandidate>>()
    /**
     * Every device announced for the conference, including this one. It is sent with a rejoin
     * request and saved for later rejoining.
     */
    internal var conferenceRoster = setOf<String>()
    /**
     * Epoch milliseconds until which each device counts as speaking.
     */
    internal val speakingUntilByDevice = mutableMapOf<String, Long>()
    /**
     * Last value chosen by setAllConferenceParticipantMicrophones; clearing the conference state
     * resets it to true.
     */
    internal var conferenceDefaultMicrophoneEnabled = true
    /**
     * Snapshot taken when an accepted guest hangs up; rejoinConference rebuilds the conference
     * from it.
     */
    private var savedConference: SavedConference? = null

    // Active-speaker detector.
    private var activeSpeakerJob: Job? = null
    private var adaptiveVideoJob: Job? = null

    // Last time the local speaking state was updated from microphone samples.
    @Volatile
    private var lastLocalSpeakingUpdateAt: Long = 0L

    /**
     * Set while a rejoin request is outstanding. The REJECT handling, receiveConferenceOffer and
     * the rejoin timeout each compare it with the call id.
     */
    private var rejoinRequestedCallId: String? = null

    /**
     * Internal so the extension functions in this package can read and check the current call.
     */
    internal val _call = MutableStateFlow(ActiveCall())
    val call: StateFlow<ActiveCall> = _call.asStateFlow()

    /**
     * The most recently ended conference that can still be rejoined.
     */
    private val _rejoinableConference = MutableStateFlow<RejoinableConference?>(null)
    val rejoinableConference: StateFlow<RejoinableConference?> = _rejoinableConference.asStateFlow()

    /**
     * Copied from the session when a conference is started, rejoined or offered, and cleared with
     * the conference state, so it is null outside conferences.
     */
    internal var ownUserId: String? = null

    internal var ownDeviceId: String? = null

    // Direct-channel peer connections.
    internal val directPeers = LinkedHashMap<String, DirectPeer>()
    // Direct signals and connection requests are handled one at a time: each looks at directPeers,
    // then waits for the ICE servers before it stores its new slot.
    private val directSetup = Mutex()

    /**
     * Candidates that came before any peer existed for their session, keyed by (deviceId,
     * sessionId).
     */
    private val orphanDirectIce = LinkedHashMap<Pair<String, String>, MutableList<IceCandidate>>()

    /**
     * Everything here runs once. The factory needs the global initialize call first, and the audio
     * module must exist before the factory that uses it.
     */
    init {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                .setEnableInternalTracer(false)
                .setFieldTrials("WebRTC-H264HighProfile/Enabled/WebRTC-Audio-SetOutputDeviceBestAvailable/Enabled/")
                .createInitializationOptions()
        )
        // Microphone samples feed local speech detection.
        audioModule = JavaAudioDeviceModule.builder(context.applicationContext)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .setSamplesReadyCallback { samples -> detectLocalSpeech(samples.data) }
            .createAudioDeviceModule()
        // The factory uses the audio module above, so its mute calls and its sample callback apply
        // to every call's audio.
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioModule)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
        // Call signals are handled one after another in arrival order, because collect waits for
        // each suspending onSignal, including its database and ICE-server lookups.
        scope.launch { signals.events.collect { onSignal(it) } }
        scope.launch { directSignals.events.collect { directSetup.withLock { onDirectSignal(it) } } }
        scope.launch { directChannels.connectionRequests.collect { directSetup.withLock { ensureDirectPeer(it) } } }
    }

    /**
     * Starts an outgoing one-to-one call. It is ignored unless the last call is idle, ended or
     * failed. A fresh UUID becomes the callId. target is set before createPeer, because the peer's
     * data channel and ICE signals need a recipient. The offer is created only once the
     * connection, with local audio and the camera for video, exists.
     */
    fun start(conversation: ConversationEntity, device: DeviceKeyEntity, peerName: String, video: Boolean = false) {
        if (_call.value.state !in setOf(CallState.IDLE, CallState.ENDED, CallState.FAILED)) return
        scope.launch {
            incoming.expediteFor()
            val callId = UUID.randomUUID().toString()
            target = conversation to device
            _call.value = ActiveCall(
                callId = callId,
                peerName = peerName,
                state = CallState.RINGING_OUT,
                video = video,
                peerUserId = device.userId
            )
            if (video) routeVideoToSpeaker()
            val connection = createPeer(video)
            if (connection == null) {
                fail("WebRTC peer could not be created")
                return@launch
            }
            // Only the create callbacks matter here, since this observer is used just for
            // createOffer.
            connection.createOffer(object : SdpObserver {
                override fun onCreateSuccess(description: SessionDescription) {
                    // Hands the offer to StartOfferObserver together with the connection and this
                    // call's id.
                    StartOfferObserver(this@WebRtcCallManager, connection, callId, video).onCreateSuccess(description)
                }

                override fun onSetSuccess() = Unit

                override fun onCreateFailure(error: String?) {
                    fail(error ?: "Offer could not be created")
                }

                override fun onSetFailure(error: String?) = Unit
            }, MediaConstraints())
        }
    }

    /**
     * Starts a conference as its owner. Targets are deduplicated by deviceId and limited to
     * trusted, unrevoked keys. After the session is loaded, the local device and every device of
     * the local user are removed as well. For example, targets [A, A, B revoked, own tablet] leave
     * only A. Each remaining device gets its own peer and an invitation offer; if no peer could be
     * created, the call fails.
     */
    fun startConference(targets: List<Pair<ConversationEntity, DeviceKeyEntity>>) {
        if (_call.value.state !in setOf(CallState.IDLE, CallState.ENDED, CallState.FAILED)) return
        val unique = targets.distinctBy { it.second.deviceId }.filter { (_, device) ->
            device.revokedAt == null && device.trustedAt != null
        }
        // Returns before any state changes, so an empty selection leaves the current idle, ended
        // or failed state untouched.
        if (unique.isEmpty()) return
        scope.launch {
            incoming.expediteFor()
            val session = sessions.session.first()
            ownDeviceId = session.deviceId
            ownUserId = session.userId
            val eligible = unique.filter { (_, device) ->
                device.deviceId != session.deviceId &&
                    (session.userId == null || device.userId != session.userId)
            }
            // A selection made only of this user's devices is dropped here, after the session read
            // but still before any state changes.
            if (eligible.isEmpty()) return@launch
            val callId = java.util.UUID.randomUUID().toString()
            conferenceOwner = true
            // Starting a new conference forgets any saved rejoin entry.
            clearRejoinableConference()
            conferenceAccepted = true
            conferenceInviterDeviceId = session.deviceId
            conferenceTargets.clear()
            eligible.forEach { conferenceTargets[it.second.deviceId] = it }
            // The roster includes this device, so it appears in the JOIN and rejoin lists.
            conferenceRoster = (eligible.map { it.second.deviceId } + session.deviceId).toSet()
            conferenceJoined.clear()
            conferenceJoined += session.deviceId
            _call.value = ActiveCall(
                callId, "Семейная конференция", CallState.RINGING_OUT,
                conference = true,
                participants = eligible.map { (_, device) ->
                    RemoteCallParticipant(
                        device.deviceId, device.userId,
                        device.displayName ?: "Родственник"
                    )
                }.toList(),
                localVideoEnabled = true,
                localMicrophoneEnabled = true,
                isConferenceOwner = true,
                localDeviceId = ownDeviceId,
                localUserId = ownUserId
            )
            // Local audio and camera are prepared before the peers, and conferenceAccepted is
            // already true, so createConferencePeer attaches both tracks to each new connection.
            routeVideoToSpeaker()
            prepareLocalAudio()
            prepareLocalVideo()
            // This also restarts the adaptive video loop and applies the capture profile for the
            // current participant count.
            startActiveSpeakerDetection()
            // ICE servers are fetched once and reused for every invited peer.
            val iceServers = loadIceServers()
            eligible.forEach { (conversation, device) ->
                val slot = createConferencePeer(device, conversation, iceServers) ?: return@forEach
                createConferenceOffer(slot, invitation = true)
            }
            if (conferencePeers.isEmpty()) fail("Не удалось создать конференцию")
        }
    }

    /**
     * Invites more devices into an ongoing conference. Any participant who has accepted may do
     * this, not only the owner. Eligibility is the same as in startConference, plus a check that
     * no connection to the device exists yet. New devices are added to the targets, the roster and
     * the visible participant list, where existing entries keep their current flags through
     * putIfAbsent. Each new device then gets an invitation offer.
     */
    fun addConferenceParticipants(targets: List<Pair<ConversationEntity, DeviceKeyEntity>>) {
        if (!_call.value.conference || !conferenceAccepted || _call.value.state !in setOf(CallState.RINGING_OUT, CallState.CONNECTING, CallState.CONNECTED, CallState.RECONNECTING)) return
        scope.launch {
            incoming.expediteFor()
            val session = sessions.session.first()
            val eligible = targets.distinctBy { it.second.deviceId }.filter { (_, device) ->
                device.deviceId != session.deviceId && device.revokedAt == null && device.trustedAt != null &&
                    (session.userId == null || device.userId != session.userId) &&
                    device.deviceId !in conferencePeers
            }
            if (eligible.isEmpty()) return@launch
            eligible.forEach { (conversation, device) -> conferenceTargets[device.deviceId] = conversation to device }
            conferenceRoster = conferenceRoster + eligible.map { it.second.deviceId }
            // update recomputes from the latest value, so participant changes made between the
            // read and the write are not lost.
            _call.update { call ->
                val known = call.participants.associateBy { it.deviceId }.toMutableMap()
                eligible.forEach { (_, device) -> known.putIfAbsent(device.deviceId, RemoteCallParticipant(device.deviceId, device.userId, device.displayName ?: "Родственник")) }
                call.copy(participants = known.values.toList())
            }
            val servers = loadIceServers()
            eligible.forEach { (conversation, device) ->
                val slot = createConferencePeer(device, conversation, servers) ?: return@forEach
                createConferenceOffer(slot, invitation = true)
            }
        }
    }

    /**
     * Rejoins the last conference this device left, rebuilt from savedConference as a guest. An
     * expired entry is cleared instead, and an active call blocks the rejoin. Targets and roster
     * are restored, local media starts, and the new state begins with localMicrophoneEnabled
     * false. A REJOIN then goes to the saved inviter, which answers by closing any old connection,
     * building a fresh one and sending an offer (see handleConferenceRejoin).
     */
    fun rejoinConference() {
        val saved = savedConference ?: return
        // expiresAt <= now counts as expired, so an entry can be used only strictly before its
        // expiry instant.
        if (saved.expiresAt <= System.currentTimeMillis()) {
            clearRejoinableConference()
            return
        }
        if (_call.value.state !in setOf(CallState.IDLE, CallState.ENDED, CallState.FAILED)) return
        scope.launch {
            incoming.expediteFor()
            val session = sessions.session.first()
            ownDeviceId = session.deviceId
            ownUserId = session.userId
            conferenceOwner = false
            conferenceAccepted = true
            conferenceInviterDeviceId = saved.inviterDeviceId
            conferenceTargets.clear()
            // Saved targets are filtered against the current session, so this device and the other
            // devices of its user are not dialed.
            conferenceTargets.putAll(saved.targets.filterValues { (_, device) ->
                device.deviceId != session.deviceId &&
                    (session.userId == null || device.userId != session.userId)
            })
            conferenceRoster = saved.roster + session.deviceId
            conferenceJoined.clear()
            conferenceJoined += session.deviceId
            rejoinRequestedCallId = saved.callId
            _call.value = ActiveCall(
                saved.callId, "Семейная конференция", CallState.CONNECTING, conference = true,
                participants = conferenceTargets.values.map { (_, device) ->
                    RemoteCallParticipant(device.deviceId, device.userId, device.displayName ?: "Родственник")
                }.toList(),
                localVideoEnabled = true, localMicrophoneEnabled = false,
                localDeviceId = ownDeviceId, localUserId = ownUserId
            )
            routeVideoToSpeaker()
            prepareLocalAudio()
            prepareLocalVideo()
            startActiveSpeakerDetection()
            // With failCallOnError false, a send failure only marks the inviter unavailable
            // instead of failing the call. If the inviter is not a target, nothing is sent and the
            // timeout below decides the outcome.
            sendConferenceTo(saved.inviterDeviceId, CallSignal(
                callId = saved.callId,
                type = CallSignalType.REJOIN,
                conference = true,
                video = true,
                participantDeviceIds = conferenceRoster.toList()
            ), failCallOnError = false)
            // Give up if no conference peer has answered the rejoin request in time.
            delay(REJOIN_RESPONSE_TIMEOUT_MILLIS)
            // Both checks matter. Ending the call or clearing the entry resets
            // rejoinRequestedCallId, and any peer created in the meantime means someone answered.
            if (rejoinRequestedCallId == saved.callId && conferencePeers.isEmpty()) {
                clearRejoinableConference()
                close(CallState.FAILED, "Конференция уже завершена или организатор недоступен")
            }
        }
    }

    /**
     * Answers the ringing call; conferences go to acceptConference. A one-to-one call needs both a
     * stored offer and a peer. The state moves to CONNECTING and ringing stops at once. If
     * setRemoteDescription has not finished yet, only acceptRequested is recorded here and
     * completeAccept is not called.
     */
    fun accept() {
        if (_call.value.conference) {
            acceptConference()
            return
        }
        if (pendingOffer == null) return
        val connection = peer ?: return
        incoming.expediteFor()
        _call.value = _call.value.copy(state = CallState.CONNECTING)
        stopRingtone()
        cancelIncomingCallNotification()
        if (!remoteDescriptionReady) {
            acceptRequested = true
            Log.i("FamilyMeshCall", "Answer requested before remote description was ready")
            return
        }
        completeAccept(connection)
    }

    /**
     * Builds and sends the answer for the stored offer. For video calls it first routes audio to
     * the speaker. If no camera track exists yet, it starts the camera and attaches it, preferably
     * by reusing the offered video transceiver and switching it to SEND_RECV; adding a new track
     * is the fallback. Once setLocalDescription succeeds, the answer goes out through send.
     */
    internal fun completeAccept(connection: PeerConnection) {
        pendingOffer ?: return

        acceptRequested = false

        if (_call.value.video) {
            routeVideoToSpeaker()
        }

        if (_call.value.video && localVideoTrack == null) {
            prepareLocalVideo()
            localVideoTrack?.let { videoTrack ->
                // Reuse the offered video transceiver when there is one; otherwise add the track.
                val videoTransceiver = connection.transceivers.firstOrNull { transceiver ->
                    transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO &&
                        !transceiver.isStopped
                }
                if (videoTransceiver != null) {
                    videoTransceiver.sender.setStreams(listOf("familymesh-video"))
                    // setTrack returns false when the sender does not take the track; the camera
                    // is then added as a separate track.
                    if (videoTransceiver.sender.setTrack(videoTrack, false)) {
                        val directionSet = videoTransceiver.setDirection(
                            RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                        )
                        Log.i("FamilyMeshCall", "Attached camera to offered transceiver directionSet=$directionSet")
                    } else {
                        Log.w("FamilyMeshCall", "Could not attach camera to offered transceiver; adding track")
                        connection.addTrack(videoTrack, listOf("familymesh-video"))
                    }
                } else {
                    Log.w("FamilyMeshCall", "No offered video transceiver; adding track")
                    connection.addTrack(videoTrack, listOf("familymesh-video"))
                }
            }
        }

        val constraints = MediaConstraints()
        connection.createAnswer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(answer: SessionDescription) {
                Log.i("FamilyMeshCall", "Created answer ${sdpMediaSummary(answer.description)}")
                connection.setLocalDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() {
                        _call.value.callId?.let { callId ->
                            send(
                                CallSignal(
                                    callId = callId,
                                    type = if (answer.type == SessionDescription.Type.OFFER) CallSignalType.OFFER else CallSignalType.ANSWER,
                                    sdp = answer.description
                                )
                            )
                        }
                    }

                    override fun onSetFailure(error: String) = fail(error)
                }, answer)
            }

            override fun onCreateFailure(error: String) = fail(error)
        }, constraints)
        // Runs right after createAnswer is queued, before its callbacks fire. The observer keeps
        // its own answer, so clearing here makes later accept or completeAccept calls return at
        // once.
        pendingOffer = null
    }

    /**
     * Declines a one-to-one call with REJECT and ends it locally as ENDED; conferences go to
     * rejectConference.
     */
    fun reject() {
        if (_call.value.conference) {
            rejectConference()
            return
        }
        stopRingtone()
        cancelIncomingCallNotification()
        // send reads target before close clears it, so the REJECT still has a recipient even
        // though close runs right after.
        _call.value.callId?.let { send(CallSignal(it, CallSignalType.REJECT)) }
        close(CallState.ENDED)
    }

    /**
     * Ends a one-to-one call with HANGUP; conferences go to hangUpConference, which may save a
     * rejoin entry.
     */
    fun hangUp() {
        if (_call.value.conference) {
            hangUpConference()
            return
        }
        stopRingtone()
        cancelIncomingCallNotification()
        _call.value.callId?.let { send(CallSignal(it, CallSignalType.HANGUP)) }
        close(CallState.ENDED)
    }


    /**
     * Works only while CONNECTING, CONNECTED or RECONNECTING. It mutes or unmutes playback in the
     * audio device module, which leaves the audio route alone, and records the flag.
     */
    fun setSpeakerEnabled(enabled: Boolean) {
        if (_call.value.state !in setOf(CallState.CONNECTING, CallState.CONNECTED, CallState.RECONNECTING)) {
            return
        }
        audioModule.setSpeakerMute(!enabled)
        _call.value = _call.value.copy(speakerEnabled = enabled)
    }

    /**
     * Ignored unless the call state says video. Disabling the track stops sending frames but keeps
     * the camera capturing, so turning it back on is immediate. The new flag is then announced
     * with MEDIA_STATE.
     */
    fun setLocalVideoEnabled(enabled: Boolean) {
        val call = _call.value
        if (!call.video) return
        localVideoTrack?.setEnabled(enabled)
        _call.value = call.copy(localVideoEnabled = enabled)
        publishOwnMediaState()
    }

    /**
     * Mutes at two levels, the outgoing audio track and the module's microphone. Muting also
     * clears localSpeaking, so the speaking indicator turns off at once instead of waiting for the
     * next sample.
     */
    fun setLocalMicrophoneEnabled(enabled: Boolean) {
        if (_call.value.state !in setOf(CallState.CONNECTING, CallState.CONNECTED, CallState.RECONNECTING)) {
            return
        }
        audioTrack?.setEnabled(enabled)
        audioModule.setMicrophoneMute(!enabled)
        _call.value = _call.value.copy(
            localMicrophoneEnabled = enabled,
            localSpeaking = enabled && _call.value.localSpeaking
        )
        publishOwnMediaState()
    }

    /**
     * Owner only. Sets every listed participant's microphone flag locally, clearing speaking when
     * muting, and sends each device a MODERATION command. Devices are taken from the list before
     * the update; distinct keeps a device that appears twice from getting two commands.
     */
    fun setAllConferenceParticipantMicrophones(enabled: Boolean) {
        if (!_call.value.conference || !conferenceOwner) return
        conferenceDefaultMicrophoneEnabled = enabled
        val devices = _call.value.participants.map { it.deviceId }.distinct()
        _call.value = _call.value.copy(
            participants = _call.value.participants.map { participant ->
                participant.copy(
                    microphoneEnabled = enabled,
                    speaking = if (enabled) participant.speaking else false
                )
            }
        )
        devices.forEach { sendModerationCommand(it, enabled) }
    }

    /**
     * Owner only, and never for this device. The command is sent even when the device has no tile,
     * but sendConferenceTo drops it unless the device is a known target.
     */
    fun setConferenceParticipantMicrophone(deviceId: String, enabled: Boolean) {
        if (!_call.value.conference || !conferenceOwner || deviceId == ownDeviceId) return
        _call.value = _call.value.copy(
            participants = _call.value.participants.map { participant ->
                if (participant.deviceId == deviceId) {
                    participant.copy(
                        microphoneEnabled = enabled,
                        speaking = if (enabled) participant.speaking else false
                    )
                } else {
                    participant
                }
            }
        )
        sendModerationCommand(deviceId, enabled)
    }

    /**
     * Tells every other target, including the removed device itself, to drop the device, then
     * drops it locally. The removed device ends its call (see handleConferenceParticipantRemoval),
     * while the others forget it. The signals are queued first because the local removal deletes
     * the device from conferenceTargets, and sendConferenceTo would then skip it.
     */
    fun removeConferenceParticipantAsOwner(deviceId: String) {
        if (!_call.value.conference || !conferenceOwner || deviceId == ownDeviceId) return
        val callId = _call.value.callId ?: return
        conferenceTargets.keys
            .filter { it != ownDeviceId }
            .forEach { targetDeviceId ->
                sendConferenceTo(
                    targetDeviceId,
                    CallSignal(
                        callId = callId,
                        type = CallSignalType.REMOVE_PARTICIPANT,
                        conference = true,
                        video = true,
                        targetDeviceId = deviceId
                    ),
                    false
                )
            }
        removeConferenceParticipant(deviceId)
    }

    /**
     * Trimming and truncation happen before the empty check, so whitespace-only text is dropped.
     * The message is added locally as mine, then sent to each other target with the same id and
     * timestamp. appendConferenceChat ignores repeated ids, so a message delivered twice shows
     * once.
     */
    fun sendConferenceChat(text: String) {
        val body = text.trim().take(MAX_CONFERENCE_CHAT_LENGTH)
        val callId = _call.value.callId ?: return
        if (!_call.value.conference || !conferenceAccepted || body.isEmpty()) return
        val senderDeviceId = ownDeviceId ?: return
        val messageId = UUID.randomUUID().toString()
        val sentAt = System.currentTimeMillis()
        appendConferenceChat(
            ConferenceChatMessage(
                id = messageId,
                senderDeviceId = senderDeviceId,
                senderName = "Вы",
                text = body,
                createdAt = sentAt,
                mine = true
            )
        )
        conferenceTargets.keys
            .filter { it != senderDeviceId }
            .forEach { targetDeviceId ->
                sendConferenceTo(
                    targetDeviceId,
                    CallSignal(
                        callId = callId,
                        type = CallSignalType.CHAT,
                        conference = true,
                        video = true,
                        chatMessageId = messageId,
                        chatText = body,
                        sentAt = sentAt
                    ),
                    false
                )
            }
    }

    /**
     * Joins a ringing conference invitation. It sets conferenceAccepted, starts local media and
     * both polling loops, and marks the inviter and this device as joined. It then answers peers
     * whose offer and remote description are both ready, announces the join to all targets, and
     * dials joined devices that this side must offer to.
     */
    private fun acceptConference() {
        // Works only from RINGING_IN, so a second tap after the state has moved on does nothing.
        if (_call.value.state != CallState.RINGING_IN) return
        scope.launch {
            incoming.expediteFor()
            conferenceAccepted = true
            stopRingtone()
            cancelIncomingCallNotification()
            routeVideoToSpeaker()
            prepareLocalAudio()
            prepareLocalVideo()
            _call.value = _call.value.copy(
                state = CallState.CONNECTING,
                localVideoTrack = localVideoTrack
            )
            startActiveSpeakerDetection()
            conferenceInviterDeviceId?.let { conferenceJoined.add(it) }
            ownDeviceId?.let { conferenceJoined.add(it) }
            // Peers whose remote description is still being applied are skipped here.
            conferencePeers.values.toList().forEach { slot ->
                slot.pendingOffer?.let { if (slot.remoteDescriptionReady) answerConferencePeer(slot) }
            }
            // joinAck false asks each recipient to reply with its own JOIN (see the JOIN branch),
            // so both sides learn the other's joined list.
            broadcastConferenceJoin(false)
            connectJoinedConferencePeers()
        }
    }

    /**
     * The decline goes only to the inviter. Without a callId there is nothing to reply to, and the
     * call just closes.
     */
    private fun rejectConference() {
        stopRingtone()
        cancelIncomingCallNotification()
        val callId = _call.value.callId ?: run {
            close(CallState.ENDED)
            return
        }
        conferenceInviterDeviceId?.let { target ->
            sendConferenceTo(
                target,
                CallSignal(
                    callId = callId,
                    type = CallSignalType.REJECT,
                    conference = true,
                    video = true
                )
            )
        }
        close(CallState.ENDED)
    }

    /**
     * The rejoin entry is saved before close runs, because close clears conferenceTargets,
     * conferenceRoster and the inviter that the snapshot needs. HANGUP then goes to every target
     * before the local teardown.
     */
    private fun hangUpConference() {
        stopRingtone()
        cancelIncomingCallNotification()
        val callId = _call.value.callId
        // Only a non-owner who had accepted keeps a rejoin entry, and it expires
        // REJOIN_WINDOW_MILLIS after leaving. Leaving at t ms allows rejoining until t + 600000.
        // The owner drops any entry. A non-owner who never accepted leaves it untouched.
        if (!conferenceOwner && conferenceAccepted && callId != null) {
            // When no inviter is known, no entry is saved, even for an accepted guest.
            conferenceInviterDeviceId?.let {
                val expiresAt = System.currentTimeMillis() + REJOIN_WINDOW_MILLIS
                savedConference = SavedConference(
                    callId = callId,
                    inviterDeviceId = it,
                    targets = conferenceTargets.toMap(),
                    roster = conferenceRoster,
                    expiresAt = expiresAt
                )
                _rejoinableConference.value = RejoinableConference(callId, expiresAt = expiresAt)
            }
        } else if (conferenceOwner) {
            clearRejoinableConference()
        }
        callId?.let {
            conferenceTargets.keys.toList().forEach { targetDeviceId ->
                sendConferenceTo(targetDeviceId, CallSignal(it, CallSignalType.HANGUP, conference = true, video = true), false)
            }
        }
        close(CallState.ENDED)
    }

    /**
     * Dispatches conference signals. While another call is active, a signal with a different
     * conference call id, or any conference signal during a one-to-one call, gets a REJECT. The
     * sender is first registered as a target, because sendConferenceTo needs one. After that,
     * non-OFFER signals count only for the current conference call id, while OFFERs go to
     * receiveConferenceOffer as invitations or renegotiations.
     */
    private suspend fun onConferenceSignal(event: IncomingCallSignal) {
        val signal = event.signal
        val current = _call.value
        // Busy with another conference: reject the new one
        if (current.state !in setOf(CallState.IDLE, CallState.ENDED, CallState.FAILED) &&
            current.conference && current.callId != signal.callId
        ) {
            ensureConferenceTarget(event)
            sendConferenceTo(event.senderDeviceId, CallSignal(
                callId = signal.callId,
                type = CallSignalType.REJECT,
                conference = true,
                video = true
            ), failCallOnError = false)
            return
        }
        // Busy with a one-to-one call: reject the conference
        if (current.state !in setOf(CallState.IDLE, CallState.ENDED, CallState.FAILED) &&
            !current.conference
        ) {
            ensureConferenceTarget(event)
            sendConferenceTo(event.senderDeviceId, CallSignal(
                callId = signal.callId,
                type = CallSignalType.REJECT,
                conference = true,
                video = true
            ), failCallOnError = false)
            return
        }
        if (signal.type != CallSignalType.OFFER &&
            (!_call.value.conference || _call.value.callId != signal.callId)
        ) {
            Log.i(TAG, "Ignoring stale ${signal.type} for ${signal.callId.take(8)}")
            return
        }
        when (signal.type) {
            CallSignalType.OFFER -> receiveConferenceOffer(event)
            // Ringback plays only while still RINGING_OUT, and its loop stops itself once the
            // state changes.
            CallSignalType.RINGING -> if (_call.value.state == CallState.RINGING_OUT) startRingback()
            // Applies one peer's answer. Candidates queued for (callId, sender) are replayed only
            // after the remote description is set, on the main scope.
            CallSignalType.ANSWER -> {
                stopRingback()
                val peer = conferencePeers[event.senderDeviceId] ?: return
                val sdp = signal.sdp ?: return
                peer.connection.setRemoteDescription(object : SimpleSdpObserver() {
                    // The trailing let turns the launched Job into Unit, matching onSetSuccess's
                    // return type.
                    override fun onSetSuccess() = scope.launch {
                        peer.remoteDescriptionReady = true
                        pendingConferenceIce.remove(signal.callId to event.senderDeviceId)?.forEach {
                            peer.connection.addIceCandidate(it)
                        }
                    }.let {}
                    override fun onSetFailure(error: String) = markConferencePeerFailed(event.senderDeviceId, error)
                }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
            }
            // sdpMLineIndex defaults to 0 when absent, and a signal without candidate text is
            // dropped.
            CallSignalType.ICE -> {
                val candidate = signal.sdp?.let {
                    IceCandidate(signal.sdpMid, signal.sdpMLineIndex ?: 0, it)
                } ?: return
                val peer = conferencePeers[event.senderDeviceId]
                // Queue candidates until the remote description is in place
                if (peer == null || !peer.remoteDescriptionReady || !peer.connection.addIceCandidate(candidate)) {
                    // A candidate that the connection refuses is queued as well, so
                    // flushConferenceIce can retry it later.
                    pendingConferenceIce.getOrPut(signal.callId to event.senderDeviceId) { mutableListOf() }.add(candidate)
                }
            }
            // Merges the sender's joined list into the roster, targets and conferenceJoined;
            // unknown devices are looked up as active keys. Once accepted, a device's first JOIN
            // that is not an ack gets one JOIN back addressed only to it. The ack does not trigger
            // a further reply, so the exchange ends after two messages. Missing connections are
            // then dialed.
            CallSignalType.JOIN -> {
                ensureConferenceTarget(event)
                val senderNewlyJoined = conferenceJoined.add(event.senderDeviceId)
                signal.participantDeviceIds.forEach { deviceId ->
                    conferenceRoster = conferenceRoster + deviceId
                    if (!conferenceTargets.containsKey(deviceId) && deviceId != ownDeviceId) {
                        dao.activeDeviceKey(deviceId)?.let {
                            conferenceTargets[deviceId] = conferenceConversation(it) to it
                        }
                    }
                }
                conferenceJoined += signal.participantDeviceIds
                if (conferenceAccepted) {
                    if (senderNewlyJoined && !signal.joinAck) {
                        broadcastConferenceJoin(joinAck = true, onlyDeviceId = event.senderDeviceId)
                    }
                    connectJoinedConferencePeers()
                }
            }
            CallSignalType.REJOIN -> handleConferenceRejoin(event)
            // The leaving device's connection is closed, but it stays a target and is shown as
            // disconnected.
            CallSignalType.HANGUP -> removeConferencePeer(event.senderDeviceId)
            CallSignalType.REJECT -> {
                // A REJECT for a pending rejoin means the rejoin was refused, so the saved entry
                // is dropped and the call ends. Otherwise the sender is treated as having left.
                if (rejoinRequestedCallId == signal.callId) {
                    clearRejoinableConference()
                    close(CallState.ENDED)
                } else {
                    removeConferencePeer(event.senderDeviceId)
                }
            }
            CallSignalType.MEDIA_STATE -> handleConferenceMediaState(event)
            CallSignalType.MODERATION -> handleConferenceModeration(event)
            CallSignalType.REMOVE_PARTICIPANT -> handleConferenceParticipantRemoval(event)
            CallSignalType.CHAT -> handleConferenceChat(event)
        }
    }

    /**
     * Serves a REJOIN from a former guest. It is refused unless this device has accepted the very
     * conference named. Otherwise the sender is re-added to the roster and joined set, and any old
     * connection to it is closed and replaced by a fresh one. This side then sends a
     * non-invitation offer, and a JOIN ack with the full joined list goes to all targets.
     */
    private suspend fun handleConferenceRejoin(event: IncomingCallSignal) {
        val active = _call.value
        // A rejoin only counts for the conference call that is accepted here; otherwise decline it.
        if (!active.conference || active.callId != event.signal.callId || !conferenceAccepted) {
            ensureConferenceTarget(event)
            sendConferenceTo(event.senderDeviceId, CallSignal(callId = event.signal.callId, type = CallSignalType.REJECT, video = true, conference = true), failCallOnError = false)
            return
        }
        ensureConferenceTarget(event)
        // A sender with no active key here, or one of this user's own devices, never becomes a
        // target, so its rejoin is silently dropped.
        val target = conferenceTargets[event.senderDeviceId] ?: return
        conferenceRoster = conferenceRoster + event.senderDeviceId
        conferenceJoined += event.senderDeviceId
        // Drop the stale connection to this device before building a fresh one.
        conferencePeers.remove(event.senderDeviceId)?.let { old -> old.connection?.close(); old.connection?.dispose() }
        val fresh = createConferencePeer(target.second, target.first, loadIceServers()) ?: return
        createConferenceOffer(fresh, invitation = false)
        broadcastConferenceJoin(true)
    }

    /**
     * Handles conference OFFERs, ignoring any from this device or from another device of the local
     * user. An offer for some other call starts a new incoming invitation: flags reset, roster
     * built from the offer plus sender and self, targets filled from active keys, then ringing, a
     * RINGING reply and the notification. Then, if the sender is a target and the offer has SDP,
     * it is applied to the sender's peer, and ConferenceOfferSetSuccessAction takes over.
     */
    private suspend fun receiveConferenceOffer(event: IncomingCallSignal) {
        val signal = event.signal
        val session = sessions.session.first().also {
            ownDeviceId = it.deviceId
            ownUserId = it.userId
        }
        val senderEntity = dao.activeDeviceKey(event.senderDeviceId)
        // senderEntity is null for an unknown device, and then only the device-id check applies.
        if (event.senderDeviceId == session.deviceId || (session.userId != null && senderEntity?.userId == session.userId)) return
        ensureConferenceTarget(event)
        // Captured before any state changes below.
        val rejoiningCurrentConference = rejoinRequestedCallId == signal.callId
        val activeCurrentConference = _call.value.conference && _call.value.callId == signal.callId
        // Both named cases keep the current state and only apply the offer below. Any other call
        // id starts a new invitation.
        when {
            activeCurrentConference && !conferenceAccepted && _call.value.state == CallState.RINGING_IN && signal.conferenceInvite -> { /* звонок уже показан */ }
            activeCurrentConference -> { /* конференция уже идёт */ }
            else -> {
            conferenceOwner = false
            conferenceAccepted = false
            // An ownerDeviceId carried in the offer wins over the sender. An offer coming from
            // another participant therefore still makes the conference owner the inviter whose
            // commands are obeyed.
            conferenceInviterDeviceId = signal.ownerDeviceId ?: event.senderDeviceId
            conferenceRoster = (signal.participantDeviceIds + event.senderDeviceId + session.deviceId).toSet()
            // Из участников пока подключён только пригласивший.
            conferenceJoined.clear(); conferenceJoined += event.senderDeviceId
            for (added in conferenceRoster) {
                if (added == session.deviceId || added in conferenceTargets) continue
                dao.activeDeviceKey(added)?.takeIf { session.userId == null || it.userId != session.userId }?.let { conferenceTargets[added] = conferenceConversation(it) to it }
            }
            // Removes entries for this device or this user that earlier state may have left in the
            // targets.
            conferenceTargets.entries.removeAll { it.value.second.deviceId == session.deviceId || (session.userId != null && it.value.second.userId == session.userId) }
            val name = conferenceTargets[event.senderDeviceId]?.second?.displayName ?: "Родственник"
            _call.value = ActiveCall(callId = signal.callId, peerName = name, state = CallState.RINGING_IN, video = true, incoming = true, conference = true, participants = conferenceTargets.values.map { it.second.run { RemoteCallParticipant(deviceId, userId, displayName ?: "Родственник") } }, localVideoEnabled = false, localDeviceId = session.deviceId, localUserId = session.userId)
            startRingtone()
            sendConferenceTo(event.senderDeviceId, CallSignal(signal.callId, CallSignalType.RINGING, conferenceInvite = true, conference = true, video = false), failCallOnError = false)
            showIncomingCallNotification("$name приглашает в семейную конференцию", video = true, conference = true)
            }
        }
        val target = conferenceTargets[event.senderDeviceId] ?: return
        // An existing connection to the sender is reused, so a renegotiation offer reaches the
        // same peer. Otherwise a new peer is created, without the camera until the conference is
        // accepted.
        val ice = loadIceServers(); val peer = conferencePeers[event.senderDeviceId] ?: createConferencePeer(target.second, target.first, ice) ?: return
        val sdp = signal.sdp ?: return
        val offer = SessionDescription(SessionDescription.Type.OFFER, sdp)
        // The stored offer is replaced and readiness reset before applying, so
        // answerConferencePeer waits for this description.
        peer.pendingOffer = offer; peer.remoteDescriptionReady = false
        peer.connection.setRemoteDescription(object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                scope.launch { ConferenceOfferSetSuccessAction(peer, this@WebRtcCallManager, signal, event, rejoiningCurrentConference).run() }
            }
            override fun onSetFailure(error: String) = markConferencePeerFailed(event.senderDeviceId, error)
        }, offer)
    }

    /**
     * Entry point for every call-bus signal; conference signals are handed off. One-to-one
     * non-OFFER signals must carry the current call id. An OFFER that arrives while ringing in or
     * reconnecting first ends the current call with REJECT or HANGUP and resets local state. An
     * OFFER while otherwise busy gets a REJECT. A fresh OFFER sets the target, shows ringing,
     * replies RINGING, creates a peer without camera and applies the offer.
     */
    internal suspend fun onSignal(event: IncomingCallSignal) {
        incoming.expediteFor()
        if (event.signal.conference) return onConferenceSignal(event)
        if (event.signal.type != CallSignalType.OFFER && event.signal.callId != _call.value.callId) {
            Log.i("FamilyMeshCall", "Ignoring stale ${event.signal.type} for ${event.signal.callId.take(8)}")
            return
        }
        when (event.signal.type) {
            CallSignalType.OFFER -> {
                if (_call.value.state in setOf(CallState.RINGING_IN, CallState.RECONNECTING)) {
                    // The reply goes to the old target before resetPeerForReplacement clears it.
                    _call.value.callId?.let { send(CallSignal(it, if (_call.value.state == CallState.RINGING_IN) CallSignalType.REJECT else CallSignalType.HANGUP)) }
                    resetPeerForReplacement()
                }
                if (_call.value.state !in setOf(CallState.IDLE, CallState.ENDED, CallState.FAILED)) {
                    // Busy: address the new caller and reject its offer
                    val caller = dao.activeDeviceKey(event.senderDeviceId) ?: return
                    target = ConversationEntity(event.conversationId, "", caller.userId, "Входящий звонок", System.currentTimeMillis()) to caller
                    send(CallSignal(event.signal.callId, CallSignalType.REJECT))
                    return
                }
                // A caller without an active device key fails the call instead of ringing.
                val device = dao.activeDeviceKey(event.senderDeviceId) ?: return fail("Unknown calling device")
                val conversation = dao.conversation(event.conversationId)
                // The title prefers the device name, then the conversation title unless it is one
                // of two generic titles, then a generic fallback.
                val callTitle = device.displayName
                    ?: conversation?.title?.takeUnless { it in setOf("Личный чат", "Родственник") }
                    ?: "Родственник"
                target = ConversationEntity(event.conversationId, "", device.userId, callTitle, System.currentTimeMillis()) to device
                _call.value = ActiveCall(event.signal.callId, callTitle, CallState.RINGING_IN, true, video = event.signal.video, peerUserId = device.userId)
                startRingtone()
                send(CallSignal(event.signal.callId, CallSignalType.RINGING, video = event.signal.video))
                showIncomingCallNotification(callTitle, event.signal.video)
                // Incoming calls get no camera yet; completeAccept starts it once the user
                // answers.
                val p = createPeer(false) ?: return fail("WebRTC peer could not be created")
                val offer = SessionDescription(SessionDescription.Type.OFFER, requireNotNull(event.signal.sdp))
                pendingOffer = offer
                remoteDescriptionReady = false
                acceptRequested = false
                p.setRemoteDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() {
                        scope.launch { SignalSetSuccessAction(this@WebRtcCallManager, p).invoke() }
                    }
                    override fun onSetFailure(message: String) = fail(message)
                }, offer)
            }
            CallSignalType.RINGING -> if (_call.value.state == CallState.RINGING_OUT) startRingback()
            // Caller side. Applying the answer moves the state to CONNECTING, and the ICE
            // callbacks in createPeer later move it to CONNECTED.
            CallSignalType.ANSWER -> {
                stopRingback()
                val answer = SessionDescription(SessionDescription.Type.ANSWER, requireNotNull(event.signal.sdp))
                peer?.setRemoteDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() { _call.value = _call.value.copy(state = CallState.CONNECTING) }
                    override fun onSetFailure(message: String) = fail(message)
                }, answer)
            }
            CallSignalType.ICE -> peer?.addIceCandidate(IceCandidate(event.signal.sdpMid, event.signal.sdpMLineIndex ?: 0, requireNotNull(event.signal.sdp)))
            // Conference-only types mean nothing for a one-to-one call.
            CallSignalType.JOIN, CallSignalType.REJOIN, CallSignalType.MODERATION,
            CallSignalType.REMOVE_PARTICIPANT, CallSignalType.CHAT -> Unit
            CallSignalType.REJECT, CallSignalType.HANGUP -> close(CallState.ENDED)
            // A field missing from the signal keeps the current value.
            CallSignalType.MEDIA_STATE -> _call.value = _call.value.copy(remoteMicrophoneEnabled = event.signal.microphoneEnabled ?: _call.value.remoteMicrophoneEnabled, remoteVideoEnabled = event.signal.cameraEnabled ?: _call.value.remoteVideoEnabled)
        }
    }

    /**
     * Opens a direct data channel to a device on request, as initiator. Nothing happens for this
     * device, when the hub already has an open channel, or when the current slot's channel is
     * open. A slot that is not open is torn down and replaced. A new session id marks this
     * attempt, and the offer leaves through broadcast once the local description is set.
     */
    internal suspend fun ensureDirectPeer(request: DirectConnectionRequest) {
        val localDeviceId = sessions.session.first().deviceId
        if (request.deviceId == localDeviceId || directChannels.hasOpenChannel(request.deviceId)) return
        val existing = directPeers[request.deviceId]
        if (existing?.channel?.state() == DataChannel.State.OPEN) return
        if (existing != null) removeDirectPeer(existing, "Restarting unavailable direct channel")
        val sessionId = UUID.randomUUID().toString()
        val slot = createDirectPeer(request.deviceId, request.familyId, request.groupId, sessionId, true) ?: return
        slot.connection.createOffer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(description: SessionDescription) {
                description ?: return
                slot.connection.setLocalDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() {
                        scope.launch {
                            broadcast(TransportEnvelope(EnvelopeType.CALL_SIGNAL, groupId = request.groupId, payloadJson = api.json.encodeToString(CallSignal(sessionId, CallSignalType.OFFER, description.description, null, null, false, direct = true)), signature = "direct-control"))
                        }
                    }
                    override fun onSetFailure(message: String) = removeDirectPeer(slot, message)
                }, description)
            }
            override fun onCreateFailure(message: String) = removeDirectPeer(slot, message)
        }, MediaConstraints())
        // Uses the same 90 s window as the negotiation timeout below.
        incoming.expediteFor(90_000)
        scope.launch {
            delay(90_000)
            // The identity check (===) keeps this timer from removing a newer slot created for the
            // same device in the meantime.
            if (directPeers[request.deviceId] === slot && slot.channel?.state() != DataChannel.State.OPEN) removeDirectPeer(slot, "Direct channel negotiation timed out")
        }
    }

    /**
     * Hands a direct-control envelope to the direct peer whose session it names, as that peer's
     * direct OFFER.
     */
    private fun broadcast(envelope: TransportEnvelope) {
        // The payload is decoded back from JSON to find the slot by session id. If the session is
        // no longer in directPeers, the offer is dropped.
        val signal = api.json.decodeFromString(CallSignal.serializer(), envelope.payloadJson)
        val slot = directPeers.values.firstOrNull { it.sessionId == signal.callId } ?: return
        sendDirectControl(slot, DirectSignal(sessionId = signal.callId, type = DirectSignalType.OFFER, sdp = signal.sdp))
    }

    /**
     * Handles direct-channel signaling, and only for the familymesh-direct-v1 protocol. It runs
     * under directSetup, so it never overlaps with ensureDirectPeer.
     */
    suspend fun onDirectSignal(event: IncomingDirectSignal) {
        val signal = event.signal
        if (signal.protocol != "familymesh-direct-v1") return
        incoming.expediteFor(90_000)
        when (signal.type) {
            DirectSignalType.OFFER -> {
                val existing = directPeers[event.senderDeviceId]
                if (existing != null && existing.sessionId != signal.sessionId) {
                    // Glare: the session with the lower id is kept.
                    if (existing.sessionId < signal.sessionId) return
                    removeDirectPeer(existing, "Replaced by deterministic glare winner")
                } else if (existing?.sessionId == signal.sessionId) {
                    return
                }
                val peer = createDirectPeer(event.senderDeviceId, event.familyId, event.groupId, signal.sessionId, false) ?: return
                val description = SessionDescription(SessionDescription.Type.OFFER, signal.sdp ?: return)
                // The answer is created only after the remote offer has been set.
                setDirectRemoteDescription(peer, description) {
                    peer.connection.createAnswer(DirectAnswerObserver(peer, this), MediaConstraints())
                }
            }

            // Answers count only for the session this side holds for that device.
            DirectSignalType.ANSWER -> {
                val peer = directPeers[event.senderDeviceId]?.takeIf { it.sessionId == signal.sessionId } ?: return
                setDirectRemoteDescription(
                    peer,
                    SessionDescription(SessionDescription.Type.ANSWER, signal.sdp ?: return)
                )
            }

            DirectSignalType.ICE -> {
                // Candidates come either as a batch in candidates or, when that list is empty, as
                // one candidate in the sdp fields.
                val candidates = signal.candidates.ifEmpty {
                    listOfNotNull(signal.sdp?.let { DirectIceCandidate(it, signal.sdpMid, signal.sdpMLineIndex ?: 0) })
                }.map { candidate -> IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp) }
                val peer = directPeers[event.senderDeviceId]?.takeIf { it.sessionId == signal.sessionId }
                if (peer == null) {
                    // Candidates can arrive before the offer; keep them until the peer exists.
                    // Only the most recent session announced by a device is held.
                    orphanDirectIce.keys.removeAll { key ->
                        key.first == event.senderDeviceId && key.second != signal.sessionId
                    }
                    orphanDirectIce
                        .getOrPut(event.senderDeviceId to signal.sessionId) { mutableListOf() }
                        .addAll(candidates)
                    return
                }
                // Candidates are added at once after the remote description is set; before that
                // they wait in pendingIce.
                if (peer.remoteDescriptionReady) candidates.forEach(peer.connection::addIceCandidate)
                else peer.pendingIce.addAll(candidates)
            }

            // A CLOSE for an old session does not touch a newer slot.
            DirectSignalType.CLOSE -> {
                directPeers[event.senderDeviceId]?.takeIf { it.sessionId == signal.sessionId }
                    ?.let { removeDirectPeer(it, "Remote direct channel closed") }
            }
        }
    }

    /**
     * Creates a direct peer and stores it, replacing any map entry for the device. ICE that
     * arrived early for this exact session moves into pendingIce. Only the initiator creates the
     * ordered data channel and registers it with the hub.
     */
    private suspend fun createDirectPeer(
        deviceId: String,
        familyId: String,
        groupId: String?,
        sessionId: String,
        initiator: Boolean
    ): DirectPeer? {
        val servers = loadIceServers()
        val connection = factory.createPeerConnection(
            PeerConnection.RTCConfiguration(servers),
            DirectPeerObserver(deviceId, this, sessionId)
        ) ?: return null
        val peer = DirectPeer(deviceId, familyId, groupId, sessionId, connection)
        directPeers[deviceId] = peer
        orphanDirectIce.remove(deviceId to sessionId)?.let(peer.pendingIce::addAll)
        if (initiator) {
            connection.createDataChannel("familymesh-direct-v1", DataChannel.Init().apply { ordered = true })?.let { channel ->
                peer.channel = channel
                directChannels.register(deviceId, channel)
            }
        }
        return peer
    }

    /**
     * Attaches a channel to the device's slot only if that slot still has the given session id.
     * The work runs on the main scope, where directPeers is changed.
     */
    fun registerDirectChannel(deviceId: String, sessionId: String, channel: DataChannel) {
        scope.launch {
            directPeers[deviceId]?.takeIf { it.sessionId == sessionId }?.let { peer ->
                peer.channel = channel
                directChannels.register(deviceId, channel)
            }
        }
    }

    private fun setDirectRemoteDescription(
        slot: DirectPeer,
        description: SessionDescription,
        onSuccess: () -> Unit = {}
    ) {
        slot.connection.setRemoteDescription(DirectRemoteDescriptionObserver(slot, onSuccess, this), description)
    }

    /**
     * Sends asynchronously. A failure is only logged, and the slot stays.
     */
    internal fun sendDirectControl(slot: DirectPeer, signal: DirectSignal) {
        scope.launch {
            messages.sendDirectSignal(slot.familyId, slot.groupId, slot.deviceId, signal)
                .onFailure { throwable ->
                    Log.w(
                        "FamilyMeshDirect",
                        "peer=${slot.deviceId.take(8)} signal=${signal.type} failed",
                        throwable
                    )
                }
        }
    }

    /**
     * remove(key, value) makes this idempotent and keeps a stale slot from removing a newer one
     * for the same device. It then stops the ICE flush job, unregisters the channel, closes and
     * disposes the connection and drops early ICE for that session.
     */
    internal fun removeDirectPeer(slot: DirectPeer, reason: String) {
        if (!directPeers.remove(slot.deviceId, slot)) return
        Log.i("FamilyMeshDirect", "peer=${slot.deviceId.take(8)} closed: $reason")
        slot.iceFlushJob?.cancel()
        slot.channel?.let(directChannels::unregister)
        slot.connection.close()
        slot.connection.dispose()
        orphanDirectIce.remove(slot.deviceId to slot.sessionId)
    }

    /**
     * Builds the one-to-one connection. It creates a fresh audio source and track each time
     * (prepareLocalAudio reuses existing ones), starts the camera if requested, and installs an
     * observer that signals ICE, follows connection state and publishes remote video. On success
     * the connection is stored in peer, the audio and any camera track are added, and outgoing
     * calls also open a data channel to the target.
     */
    private suspend fun createPeer(includeLocalVideo: Boolean): PeerConnection? {
        val rtcConfig = PeerConnection.RTCConfiguration(loadIceServers())
        audioSource = factory.createAudioSource(MediaConstraints())
        audioTrack = factory.createAudioTrack("familymesh_audio", audioSource).apply { setEnabled(true) }
        if (includeLocalVideo) {
            prepareLocalVideo()
        }
        return factory.createPeerConnection(
            rtcConfig,
            object : PeerConnection.Observer {
                // Each local candidate is sent at once, addressed with the current call id.
                override fun onIceCandidate(candidate: IceCandidate) {
                    val id = _call.value.callId ?: return
                    send(CallSignal(id, CallSignalType.ICE, candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex))
                }
                override fun onDataChannel(channel: DataChannel) {
                    target?.second?.deviceId?.let { directChannels.register(it, channel) }
                }
                override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
                    Log.i("FamilyMeshCall", "ICE state=$newState")
                    // While ringing in, ICE changes leave the call state alone, so the incoming
                    // screen stays up.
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
                    // A disconnect starts ReconnectTimeoutCheck for the call id current at that
                    // moment.
                    if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                        val callId = _call.value.callId
                        scope.launch {
                            ReconnectTimeoutCheck(this@WebRtcCallManager, callId ?: return@launch).check()
                        }
                    }
                }
                override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
                    Log.i("FamilyMeshCall", "ICE gathering=$newState")
                }
                // Remote video may be reported through onAddTrack, onTrack or onAddStream. Each
                // publishes it, and publishing the same track again only rewrites the same state
                // field.
                override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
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
            conn.addTrack(requireNotNull(audioTrack), listOf("familymesh"))
            localVideoTrack?.let { track ->
                conn.addTrack(track, listOf("familymesh-video"))
            }
            // Only the caller creates the data channel; the callee registers the one it receives
            // in onDataChannel.
            if (!_call.value.incoming) {
                target?.second?.deviceId?.let { deviceId ->
                    conn.createDataChannel("familymesh-direct-v1", DataChannel.Init().apply { ordered = true })
                        ?.let { channel -> directChannels.register(deviceId, channel) }
                }
            }
        }
    }

    /**
     * Fetches ICE servers from the API on every call. A failed request or an empty list falls back
     * to one public STUN server, and a missing username or credential becomes an empty string.
     */
    internal suspend fun loadIceServers(): List<PeerConnection.IceServer> =
        (api.iceServers().getOrNull()?.servers.orEmpty()).map { server ->
            PeerConnection.IceServer.builder(server.urls)
                .setUsername(server.username.orEmpty())
                .setPassword(server.credential.orEmpty())
                .createIceServer()
        }.ifEmpty { listOf(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()) }

    /**
     * Creates the shared audio source and track once; every conference peer adds this same track.
     */
    private fun prepareLocalAudio() {
        if (audioTrack != null) return
        audioSource = factory.createAudioSource(MediaConstraints())
        audioTrack = factory.createAudioTrack("familymesh_conference_audio", audioSource).apply { setEnabled(true) }
    }

    /**
     * Returns the existing slot for a device unchanged. A new slot gets the shared audio track, an
     * ordered data channel registered for the device, and the camera only once the conference is
     * accepted. Its sender is then shaped for the current participant count. If WebRTC cannot
     * create the connection, nothing is stored and null is returned.
     */
    internal fun createConferencePeer(
        device: DeviceKeyEntity,
        conversation: ConversationEntity,
        servers: List<PeerConnection.IceServer>,
    ): ConferencePeer? {
        conferencePeers[device.deviceId]?.let { return it }
        prepareLocalAudio()
        val deviceId = device.deviceId
        val observer = ConferencePeerObserver(deviceId, this)
        val connection = factory.createPeerConnection(PeerConnection.RTCConfiguration(servers), observer) ?: return null
        connection.addTrack(requireNotNull(audioTrack), listOf("familymesh-conference"))
        connection.createDataChannel("familymesh-direct-v1", DataChannel.Init().apply { ordered = true })
            ?.let { channel -> directChannels.register(deviceId, channel) }
        val videoSender = if (conferenceAccepted) {
            localVideoTrack?.let { connection.addTrack(it, listOf("familymesh-conference-video")) }
        } else null
        return ConferencePeer(device, conversation, connection, videoSender = videoSender).also { peer ->
            conferencePeers[deviceId] = peer
            configureConferenceVideoSender(peer)
        }
    }

    /**
     * Needs a current call id. The observer carries whether this offer is an invitation.
     */
    internal fun createConferenceOffer(slot: ConferencePeer, invitation: Boolean) {
        val callId = _call.value.callId ?: return
        slot.connection.createOffer(ConferenceOfferObserver(slot, this, callId, invitation), MediaConstraints())
    }

    /**
     * Answers a conference peer's stored offer, but only once its remote description has been
     * applied. The camera goes onto the offered video transceiver, switched to SEND_RECV, or is
     * added as a new track when there is none. Either way the sender is kept in slot.videoSender
     * and shaped. Even when setTrack refuses the camera, that transceiver's sender is still kept
     * as the video sender.
     */
    internal fun answerConferencePeer(slot: ConferencePeer) {
        if (slot.pendingOffer == null || !slot.remoteDescriptionReady) return
        prepareLocalAudio()
        prepareLocalVideo()
        localVideoTrack?.let { track ->
            val videoTransceiver = slot.connection.transceivers.firstOrNull { transceiver ->
                transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO &&
                    !transceiver.isStopped
            }
            val cameraAttached: Boolean
            if (videoTransceiver != null) {
                videoTransceiver.sender.setStreams(listOf("familymesh-conference-video"))
                cameraAttached = videoTransceiver.sender.setTrack(track, false)
                slot.videoSender = videoTransceiver.sender
                val directionConfigured = videoTransceiver.setDirection(
                    RtpTransceiver.RtpTransceiverDirection.SEND_RECV,
                )
                Log.i(
                    TAG,
                    "peer=${slot.device.deviceId.take(8)} cameraAttached=$cameraAttached directionSet=$directionConfigured",
                )
                if (!cameraAttached) {
                    Log.w(TAG, "peer=${slot.device.deviceId.take(8)} could not attach camera to offered video transceiver")
                }
            } else {
                slot.videoSender = slot.connection.addTrack(
                    track,
                    listOf("familymesh-conference-video"),
                )
            }
            configureConferenceVideoSender(slot)
        }
        val callId = _call.value.callId ?: return
        slot.connection.createAnswer(
            ConferenceAnswerObserver(slot, this, callId),
            MediaConstraints(),
        )
    }

    internal fun publishConferenceRemoteVideo(deviceId: String, track: VideoTrack) {
        scope.launch {
            Log.i(TAG, "peer=${deviceId.take(8)} remote video track=${track.id()}")
            PublishConferenceRemoteVideoAction(deviceId, this@WebRtcCallManager, track).invoke()
        }
    }

    /**
     * Sets the connected flag of a remote participant, adding a tile if none exists. This device
     * and any device of the local user are skipped. An unknown device is added with a generic name
     * and its deviceId standing in as userId.
     */
    internal fun updateConferenceParticipant(deviceId: String, connected: Boolean) {
        if (deviceId == ownDeviceId) return
        val participants = _call.value.participants
        val targetDevice = conferenceTargets[deviceId]?.second
        if (ownUserId != null && targetDevice?.userId == ownUserId) {
            return
        }
        val name = targetDevice?.displayName ?: "Родственник"
        val userId = targetDevice?.userId ?: deviceId
        val updated = if (participants.any { it.deviceId == deviceId }) {
            participants.map {
                if (it.deviceId == deviceId) it.copy(connected = connected) else it
            }
        } else {
            participants + RemoteCallParticipant(
                deviceId = deviceId,
                userId = userId,
                name = name,
                connected = connected
            )
        }
        _call.value = _call.value.copy(participants = updated)
    }

    /**
     * Restarts the speaker loop, and the adaptive video loop with it. Each round asks every peer
     * for stats, takes the highest inbound audio level, records it through updateActiveSpeaker,
     * then recomputes speaking for all participants: connected, microphone on, and inside the hold
     * window. The loop ends once the call is no longer an accepted conference.
     */
    private fun startActiveSpeakerDetection() {
        activeSpeakerJob?.cancel()
        startAdaptiveConferenceVideo()
        activeSpeakerJob = scope.launch {
            while (isActive && _call.value.conference && conferenceAccepted) {
                val callId = _call.value.callId
                // A snapshot, so peers added or removed during the round do not disturb the
                // iteration.
                val snapshot = conferencePeers.toMap()
                for ((deviceId, slot) in snapshot) {
                    slot.connection.getStats { report ->
                        val audioLevel = report.statsMap.values
                            .asSequence()
                            .filter { it.type == "inbound-rtp" && (it.members["kind"] == "audio" || it.members["mediaType"] == "audio") }
                            .mapNotNull { ((it.members["audioLevel"] as? Number)?.toDouble()) }
                            .maxOrNull() ?: 0.0
                        // Stats arrive on a WebRTC thread, so the update is posted back to the
                        // main scope. The call id captured at the start of the round lets
                        // updateActiveSpeaker drop results once the call has changed.
                        scope.launch { updateActiveSpeaker(callId, audioLevel, deviceId = deviceId) }
                    }
                }
                // Decay "speaking" on UI side when the speaker stopped talking.
                val now = System.currentTimeMillis()
                // Example: a loud sample at time t sets the deadline to t+900. Rounds at t+350 and
                // t+700 keep speaking true, and the one at t+1050 clears it unless a new loud
                // sample has come in.
                val updated = _call.value.participants.map { participant ->
                    val speaking = participant.connected &&
                        participant.microphoneEnabled &&
                        ((speakingUntilByDevice[participant.deviceId] ?: 0L) >= now)
                    if (participant.speaking == speaking) participant else participant.copy(speaking = speaking)
                }
                // Only a changed list is written back, so quiet rounds leave the state alone.
                if (updated != _call.value.participants) {
                    _call.value = _call.value.copy(participants = updated)
                }
                delay(ACTIVE_SPEAKER_POLL_MILLIS)
            }
        }
    }

    /**
     * Applies the capture profile, then every 2 s re-shapes each peer's sender and feeds its stats
     * into adaptConferenceVideoSender. The inputs are the worst remote-reported video loss, the
     * larger of remote and candidate-pair RTT, and the largest available outgoing bitrate; a
     * missing value counts as 0.
     */
    private fun startAdaptiveConferenceVideo() {
        adaptiveVideoJob?.cancel()
        applyConferenceCaptureProfile()
        adaptiveVideoJob = scope.launch {
            while (isActive && _call.value.conference && conferenceAccepted) {
                // configureConferenceVideoSender also picks up a video sender added since the last
                // round.
                conferencePeers.values.toList().forEach { slot ->
                    configureConferenceVideoSender(slot)
                    slot.connection.getStats { report ->
                        val remoteVideo = report.statsMap.values
                            .filter { stats ->
                                stats.type == "remote-inbound-rtp" &&
                                    (stats.members["kind"] == "video" || stats.members["mediaType"] == "video")
                            }
                        val fractionLost = remoteVideo
                            .mapNotNull { ((it.members["fractionLost"] as? Number)?.toDouble()) }
                            .maxOrNull() ?: 0.0
                        val remoteRoundTripTime = remoteVideo
                            .mapNotNull { ((it.members["roundTripTime"] as? Number)?.toDouble()) }
                        val localRoundTripTime = report.statsMap.values
                            .filter { it.type == "candidate-pair" }
                            .mapNotNull { ((it.members["currentRoundTripTime"] as? Number)?.toDouble()) }
                        val roundTripTime = (remoteRoundTripTime + localRoundTripTime)
                            .maxOrNull() ?: 0.0
                        val availableOutgoingBitrate = report.statsMap.values
                            .filter { it.type == "candidate-pair" }
                            .mapNotNull { ((it.members["availableOutgoingBitrate"] as? Number)?.toDouble()) }
                            .maxOrNull() ?: 0.0
                        // Posted back to the main scope because the stats callback runs on another
                        // thread.
                        scope.launch {
                            adaptConferenceVideoSender(
                                slot,
                                fractionLost,
                                roundTripTime,
                                availableOutgoingBitrate
                            )
                        }
                    }
                }
                delay(ADAPTIVE_VIDEO_POLL_MILLIS)
            }
        }
    }

    /**
     * Picks a new per-peer video cap. The link is constrained at 6 % loss, 0.45 s RTT, or a known
     * outgoing estimate below 115 % of the current cap; the cap then drops to 70 % with a 90 kbps
     * floor. Otherwise every third healthy sample raises it by max(60 kbps, 20 %), up to the base.
     * Example with base 600,000 and current 400,000: a constrained sample gives 280,000, then
     * three healthy ones give max(340,000, 336,000) = 340,000.
     */
    internal fun adaptConferenceVideoSender(
        slot: ConferencePeer,
        fractionLost: Double,
        roundTripTimeSeconds: Double,
        availableOutgoingBitrate: Double
    ) {
        // Ignored once the slot has left the conference, since stats callbacks can arrive after
        // removal.
        if (!_call.value.conference || !conferencePeers.containsKey(slot.device.deviceId)) return
        val maxBitrate = conferenceBaseVideoBitrateBps()
        // A slot with no applied cap yet starts from the base bitrate.
        val current = slot.appliedMaxVideoBitrateBps ?: maxBitrate
        val constrained = fractionLost >= ADAPTIVE_VIDEO_LOSS_THRESHOLD ||
            roundTripTimeSeconds >= ADAPTIVE_VIDEO_RTT_THRESHOLD_SECONDS ||
            (availableOutgoingBitrate > 0.0 && availableOutgoingBitrate < current * 1.15)
        val target = when {
            constrained -> {
                slot.healthyNetworkSamples = 0
                (current * ADAPTIVE_VIDEO_DEGRADE_FACTOR).toInt().coerceAtLeast(MIN_CONFERENCE_VIDEO_BITRATE_BPS)
            }
            else -> {
                slot.healthyNetworkSamples += 1
                if (slot.healthyNetworkSamples >= ADAPTIVE_VIDEO_RECOVERY_SAMPLES) {
                    slot.healthyNetworkSamples = 0
                    maxOf(current + ADAPTIVE_VIDEO_RECOVERY_STEP_BPS, (current * 1.20).toInt()).coerceAtMost(maxBitrate)
                } else {
                    // A healthy sample that does not complete a recovery only clamps the cap to
                    // the base, which may have fallen as participants joined.
                    current.coerceAtMost(maxBitrate)
                }
            }
        }
        if (target < current || abs(target - current) >= ADAPTIVE_VIDEO_MIN_CHANGE_BPS) {
            configureConferenceVideoSender(slot, target)
        }
    }

    // ── Conference ──

    internal fun applyConferenceCaptureProfile() {
        // Chooses the camera size and rate from the participant count including this device: 9+
        // gives 320×180 at 12 fps, 5+ gives 480×270 at 15, 3+ gives 640×360 at 20, and otherwise
        // 640×480 at 24. Both the capturer and the source output are adjusted, then every peer's
        // cap is clamped again to the new base.
        if (!_call.value.conference) return
        val width: Int
        val height: Int
        val fps: Int
        when {
            conferenceParticipantCount() >= 9 -> {
                width = 320; height = 180; fps = 12
            }

            conferenceParticipantCount() >= 5 -> {
                width = 480; height = 270; fps = 15
            }

            conferenceParticipantCount() >= 3 -> {
                width = 640; height = 360; fps = 20
            }

            else -> {
                width = 640; height = 480; fps = 24
            }
        }
        // If the capturer refuses the new format, the failure is logged and the source still
        // adapts its output.
        runCatching { videoCapturer?.changeCaptureFormat(width, height, fps) }
            .onFailure { Log.w(TAG, "Could not adapt camera format", it) }
        videoSource?.adaptOutputFormat(width, height, fps)
        conferencePeers.values.forEach { slot ->
            configureConferenceVideoSender(
                slot = slot,
                requestedBitrateBps = slot.appliedMaxVideoBitrateBps?.coerceAtMost(
                    conferenceBaseVideoBitrateBps()
                )
            )
        }
    }

    /**
     * The remote count is the larger of targets and peers, plus this device, and at least 1.
     * Example: 4 targets and 3 peers give 5.
     */
    private fun conferenceParticipantCount(): Int {
        // Count all currently known remote participants plus this device.
        val knownRemoteParticipants = maxOf(conferenceTargets.size, conferencePeers.size)
        return maxOf(1, knownRemoteParticipants + 1)
    }

    /**
     * Examples: 5 remote devices give min(320,000, 320,000) = 320,000; 10 remote give min(160,000,
     * 180,000) = 160,000; 1 remote gives min(1,600,000, 1,000,000) = 1,000,000. The 90 kbps floor
     * takes over from 18 remote devices, where 1,600,000 / 18 is about 88,889.
     */
    private fun conferenceBaseVideoBitrateBps(): Int {
        val remoteParticipants = maxOf(1, conferenceParticipantCount() - 1)
        // Split a shared budget across remote participants, capped by a per-size tier.
        val globalCeiling = CONFERENCE_TOTAL_UPLOAD_BUDGET_BPS / remoteParticipants
        val qualityCeiling = when {
            remoteParticipants >= 8 -> 180_000
            remoteParticipants >= 4 -> 320_000
            remoteParticipants >= 2 -> 600_000
            else -> 1_000_000
        }
        return minOf(globalCeiling, qualityCeiling)
            .coerceAtLeast(MIN_CONFERENCE_VIDEO_BITRATE_BPS)
    }

    /**
     * Applies a cap to a peer's video sender. The sender is the remembered one, or else the first
     * sender with a video track, which is then remembered; with no video sender nothing happens.
     * The cap is the requested value, else the last applied one, else the base, clamped into
     * [90,000, base]. It is recorded only when setParameters succeeds, so a failed apply starts
     * again from the old value.
     */
    private fun configureConferenceVideoSender(
        slot: ConferencePeer,
        requestedBitrateBps: Int? = null
    ) {
        val sender = slot.videoSender ?: slot.connection.senders
            .firstOrNull { it.track()?.kind() == MediaStreamTrack.VIDEO_TRACK_KIND }
            ?.also { slot.videoSender = it }
            ?: return
        val baseBitrate = conferenceBaseVideoBitrateBps()
        val bitrate = (requestedBitrateBps
            ?: slot.appliedMaxVideoBitrateBps
            ?: baseBitrate)
            .coerceIn(MIN_CONFERENCE_VIDEO_BITRATE_BPS, baseBitrate)
        val parameters = sender.parameters
        // BALANCED lets the encoder give up some frame rate and some resolution under load.
        parameters.degradationPreference = RtpParameters.DegradationPreference.BALANCED
        val participantCount = conferenceParticipantCount()
        // Low caps decide the scaling first; above 550,000 the participant count decides. Example:
        // 3 participants with a 600,000 cap give scale 1.5 and 18 fps.
        val resolutionScale = when {
            bitrate <= 180_000 -> 3.0
            bitrate <= 320_000 -> 2.0
            bitrate <= 550_000 -> 1.5
            participantCount >= 9 -> 3.0
            participantCount >= 5 -> 2.0
            participantCount >= 3 -> 1.5
            else -> 1.0
        }
        val framerate = when {
            participantCount >= 9 -> 10
            participantCount >= 5 -> 14
            participantCount >= 3 -> 18
            else -> 24
        }
        parameters.encodings.forEach { encoding ->
            encoding.maxBitrateBps = bitrate
            encoding.maxFramerate = framerate
            encoding.scaleResolutionDownBy = resolutionScale
        }
        if (sender.setParameters(parameters)) {
            slot.appliedMaxVideoBitrateBps = bitrate
        } else {
            Log.w(TAG, "Could not apply adaptive video parameters")
        }
    }

    /**
     * Runs on the audio recording thread for each microphone buffer. At most one buffer per 140 ms
     * is measured: the RMS is divided by 32767, and 0.035 or more counts as speaking. Example: a
     * steady amplitude of 1,500 gives a level of about 0.046, so speaking. The result is applied
     * on the main scope only during an accepted conference with the microphone on.
     */
    private fun detectLocalSpeech(samples: ByteArray) {
        val now = System.currentTimeMillis()
        // Buffers with fewer than two bytes hold no sample and are skipped without resetting the
        // throttle.
        if (now - lastLocalSpeakingUpdateAt < LOCAL_SPEAKER_POLL_MILLIS || samples.size < 2) return
        lastLocalSpeakingUpdateAt = now
        var sum = 0.0
        var count = 0
        var index = 0
        // 16-bit little-endian PCM samples
        while (index + 1 < samples.size) {
            val sample =
                ((samples[index].toInt() and 0xff) or samples[index + 1].toInt().shl(8)).toShort().toDouble()
            sum += sample * sample
            count++
            index += 2
        }
        val level = if (count == 0) 0.0 else sqrt(sum / count) / 32767
        val speaking = level >= LOCAL_SPEAKER_AUDIO_LEVEL
        scope.launch {
            val current = _call.value
            if (current.conference && conferenceAccepted && current.localMicrophoneEnabled) {
                if (current.localSpeaking != speaking) {
                    _call.value = current.copy(localSpeaking = speaking)
                }
            }
        }
    }

    /**
     * Adds the sender as a conference target if it is not one yet. It skips this device, devices
     * without an active key, and other devices of the local user. The conversation comes from the
     * database, or is built with the signal's conversation id.
     */
    private suspend fun ensureConferenceTarget(event: IncomingCallSignal) {
        if (conferenceTargets.containsKey(event.senderDeviceId)) return
        val local = sessions.session.first()
        if (event.senderDeviceId == local.deviceId) return
        val device = dao.activeDeviceKey(event.senderDeviceId) ?: return
        if (local.userId != null && device.userId == local.userId) return
        val conversation = dao.conversation(event.conversationId)
            ?: conferenceConversation(device, preferredId = event.conversationId)
        conferenceTargets[event.senderDeviceId] = conversation to device
    }

    /**
     * Builds a conversation for a device in memory. Without a preferred id, the id is a name-based
     * UUID of familyId and the two user ids sorted, so both users derive the same id whichever
     * side computes it.
     */
    private suspend fun conferenceConversation(
        device: DeviceKeyEntity,
        preferredId: String? = null
    ): ConversationEntity {
        val local = sessions.session.first()
        val familyId = local.familyId.orEmpty()
        val localUserId = local.userId.orEmpty()
        val id = preferredId ?: UUID.nameUUIDFromBytes(
            "$familyId:${listOf(localUserId, device.userId).sorted().joinToString(":")}"
                .encodeToByteArray()
        ).toString()
        return ConversationEntity(
            id = id,
            familyId = familyId,
            peerUserId = device.userId,
            title = device.displayName ?: "Родственник",
            updatedAt = System.currentTimeMillis()
        )
    }

    /**
     * Announces this device's microphone and camera flags, to the one-to-one target or to every
     * conference target except this device. In a conference a failed send only marks that
     * recipient unavailable.
     */
    private fun publishOwnMediaState() {
        val current = _call.value
        val id = current.callId ?: return
        val signal = CallSignal(
            callId = id,
            type = CallSignalType.MEDIA_STATE,
            video = current.video,
            conference = current.conference,
            microphoneEnabled = current.localMicrophoneEnabled,
            cameraEnabled = current.localVideoEnabled
        )
        if (!current.conference) {
            send(signal)
        } else {
            conferenceTargets.keys
                .filterNot { it == ownDeviceId }
                .forEach { recipient -> sendConferenceTo(recipient, signal, false) }
        }
    }

    /**
     * Names the device itself as the target. The receiver obeys the command only when that target
     * is itself and the sender is its inviter.
     */
    internal fun sendModerationCommand(
        deviceId: String,
        enabled: Boolean
    ) {
        val callId = _call.value.callId ?: return
        sendConferenceTo(
            deviceId,
            CallSignal(
                callId = callId,
                type = CallSignalType.MODERATION,
                video = true,
                conference = true,
                targetDeviceId = deviceId,
                microphoneEnabled = enabled
            ),
            false
        )
    }

    /**
     * Applies a participant's announced microphone and camera flags. Missing fields keep their
     * previous values, and an unknown sender changes nothing.
     */
    private fun handleConferenceMediaState(event: IncomingCallSignal) {
        val requestedMic = event.signal.microphoneEnabled
        val requestedVideo = event.signal.cameraEnabled
        _call.value = _call.value.copy(
            participants = _call.value.participants.map { participant ->
                if (participant.deviceId != event.senderDeviceId) {
                    participant
                } else {
                    val mic = requestedMic ?: participant.microphoneEnabled
                    participant.copy(
                        microphoneEnabled = mic,
                        videoEnabled = requestedVideo ?: participant.videoEnabled,
                        // Speaking is cleared only when the microphone is explicitly turned off.
                        speaking = requestedMic != false && participant.speaking
                    )
                }
            }
        )
    }

    /**
     * Obeyed only when sent by this device's inviter and addressed to this device; a command
     * without a microphone value is ignored. It applies the same two-level mute as
     * setLocalMicrophoneEnabled, without its state check, and announces the new flags to all
     * targets.
     */
    private fun handleConferenceModeration(event: IncomingCallSignal) {
        val localDeviceId = ownDeviceId ?: return
        val authorizedInviter = conferenceInviterDeviceId ?: return
        if (event.senderDeviceId != authorizedInviter || event.signal.targetDeviceId != localDeviceId) {
            Log.w(TAG, "Ignored unauthorized moderation command")
            return
        }
        val allowed = event.signal.microphoneEnabled ?: return
        audioTrack?.setEnabled(allowed)
        audioModule.setMicrophoneMute(!allowed)
        _call.value = _call.value.copy(
            localMicrophoneEnabled = allowed,
            localSpeaking = allowed && _call.value.localSpeaking
        )
        publishOwnMediaState()
    }

    /**
     * Only the inviter can remove participants. Removing this device ends the call and forgets any
     * rejoin entry; any other named device is dropped locally.
     */
    private fun handleConferenceParticipantRemoval(event: IncomingCallSignal) {
        val authorizedInviter = conferenceInviterDeviceId ?: return
        if (event.senderDeviceId != authorizedInviter) {
            Log.w(TAG, "Ignored unauthorized participant removal")
            return
        }
        val target = event.signal.targetDeviceId ?: return
        if (target == ownDeviceId) {
            clearRejoinableConference()
            close(CallState.ENDED, "Организатор отключил вас от конференции")
        } else {
            removeConferenceParticipant(target)
        }
    }

    /**
     * The sender is registered first so its display name can be found, and text that is empty
     * after trimming is dropped. The sender's message id and send time are kept when present, so a
     * message delivered twice is added once.
     */
    private suspend fun handleConferenceChat(event: IncomingCallSignal) {
        ensureConferenceTarget(event)
        val text = event.signal.chatText.orEmpty().trim().take(MAX_CONFERENCE_CHAT_LENGTH)
        if (text.isEmpty()) return
        val senderName = conferenceTargets[event.senderDeviceId]?.second?.displayName ?: "Участник"
        appendConferenceChat(
            ConferenceChatMessage(
                id = event.signal.chatMessageId ?: UUID.randomUUID().toString(),
                senderDeviceId = event.senderDeviceId,
                senderName = senderName,
                text = text,
                createdAt = event.signal.sentAt ?: System.currentTimeMillis(),
                mine = event.senderDeviceId == ownDeviceId
            )
        )
    }

    /**
     * Repeated ids are ignored, and the list keeps the newest 200 messages.
     */
    private fun appendConferenceChat(message: ConferenceChatMessage) {
        if (_call.value.chatMessages.any { it.id == message.id }) return
        _call.value = _call.value.copy(chatMessages = (_call.value.chatMessages + message).takeLast(MAX_CONFERENCE_CHAT_MESSAGES))
    }

    /**
     * Sends a conference signal to one target, and silently skips devices that are not targets. A
     * conference signal without an owner gets the inviter, or this device when none is set. On
     * failure, failCallOnError fails the whole call only while at most one peer exists; otherwise
     * the recipient is shown as disconnected.
     */
    internal fun sendConferenceTo(
        deviceId: String,
        signal: CallSignal,
        failCallOnError: Boolean = true
    ) {
        val target = conferenceTargets[deviceId] ?: return
        val normalizedSignal = if (signal.conference && signal.ownerDeviceId == null) {
            signal.copy(ownerDeviceId = conferenceInviterDeviceId ?: ownDeviceId)
        } else {
            signal
        }
        scope.launch {
            val encoded = api.json.encodeToString(CallSignal.serializer(), normalizedSignal)
            messages.sendCallSignal(target.first, deviceId, encoded).fold(
                onSuccess = {},
                onFailure = { error ->
                    if (failCallOnError && conferencePeers.size <= 1) {
                        fail(error.message ?: "Не удалось пригласить участника")
                    } else {
                        markConferencePeerFailed(deviceId, error.message ?: "Участник недоступен")
                    }
                }
            )
        }
    }

    /**
     * Sends JOIN with the joined set plus this device, either to one device or to every target
     * except this one. A failed send never fails the call.
     */
    internal fun broadcastConferenceJoin(joinAck: Boolean, onlyDeviceId: String? = null) {
        val callId = _call.value.callId ?: return
        val targets = onlyDeviceId?.let { listOf(it) } ?: conferenceTargets.keys.toList()
        val joinedSnapshot = (conferenceJoined + listOfNotNull(ownDeviceId)).toList()
        targets.filter { it != ownDeviceId }.forEach { target ->
            sendConferenceTo(
                target,
                CallSignal(
                    callId = callId,
                    type = CallSignalType.JOIN,
                    conference = true,
                    video = true,
                    participantDeviceIds = joinedSnapshot,
                    joinAck = joinAck
                ),
                failCallOnError = false
            )
        }
    }

    /**
     * Dials joined devices that have no connection yet. Devices without a target entry are
     * skipped.
     */
    internal suspend fun connectJoinedConferencePeers() {
        val localDeviceId = ownDeviceId ?: return
        val callId = _call.value.callId ?: return
        val servers = loadIceServers()
        // Only the device with the smaller id sends the offer, so each pair connects once.
        conferenceJoined.filter { remoteId ->
            remoteId != localDeviceId &&
                !conferencePeers.containsKey(remoteId) &&
                localDeviceId < remoteId
        }.forEach { remoteId ->
            val target = conferenceTargets[remoteId] ?: return@forEach
            val slot = createConferencePeer(target.second, target.first, servers) ?: return@forEach
            createConferenceOffer(slot, invitation = false)
            Log.i(TAG, "room=${callId.take(8)} connecting=${remoteId.take(8)}")
        }
    }

    /**
     * The peer and target stay; only the participant tile turns disconnected.
     */
    internal fun markConferencePeerFailed(deviceId: String, reason: String) {
        Log.w(TAG, "peer=${deviceId.take(8)} $reason")
        updateConferenceParticipant(deviceId, false)
    }

    /**
     * Replays candidates queued for (callId, deviceId) into the slot's connection; with nothing
     * queued nothing is logged.
     */
    internal fun flushConferenceIce(callId: String, deviceId: String, slot: ConferencePeer) {
        val key = callId to deviceId
        val pending = pendingConferenceIce.remove(key).orEmpty()
        if (pending.isEmpty()) return
        // Candidates the connection refuses stay queued for a later flush.
        val deferred = pending.filterNot(slot.connection::addIceCandidate)
        if (deferred.isNotEmpty()) pendingConferenceIce[key] = deferred.toMutableList()
        Log.i(TAG, "peer=${deviceId.take(8)} ICE flushed=${pending.size - deferred.size} pending=${deferred.size}")
    }

    /**
     * Handles a device leaving. It closes the device's connection, removes it from the joined set
     * and shows it disconnected, but keeps it as a target and in the roster.
     */
    private fun removeConferencePeer(deviceId: String) {
        val hostLeft = deviceId == conferenceInviterDeviceId
        conferencePeers.remove(deviceId)?.let { closed ->
            closed.connection.close()
            closed.connection.dispose()
        }
        conferenceJoined.remove(deviceId)
        updateConferenceParticipant(deviceId, false)
        // A guest ends the conference once the inviting device is gone and nobody else is still connected.
        if (!conferenceOwner && conferenceAccepted && hostLeft &&
            _call.value.participants.none { it.deviceId != deviceId && it.connected }
        ) {
            clearRejoinableConference(); close(CallState.ENDED)
        }
    }

    /**
     * Forgets a device completely: connection, target, joined and roster entries, queued ICE,
     * speaking deadline and tile. It then picks the capture profile again for the smaller room.
     */
    private fun removeConferenceParticipant(deviceId: String) {
        conferencePeers.remove(deviceId)?.connection?.also { it.close(); it.dispose() }
        conferenceTargets.remove(deviceId)
        conferenceJoined.remove(deviceId)
        conferenceRoster = conferenceRoster - deviceId
        pendingConferenceIce.keys.filter { it.second == deviceId }.forEach { pendingConferenceIce.remove(it) }
        speakingUntilByDevice.remove(deviceId)
        _call.value = _call.value.copy(participants = _call.value.participants.filterNot { it.deviceId == deviceId })
        applyConferenceCaptureProfile()
    }

    /**
     * Posted to the main scope because observer callbacks come from WebRTC's thread.
     */
    private fun publishRemoteVideo(track: VideoTrack) {
        scope.launch { _call.value = _call.value.copy(remoteVideoTrack = track) }
    }

    // Logs video RTP and candidate-pair stats a few seconds after the call is up.
    private fun logMediaStatsLater() {
        // peer is read after the delay, so a call that ended within those 3 s logs nothing.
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

    /**
     * Starts the camera once. It uses Camera2 when supported, else Camera1, and prefers a
     * front-facing device. Capture starts at 640×480 and 24 fps. With no camera or capturer,
     * localVideoTrack stays null, and the callers' null checks keep the call audio-only.
     */
    private fun prepareLocalVideo() {
        if (localVideoTrack != null) return
        val enumerator = if (Camera2Enumerator.isSupported(context)) Camera2Enumerator(context) else Camera1Enumerator(false)
        val name = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) } ?: enumerator.deviceNames.firstOrNull() ?: return
        val capturer = enumerator.createCapturer(name, null) ?: return
        val source = factory.createVideoSource(false)
        val helper = SurfaceTextureHelper.create("FamilyMeshCamera", eglBase.eglBaseContext)
        capturer.initialize(helper, context, source.capturerObserver)
        capturer.startCapture(640, 480, 24)
        videoCapturer = capturer; videoSource = source; surfaceTextureHelper = helper
        val track = factory.createVideoTrack("familymesh_video", source).apply { setEnabled(true) }
        _call.value = _call.value.copy(localVideoTrack = track)
        localVideoTrack = track
    }

    /**
     * target is read right away, then the signal is sent on the scope. Any signaling failure fails
     * the whole one-to-one call.
     */
    internal fun send(signal: CallSignal) {
        val t = target ?: return
        scope.launch { messages.sendCallSignal(t.first, t.second.deviceId, api.json.encodeToString(signal)).onFailure { fail(it.message ?: "Signaling failed") } }
    }

    /**
     * Tears everything down on the scope and publishes FAILED with the message. The whole call
     * state is replaced, so callId and participants are gone.
     */
    internal fun fail(message: String) { scope.launch {
        stopRingtone(); stopRingback(); cancelIncomingCallNotification()
        disposeConferencePeers(); disposePeer()
        clearConferenceState()
        _call.value = ActiveCall(state = CallState.FAILED, error = message)
    } }

    /**
     * Same teardown as fail, plus the one-to-one offer, the accept flags and the target. It
     * publishes the given end state and optional message as a fresh ActiveCall.
     */
    internal fun close(state: CallState, message: String? = null) { scope.launch {
        stopRingtone(); stopRingback(); cancelIncomingCallNotification()
        disposeConferencePeers(); disposePeer(); pendingOffer = null; remoteDescriptionReady = false
        acceptRequested = false; target = null
        clearConferenceState()
        _call.value = ActiveCall(state = state, error = message)
    } }

    /**
     * Runs synchronously when a new offer replaces a ringing or reconnecting call, so the state is
     * reset before the new offer is checked.
     */
    private fun resetPeerForReplacement() { stopRingtone(); stopRingback(); cancelIncomingCallNotification(); disposeConferencePeers(); disposePeer(); pendingOffer = null; remoteDescriptionReady = false; acceptRequested = false; target = null; clearConferenceState(); _call.value = ActiveCall() }

    /**
     * The map is cleared before closing, so callbacks fired during close find no peers.
     */
    private fun disposeConferencePeers() { conferencePeers.values.toList().also { conferencePeers.clear() }.forEach { it.connection.close(); it.connection.dispose() } }
    /**
     * Also cancels both polling loops, whose loop conditions would otherwise stop them only on
     * their next round.
     */
    private fun clearConferenceState() { activeSpeakerJob?.cancel(); activeSpeakerJob = null; adaptiveVideoJob?.cancel(); adaptiveVideoJob = null; speakingUntilByDevice.clear(); conferenceDefaultMicrophoneEnabled = true; conferenceTargets.clear(); conferenceJoined.clear(); conferenceRoster = emptySet(); pendingConferenceIce.clear(); conferenceAccepted = false; conferenceOwner = false; conferenceInviterDeviceId = null; ownDeviceId = null; ownUserId = null; rejoinRequestedCallId = null }
    internal fun clearRejoinableConference() { savedConference = null; rejoinRequestedCallId = null; _rejoinableConference.value = null }

    /** Detaches all WebRTC objects from the manager first, then releases them and restores audio. */
    private fun disposePeer() {
        // Release order: the capturer stops first, then the video track, source and texture
        // helper, then the connection, then audio. Both mutes are lifted so the next call does not
        // start muted.
        val peer = this.peer
        this.peer = null
        val audioTrack = this.audioTrack
        this.audioTrack = null
        val audioSource = this.audioSource
        this.audioSource = null
        val localVideoTrack = this.localVideoTrack
        this.localVideoTrack = null
        remoteVideoTrack = null
        val videoSource = this.videoSource
        this.videoSource = null
        val videoCapturer = this.videoCapturer
        this.videoCapturer = null
        val surfaceTextureHelper = this.surfaceTextureHelper
        this.surfaceTextureHelper = null
        // If stopCapture fails, the rest of the release still runs.
        runCatching { videoCapturer?.stopCapture() }
        videoCapturer?.dispose()
        localVideoTrack?.dispose()
        videoSource?.dispose()
        surfaceTextureHelper?.dispose()
        peer?.close()
        peer?.dispose()
        audioTrack?.dispose()
        audioSource?.dispose()
        audioModule.setSpeakerMute(false)
        audioModule.setMicrophoneMute(false)
        restoreAudioRoute()
    }

    /**
     * Switches to communication mode and the built-in speaker, once per call. On API 31+ it picks
     * the speaker as communication device; earlier versions use the speakerphone flag. The
     * previous mode and device or flag are saved for restoreAudioRoute.
     */
    private fun routeVideoToSpeaker() {
        if (videoSpeakerConfigured) return
        videoSpeakerConfigured = true
        previousAudioMode = audioManager.mode
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            previousCommunicationDevice = audioManager.communicationDevice
            audioManager.availableCommunicationDevices
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                ?.let(audioManager::setCommunicationDevice)
        } else {
            previousSpeakerphoneOn = audioManager.isSpeakerphoneOn
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = true
        }
    }

    /**
     * Puts back the saved route. If the saved device is missing or cannot be set, the
     * communication device is cleared instead.
     */
    private fun restoreAudioRoute() {
        if (!videoSpeakerConfigured) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val previous = previousCommunicationDevice
            if (previous == null || !audioManager.setCommunicationDevice(previous)) {
                audioManager.clearCommunicationDevice()
            }
            previousCommunicationDevice = null
        } else {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = previousSpeakerphoneOn
        }
        audioManager.mode = previousAudioMode
        videoSpeakerConfigured = false
    }

    /**
     * Plays a 1 s ring tone every 3.5 s while RINGING_OUT, and the loop releases the generator
     * itself once the state moves on. A second RINGING while the job runs does nothing. If the
     * ToneGenerator cannot be made, the loop still runs silently.
     */
    private fun startRingback() {
        if (ringbackJob?.isActive == true) return
        ringbackTone = runCatching {
            ToneGenerator(AudioManager.STREAM_VOICE_CALL, 72)
        }.getOrNull()
        ringbackJob = scope.launch {
            while (_call.value.state == CallState.RINGING_OUT) {
                runCatching { ringbackTone?.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1_000) }
                delay(3_500)
            }
            stopRingback()
        }
    }

    /**
     * Stops any previous ringtone first, holds a partial wake lock with a timeout, and plays the
     * default ringtone. A missing ringtone leaves only the wake lock.
     */
    private fun startRingtone() {
        stopRingtone()
        val pm = context.getSystemService(PowerManager::class.java)
        val wl = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "family.mesh:incoming-call-ringing"
        ).apply { acquire(120_000L) }                          // авто-release через ≤ 2 мин
        incomingWakeLock = wl
        ringtone = runCatching {
            RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                .also { it?.play() }
        }.getOrNull()
    }

    /**
     * Calls on absent objects do nothing and errors are swallowed, so teardown paths call it
     * whether or not ringback ever started.
     */
    private fun stopRingback() {
        ringbackJob?.cancel(); ringbackJob = null
        runCatching { ringbackTone?.stopTone() }
        runCatching { ringbackTone?.release() }
        ringbackTone = null
    }

    /**
     * The wake lock is released only if it is still held, since its timeout may already have
     * released it.
     */
    private fun stopRingtone() {
        runCatching { ringtone?.stop() }
        ringtone = null
        runCatching { incomingWakeLock?.let { if (it.isHeld) it.release() } }
        incomingWakeLock = null
    }

    /** Silent full-screen incoming-call notification; also tries to open the call screen directly. */
    private fun showIncomingCallNotification(callerName: String, video: Boolean, conference: Boolean = false) {
        // The channel is created silent because startRingtone plays the ring; creating it again on
        // later calls leaves the existing channel as it is. On Android 14+ the PendingIntent
        // allows a background activity start for both creator and sender. The screen is also
        // opened directly, and its task is brought to the front three times over the next 1.8 s.
        val nm = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CALL_CHANNEL,
            localized(context, "Входящие звонки FamilyMesh", "Incoming FamilyMesh calls"),
            NotificationManager.IMPORTANCE_HIGH,
        )
        var bundle: Bundle? = null
        channel.setSound(null, null)
        nm.createNotificationChannel(channel)
        val intent = Intent(context, IncomingCallActivity::class.java).apply {
            action = "family.mesh.action.INCOMING_CALL"
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val options = ActivityOptions.makeBasic()
            options.setPendingIntentCreatorBackgroundActivityStartMode(
                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
            )
            bundle = options.toBundle()
        }
        val fullScreenIntent = PendingIntent.getActivity(
            context, 9401, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE, bundle
        )
        val title = when {
            conference -> localized(context, "Семейная видеоконференция", "Family video conference")
            video -> localized(context, "Входящий видеозвонок", "Incoming video call")
            else -> localized(context, "Входящий звонок", "Incoming call")
        }
        nm.notify(
            INCOMING_CALL_NOTIFICATION_ID,
            NotificationCompat.Builder(context, CALL_CHANNEL)
                .setSmallIcon(R.drawable.ic_family_mesh)
                .setContentTitle(title)
                .setContentText(callerName)
                .setContentIntent(fullScreenIntent)
                .setFullScreenIntent(fullScreenIntent, true)
                .setAutoCancel(false)
                .setOngoing(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .build()
        )
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val options = ActivityOptions.makeBasic()
                options.setPendingIntentBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                )
                fullScreenIntent.send(context, 0, null, null, null, null, options.toBundle())
            } else {
                context.startActivity(intent)
            }
        }.onFailure { Log.w("FamilyMeshCall", "Could not open incoming call screen", it) }
        val handler = Handler(Looper.getMainLooper())
        // Tries again at 250, 900 and 1800 ms; each try does nothing if no task shows the call
        // screen.
        for (delayMs in listOf(250L, 900L, 1800L)) {
            handler.postDelayed({ bringIncomingCallTaskToFront() }, delayMs)
        }
    }

    /** Moves the app task showing the incoming-call screen to the front. */
    private fun bringIncomingCallTaskToFront() {
        // Matches a task whose top or base activity is the incoming-call screen; failures are only
        // logged.
        runCatching {
            val activityManager = context.getSystemService(ActivityManager::class.java)
            val callActivity = IncomingCallActivity::class.java.name
            activityManager.appTasks.firstOrNull { task ->
                val info = task.taskInfo
                info.topActivity?.className == callActivity ||
                    info.baseIntent.component?.className == callActivity
            }?.moveToFront()
        }.onFailure { Log.w("FamilyMeshCall", "Could not bring call task to front", it) }
    }

    /** Remove the ringing notification. */
    private fun cancelIncomingCallNotification() {
        val nm = context.getSystemService(NotificationManager::class.java)
        nm.cancel(INCOMING_CALL_NOTIFICATION_ID)
    }

    /**
     * Condenses an SDP for logs to its m= lines, mid lines and direction attributes, joined by " |
     * ". Example: "m=audio … | a=mid:0 | a=sendrecv".
     */
    internal fun sdpMediaSummary(sdp: String): String = sdp.lineSequence()
        .filter { line ->
            line.startsWith("m=") || line.startsWith("a=mid:") || line in setOf(
                "a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive",
            )
        }
        .joinToString(" | ")
}

/**
 * Sets a created direct answer as the local description; if creating it fails, the slot is torn
 * down.
 */
private class DirectAnswerObserver(
    private val peer: DirectPeer,
    private val manager: WebRtcCallManager
) : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription) {
        peer.connection.setLocalDescription(DirectSetLocalObserver(peer, description, manager), description)
    }

    override fun onCreateFailure(error: String) = manager.removeDirectPeer(peer, error)
    override fun onSetSuccess() = Unit
    override fun onSetFailure(error: String) = Unit
}

/**
 * Once the local answer is set, sends it to the offering device under this slot's session id.
 */
private class DirectSetLocalObserver(
    private val peer: DirectPeer,
    private val description: SessionDescription,
    private val manager: WebRtcCallManager
) : SdpObserver {
    override fun onSetSuccess() {
        manager.scope.launch {
            manager.sendDirectControl(
                peer,
                DirectSignal(
                    type = DirectSignalType.ANSWER,
                    sessionId = peer.sessionId,
                    sdp = description.description
                )
            )
        }
    }
    override fun onCreateSuccess(sessionDescription: SessionDescription?) = Unit
    override fun onCreateFailure(error: String) = manager.removeDirectPeer(peer, error)
    override fun onSetFailure(error: String) = Unit
}
