/*
 * Records microphone audio through the Opus codec into a temporary cache file and returns its
 * bytes. start launches encoding on an IO coroutine; stop clears the shared running flag, which
 * the codec is given to watch, waits for that coroutine, then reads and deletes the file.
 */
package family.mesh.voice

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.BufferedOutputStream
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@Singleton
class VoiceMessageRecorder @Inject constructor(
    @ApplicationContext private val context: Context,
    private val codec: OpusStreamCodec,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val running = AtomicBoolean(false)
    private var file: File? = null
    private var job: Job? = null

    val isRecording: Boolean
        get() = running.get()

    /**
     * Fails without launching anything if a recording is already running or the device has no Opus
     * encoder.
     */
    fun start(): Result<Unit> = runCatching {
        check(!running.get()) { "Запись уже идёт" }
        check(codec.encoderAvailable()) {
            "На устройстве нет системного Opus-энкодера"
        }
        val target = File.createTempFile("voice-", ".fmopus", context.cacheDir)
        file = target
        running.set(true)
        job = scope.launch {
            runCatching {
                BufferedOutputStream(target.outputStream()).use { output ->
                    codec.encodeMicrophone(output, running)
                }
            }
            // The encoder may stop on its own or fail; either way the
            // recording is no longer running.
            running.set(false)
        }
    }

    suspend fun stop(): Result<ByteArray> = runCatching {
        // Only a non-null file marks a started recording, so stop still succeeds after the encoder
        // has ended on its own.
        check(file != null) { "Запись не запущена" }
        running.set(false)
        // Joining before reading ensures the encoder has finished and the output stream is flushed
        // and closed.
        job?.join()
        val target = requireNotNull(file)
        val bytes = target.readBytes()
        target.delete()
        file = null
        job = null
        bytes
    }
}
