/*
 * Runs one push-to-talk session per start. It takes a snapshot of the connected nearby peers and
 * opens a pipe to each. Each pipe's read end goes to a Nearby stream send, and the microphone is
 * encoded into all the write ends through FanOutStream. The talking AtomicBoolean is the session's
 * stop flag: ACTION_STOP or onDestroy sets it false. The coroutine that runs the encoder then
 * removes the notification and stops the service on the main thread. startTalking and stopTalking
 * are the calls other code uses.
 */
package family.mesh.voice

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import dagger.hilt.android.AndroidEntryPoint
import family.mesh.R
import family.mesh.nearby.NearbyMeshManager
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Push-to-talk, talking side: while started, the microphone is encoded once and streamed as a
 * Nearby stream payload to every connected nearby phone, under a visible foreground notification.
 * Receiving is VoiceStreamCoordinator's.
 */
@AndroidEntryPoint
class WalkieTalkieService : Hilt_WalkieTalkieService() {
    @Inject lateinit var nearby: NearbyMeshManager
    @Inject lateinit var codec: OpusStreamCodec
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Set while talking; main thread only. */
    private var talking: AtomicBoolean? = null

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.voice_channel), NotificationManager.IMPORTANCE_LOW),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            // With a session running, only its flag is cleared and the encoder's coroutine stops
            // the service. With none, the service stops here.
            talking?.set(false) ?: stopSelf()
            return START_NOT_STICKY
        }
        // A second start while talking is ignored, and the running session keeps its peer list.
        if (talking != null) return START_NOT_STICKY
        // Peers are fixed at start, so phones that connect during a session are not added.
        val peers = nearby.activePeers.value.map { it.deviceId }.distinct()
        if (peers.isEmpty() ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
        ) {
            stopSelf()
            return START_NOT_STICKY
        }
        val notification = NotificationCompat.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_family_mesh)
            .setContentTitle("FamilyMesh передаёт голос")
            .setContentText("Телефонам рядом; отпустите кнопку, чтобы закончить")
            .setOngoing(true).build()
        // Called before any pipe or recording starts, with the microphone foreground type.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        val running = AtomicBoolean(true)
        // A fresh flag for each session lets the finishing step below recognise its own session.
        talking = running
        // One pipe per phone; the Nearby payload reads its end while the encoder writes.
        val outputs = peers.map { deviceId ->
            val input = PipedInputStream(PIPE_BYTES)
            // When a peer's reader falls PIPE_BYTES behind, writing to its pipe blocks, and with
            // it the write to every other peer.
            val output = PipedOutputStream(input)
            // On a failed send the read end is closed, so the next write to that pipe throws and
            // FanOutStream drops it.
            scope.launch {
                nearby.sendStreamToDevice(deviceId, input)
                    .onFailure { input.close(); Log.w(TAG, "peer=${deviceId.take(8)} push-to-talk stream failed", it) }
            }
            output
        }
        scope.launch {
            // The session's flag goes to the encoder together with the fan-out of all pipes.
            runCatching { codec.encodeMicrophone(FanOutStream(outputs), running) }
                .onFailure { Log.w(TAG, "Push-to-talk recording failed", it) }
            // Cleanup moves to the main thread, where talking is read and written.
            launch(Dispatchers.Main) {
                // Only a session that is still current clears talking and stops the service.
                if (talking === running) {
                    talking = null
                    ServiceCompat.stopForeground(this@WalkieTalkieService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Clears the running session's flag if the service is destroyed while talking.
        talking?.set(false)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Writes to every phone's pipe; a phone whose pipe fails is dropped and the others go on. */
    private class FanOutStream(outputs: List<OutputStream>) : OutputStream() {
        private val live = outputs.toMutableList()

        /**
         * A single byte goes through the array write, so a failing pipe is dropped on this path
         * too.
         */
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            // Each write tries every live pipe. Any pipe that throws is removed and never written
            // to again.
            live.removeAll { output -> runCatching { output.write(b, off, len) }.isFailure }
        }

        override fun flush() {
            live.forEach { runCatching { it.flush() } }
        }

        override fun close() {
            // Each close error is swallowed on its own, so the remaining pipes still close.
            live.forEach { runCatching { it.close() } }
        }
    }

    companion object {
        const val ACTION_START = "family.mesh.voice.PTT_START"
        const val ACTION_STOP = "family.mesh.voice.PTT_STOP"
        private const val CHANNEL = "familymesh_voice"
        private const val NOTIFICATION_ID = 9500
        private const val PIPE_BYTES = 64 * 1024
        private const val TAG = "FamilyMeshPtt"

        /** Press: starts talking to every connected nearby phone. */
        fun startTalking(context: Context) {
            // Started with startForegroundService, and the start path of onStartCommand calls
            // startForeground once it has peers and the permission.
            ContextCompat.startForegroundService(
                context,
                Intent(context, WalkieTalkieService::class.java).setAction(ACTION_START),
            )
        }

        /** Release: the recording ends and the service stops. */
        fun stopTalking(context: Context) {
            // A plain startService is used for stopping, since onStartCommand returns on this
            // action without calling startForeground.
            context.startService(Intent(context, WalkieTalkieService::class.java).setAction(ACTION_STOP))
        }
    }
}
