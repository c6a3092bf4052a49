/*
 * Background worker whose run makes one repository pass over ready outbox entries; the repository
 * comes by assisted injection next to the framework's context and parameters.
 */
package family.mesh.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

class OutboxWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted params: WorkerParameters,
    private val repository: MessageRepository,
) : CoroutineWorker(appContext, params) {
    /**
     * Any exception becomes Result.retry(), so WorkManager reschedules the run with backoff
     * instead of marking it failed.
     */
    override suspend fun doWork(): Result = runCatching {
        repository.retryReadyOutbox()
    }.fold(
        onSuccess = { Result.success() },
        onFailure = { Result.retry() },
    )

    companion object {
        const val UNIQUE_NAME = "familymesh-outbox"
    }
}
