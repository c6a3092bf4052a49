/*
 * Runs a time-limited location-sharing session as a foreground service with a visible notification
 * and a stop action, sending the device's position to one chosen relative's device. onStartCommand
 * validates the intent and permission, sets the expiry and interval, shows the notification and
 * starts a chain in which requestAndScheduleNext asks for one fix, filters it through shouldSend
 * and hands it to send on a background coroutine. Periodic sessions repost the same Runnable on
 * the main-thread Handler until expiry or stop; one-shot sessions make a single request and stop
 * once it resolves. stopSharing tears down the Handler chain, the pending request and the
 * notification together.
 */
package family.mesh.location

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import dagger.hilt.android.AndroidEntryPoint
import family.mesh.R
import family.mesh.data.ConversationEntity
import family.mesh.data.MessageRepository
import family.mesh.data.SessionStore
import family.mesh.model.LocationPayload
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Temporary, visibly foreground location session.
 */
@AndroidEntryPoint
class LocationSharingService : Hilt_LocationSharingService() {
    @Inject lateinit var sessions: SessionStore
    @Inject lateinit var messages: MessageRepository
    private lateinit var fused: FusedLocationProviderClient
    /**
     * SupervisorJob keeps one failed send from cancelling the scope, so later sends can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var locationToken: com.google.android.gms.tasks.CancellationTokenSource? = null
    /**
     * Empty strings mean no target; onStartCommand stops the service rather than share with a
     * blank device or user.
     */
    private var targetDevice = ""; private var targetUser = ""; private var expiresAt = 0L; private var oneShot = false
    private var intervalMillis = DEFAULT_INTERVAL_MILLIS
    private var lastSentLocation: Location? = null
    private val scheduler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance is needed so removeCallbacks can find and cancel the exact
     * pending post.
     */
    private val scheduledLocationRequest = Runnable { requestAndScheduleNext() }

