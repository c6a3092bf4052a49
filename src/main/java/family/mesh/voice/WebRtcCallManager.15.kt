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
import family.mesh.localization.localized
import family.mesh.model.CallState
import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.PeerConnection
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.AudioDeviceModule

@Singleton
class WebRtcCallManager @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val scope: CoroutineScope,
    private val audioManager: AudioManager,
    private val audioModule: AudioDeviceModule,
) {
    private val _call = MutableStateFlow(ActiveCall())
    private var peer: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var localVideoTrack: VideoTrack? = null
    private var videoSource: VideoSource? = null
    private var videoCapturer: VideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var ringtone: Ringtone? = null
    private var incomingWakeLock: PowerManager.WakeLock? = null
    private var ringbackJob: Job? = null
    private var ringbackTone: ToneGenerator? = null
    private var remoteVideoTrack: VideoTrack? = null
    private var videoSpeakerConfigured = false
    /**
     * The three saved values are meaningful only while videoSpeakerConfigured is true.
     */
    private var previousAudioMode = 0
    private var previousCommunicationDevice: AudioDeviceInfo? = null
    private var previousSpeakerphoneOn = false

    /** Detaches all WebRTC objects from the manager first, then releases them and restores audio. */
    private fun disposePeer() {
        // Every field is cleared before anything is released, so a second call during teardown
        // finds nothing left to dispose twice.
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
        // A failure to stop capture must not skip the disposals below.
        runCatching { videoCapturer?.stopCapture() }
        videoCapturer?.dispose()
        localVideoTrack?.dispose()
        videoSource?.dispose()
        surfaceTextureHelper?.dispose()
        // The connection is closed before it is disposed, and the audio track and source go only
        // after the connection that used them.
        peer?.close()
        peer?.dispose()
        audioTrack?.dispose()
        audioSource?.dispose()
        // Mute flags live on the shared audio module, so they are reset here or the next call
        // would start muted.
        audioModule.setSpeakerMute(false)
        audioModule.setMicrophoneMute(false)
        restoreAudioRoute()
    }

    private fun routeVideoToSpeaker() {
        // Without this guard a second call would overwrite the saved mode and device with the
        // in-call values, and restoring would leave the route on the speaker.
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

    private fun restoreAudioRoute() {
        if (!videoSpeakerConfigured) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val previous = previousCommunicationDevice
            // If nothing was saved or the saved device can no longer be selected, the app's
            // routing request is dropped so the system picks the route.
            if (previous == null || !audioManager.setCommunicationDevice(previous)) {
                audioManager.clearCommunicationDevice()
            }
            previousCommunicationDevice = null
        } else {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = previousSpeakerphoneOn
        }
        // The mode goes back last, after the device or speakerphone choice is undone.
        audioManager.mode = previousAudioMode
        videoSpeakerConfigured = false
    }

    private fun startRingback() {
        if (ringbackJob?.isActive == true) return
        // Volume 72 is on the 0..100 ToneGenerator scale; if the generator cannot be created the
        // loop still runs, just silently.
        ringbackTone = runCatching {
            ToneGenerator(AudioManager.STREAM_VOICE_CALL, 72)
        }.getOrNull()
        ringbackJob = scope.launch {
            // Each pass plays 1 s of tone and waits 3.5 s, so 1 s on and 2.5 s off, until the call
            // state leaves RINGING_OUT.
            while (_call.value.state == CallState.RINGING_OUT) {
                runCatching { ringbackTone?.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1_000) }
                delay(3_500)
            }
            // Releases the generator once ringing out ends by itself, not only when stopped from
            // outside.
            stopRingback()
        }
    }

    private fun startRingtone() {
        // Releases any earlier ringtone and wake lock so a repeated ring does not leak either.
        stopRingtone()
        val pm = context.getSystemService(PowerManager::class.java)
        val wl = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "family.mesh:incoming-call-ringing"
        ).apply { acquire(120_000L) }                          // авто-release через ≤ 2 мин
        incomingWakeLock = wl
        // Null when no default ringtone can be loaded, and the call is then shown without sound.
        ringtone = runCatching {
            RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                .also { it?.play() }
        }.getOrNull()
    }

    private fun stopRingback() {
        ringbackJob?.cancel(); ringbackJob = null
        runCatching { ringbackTone?.stopTone() }
        runCatching { ringbackTone?.release() }
        ringbackTone = null
    }

    private fun stopRingtone() {
        runCatching { ringtone?.stop() }
        ringtone = null
        // The timed lock may already have expired, and releasing a lock that is not held throws.
        runCatching { incomingWakeLock?.let { if (it.isHeld) it.release() } }
        incomingWakeLock = null
    }

    /** Silent full-screen incoming-call notification; also tries to open the call screen directly. */
    private fun showIncomingCallNotification(callerName: String, video: Boolean, conference: Boolean = false) {
        val nm = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            "familymesh_calls",
            context.localized("Входящие звонки FamilyMesh", "Incoming FamilyMesh calls"),
            NotificationManager.IMPORTANCE_HIGH,
        )
        var bundle: Bundle? = null
        // The channel has no sound because the ringtone is played separately; the notification is
        // also marked silent.
        channel.setSound(null, null)
        nm.createNotificationChannel(channel)
        val intent = Intent(context, IncomingCallActivity::class.java).apply {
            action = "family.mesh.action.INCOMING_CALL"
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
        }
        // From Android 14 the creator of the PendingIntent must allow background activity starts,
        // or the full-screen launch can be blocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val options = ActivityOptions.makeBasic()
            options.setPendingIntentCreatorBackgroundActivityStartMode(
                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
            )
            bundle = options.toBundle()
        }
        // Request code 9401 is separate from the notification id 9400; FLAG_IMMUTABLE is required
        // for PendingIntents on Android 12 and later.
        val fullScreenIntent = PendingIntent.getActivity(
            context, 9401, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE, bundle
        )
        val title = when {
            conference -> context.localized("Семейная видеоконференция", "Family video conference")
            video -> context.localized("Входящий видеозвонок", "Incoming video call")
            else -> context.localized("Входящий звонок", "Incoming call")
        }
        nm.notify(
            NOTIF_INCOMING_ID,
            NotificationCompat.Builder(context, "familymesh_calls")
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
                // On Android 14 the sender must also allow the background start, in addition to
                // the creator option above.
                fullScreenIntent.send(context, 0, null, null, null, null, options.toBundle())
            } else {
                context.startActivity(intent)
            }
        }.onFailure { Log.w("FamilyMeshCall", "Could not open incoming call screen", it) }
        val handler = Handler(Looper.getMainLooper())
        // Moving the task to the front is retried at 250, 900 and 1800 ms because the call screen
        // may not exist yet on the first attempt.
        for (delayMs in listOf(250L, 900L, 1800L)) {
            handler.postDelayed({ bringIncomingCallTaskToFront() }, delayMs)
        }
    }

    /** Moves the app task showing the incoming-call screen to the front. */
    private fun bringIncomingCallTaskToFront() {
        runCatching {
            val activityManager = context.getSystemService(ActivityManager::class.java)
            val callActivity = IncomingCallActivity::class.java.name
            activityManager.appTasks.firstOrNull { task ->
                val info = task.taskInfo
                // The call screen can be on top of another task or be the root of its own task, so
                // both are checked.
                info.topActivity?.className == callActivity ||
                    info.baseIntent.component?.className == callActivity
            }?.moveToFront()
        }.onFailure { Log.w("FamilyMeshCall", "Could not bring call task to front", it) }
    }

    /** Remove the ringing notification. */
    private fun cancelIncomingCallNotification() {
        val nm = context.getSystemService(NotificationManager::class.java)
        nm.cancel(NOTIF_INCOMING_ID)
    }

    /**
     * For example, an audio offer yields "m=audio 9 UDP/TLS/RTP/SAVPF 111 | a=mid:0 | a=sendrecv";
     * direction lines must match exactly.
     */
    internal fun sdpMediaSummary(sdp: String): String = sdp.lineSequence()
        .filter { line ->
            line.startsWith("m=") || line.startsWith("a=mid:") || line in setOf(
                "a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive",
            )
        }
        .joinToString(" | ")

    private companion object {
        const val NOTIF_INCOMING_ID = 9400
    }
}
