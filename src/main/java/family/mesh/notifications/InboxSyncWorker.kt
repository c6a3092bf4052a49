/*
 * Runs one inbox poll in the background for WorkManager and turns any exception from the poll into
 * a retry, so the work is scheduled again.
 */
package family.mesh.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import family.mesh.network.IncomingEnvelopeProcessor

class InboxSyncWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: androidx.work.WorkerParameters,
    private val processor: IncomingEnvelopeProcessor,
) : CoroutineWorker(context, params) {
    /**
     * A retry leaves the timing of the next attempt to WorkManager's backoff.
     */
    override suspend fun doWork(): Result = runCatching { processor.pollNow() }
        .fold(onSuccess = { Result.success() }, onFailure = { Result.retry() })
}