    override fun onCreate() {
        super.onCreate()
        fused = LocationServices.getFusedLocationProviderClient(this)
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.location_channel), NotificationManager.IMPORTANCE_LOW),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stop is handled before any extras are read, so a stop intent never overwrites the
        // current target.
        if (intent?.action == ACTION_STOP) { stopSharing(); return START_NOT_STICKY }
        targetDevice = intent?.getStringExtra(EXTRA_DEVICE_ID).orEmpty()
        targetUser = intent?.getStringExtra(EXTRA_USER_ID).orEmpty()
        oneShot = intent?.action == ACTION_EMERGENCY_ONE_SHOT
        val duration = intent?.getLongExtra(EXTRA_DURATION, DEFAULT_INTERVAL_MILLIS) ?: DEFAULT_INTERVAL_MILLIS
        if (targetDevice.isBlank() || targetUser.isBlank() ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            stopSharing(); return START_NOT_STICKY
        }
        // Emergency location is intentionally bounded to at most 10 minutes.
        expiresAt = System.currentTimeMillis() + if (oneShot) 10 * 60 * 1000L else duration.coerceIn(60_000L, 86_400_000L)
        // Both values are clamped: a 30-second duration becomes 60 seconds, and a 60,000 ms
        // interval becomes the 5-minute minimum.
        intervalMillis = (intent?.getLongExtra(EXTRA_INTERVAL, DEFAULT_INTERVAL_MILLIS)
            ?: DEFAULT_INTERVAL_MILLIS).coerceIn(MIN_INTERVAL_MILLIS, MAX_INTERVAL_MILLIS)
        // Clearing the last sent fix makes the first fix of a new session always pass shouldSend.
        lastSentLocation = null
        startVisibleNotification()
        // A repeated start command would otherwise leave a second chain of requests running
        // alongside the new one.
        scheduler.removeCallbacks(scheduledLocationRequest)
        requestAndScheduleNext()
        // The system will not recreate the service after killing it, so sharing only resumes
        // through a new start command.
        return START_NOT_STICKY
    }

    private fun startVisibleNotification() {
        val stop = Intent(this, LocationSharingService::class.java).setAction(ACTION_STOP)
        // The fixed request code with FLAG_UPDATE_CURRENT reuses one stop PendingIntent across
        // restarts.
        val pendingStop = PendingIntent.getService(this, 91, stop, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_family_mesh)
            .setContentTitle("FamilyMesh передаёт геопозицию")
            .setContentText("Только выбранному родственнику; нажмите «Остановить» в любой момент")
            .setOngoing(true).addAction(0, "Остановить", pendingStop).build()
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
        )
    }

    private fun requestAndScheduleNext() {
        // Expiry is checked on every tick; this is how a periodic session ends without a stop
        // intent.
        if (System.currentTimeMillis() >= expiresAt) { stopSharing(); return }
        // Cancelling the previous token stops an older, still-pending request from delivering
        // alongside the new one.
        locationToken?.cancel()
        locationToken = com.google.android.gms.tasks.CancellationTokenSource()
        fused.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, locationToken!!.token)
            .addOnSuccessListener { location ->
                if (location != null && System.currentTimeMillis() < expiresAt && shouldSend(location)) {
                    // The copy is stored before the send finishes, so the next tick compares
                    // against it even if sending fails.
                    lastSentLocation = Location(location)
                    scope.launch {
                        send(location)
                        if (oneShot) stopSharing()
                    }
                } else if (oneShot) {
                    stopSharing()
                }
            }.addOnFailureListener { if (oneShot) stopSharing() }
        // The next tick is scheduled without waiting for this request's result; one-shot sessions
        // rely on the listeners above to stop.
        if (!oneShot) scheduler.postDelayed(scheduledLocationRequest, intervalMillis)
    }

    internal suspend fun send(location: Location) {
        val session = sessions.session.first()
        // Without a family or user ID nothing is sent, and a one-shot session still stops
        // afterwards.
        val family = session.familyId ?: return
        val sender = session.userId ?: return
        // Sorting the two user IDs makes the ID independent of who sends, so for users "b" and "a"
        // both sides hash "family:a:b" to the same name-based UUID.
        val conversationId = UUID.nameUUIDFromBytes(
            "$family:${listOf(sender, targetUser).sorted().joinToString(":")}".encodeToByteArray(),
        ).toString()
        messages.sendLocation(
            ConversationEntity(conversationId, family, targetUser, "Передача геопозиции", System.currentTimeMillis()),
            targetDevice,
            LocationPayload(
                location.latitude,
                location.longitude,
                location.accuracy,
                System.currentTimeMillis(),
                expiresAt,
            ),
        )
    }

    private fun shouldSend(location: Location): Boolean {
        val previous = lastSentLocation ?: return true
        // The threshold is the largest of 25 m and the two accuracies: with a new accuracy of 40 m
        // and a previous one of 10 m, a 30 m move is not sent.
        val accuracyAwareThreshold =
            MIN_LOCATION_CHANGE_METERS.coerceAtLeast(location.accuracy.coerceAtLeast(previous.accuracy))
        return previous.distanceTo(location) >= accuracyAwareThreshold
    }

    internal fun stopSharing() {
        scheduler.removeCallbacks(scheduledLocationRequest)
        locationToken?.cancel()
        locationToken = null
        // Removing the foreground state also removes the ongoing notification before the service
        // stops itself.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        scheduler.removeCallbacks(scheduledLocationRequest)
        locationToken?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Binding is refused; the service is driven only by start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_START = "family.mesh.location.START"
        const val ACTION_EMERGENCY_ONE_SHOT = "family.mesh.location.EMERGENCY_ONE_SHOT"
        const val ACTION_STOP = "family.mesh.location.STOP"
        const val EXTRA_DEVICE_ID = "device_id"; const val EXTRA_USER_ID = "user_id"; const val EXTRA_DURATION = "duration"
        const val EXTRA_INTERVAL = "interval"
        const val DEFAULT_INTERVAL_MILLIS = 15L * 60L * 1000L
        const val MIN_INTERVAL_MILLIS = 5L * 60L * 1000L
        const val MAX_INTERVAL_MILLIS = 4L * 60L * 60L * 1000L
        private const val MIN_LOCATION_CHANGE_METERS = 25f
        private const val CHANNEL = "familymesh_location"; private const val NOTIFICATION_ID = 9101
    }
}
