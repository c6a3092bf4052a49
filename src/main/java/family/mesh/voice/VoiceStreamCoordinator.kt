package family.mesh.voice

import android.util.Log
import family.mesh.nearby.NearbyMeshManager
import java.io.InputStream
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Plays push-to-talk streams that nearby phones send as Nearby stream payloads (the talking side
 * is WalkieTalkieService).
 */
@Singleton
class VoiceStreamCoordinator @Inject constructor(
    private val nearby: NearbyMeshManager,
    private val codec: OpusStreamCodec,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val playing = AtomicInteger()
    private val _receiving = MutableStateFlow(false)

    /**
     * True while a received stream plays. The first read starts listening, and every stream that
     * arrives from then on is played at once, each on its own.
     */
    val receiving: StateFlow<Boolean> by lazy {
        scope.launch {
            nearby.incomingStreams.collect { stream -> scope.launch { play(stream) } }
        }
        _receiving.asStateFlow()
    }

    private fun play(stream: InputStream) {
        _receiving.value = playing.incrementAndGet() > 0
        runCatching { codec.decodeToSpeaker(stream) }
            .onFailure { Log.w("FamilyMeshPtt", "Push-to-talk stream could not be played", it) }
        _receiving.value = playing.decrementAndGet() > 0
    }
}
