package family.mesh.data

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import family.mesh.model.MeshEnvelope
import family.mesh.routing.RouteManager
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json

@Singleton
class MessageRepository @Inject constructor(
    private val dao: FamilyMeshDao,
    private val eventPublisher: LocalProjectionPublisher,
    private val routeManager: RouteManager,
    private val workManager: WorkManager,
    private val json: Json,
) {
    // Routes every outbox entry that is due now and returns how many were routed without error.
    suspend fun retryReadyOutbox(): Int {
        var delivered = 0
        // Wall-clock milliseconds serve as the due cutoff.
        dao.readyOutbox(System.currentTimeMillis()).forEach { item ->
            val result = runCatching {
                val envelope = json.decodeFromString(
                    MeshEnvelope.serializer(),
                    item.serializedEnvelope,
                )
                routeManager.route(envelope)
            }
            // A decode or routing failure is caught by runCatching and only left out of the count;
            // the remaining entries are still tried.
            if (result.isSuccess) delivered += 1
        }
        return delivered
    }

    private fun scheduleOutbox() {
        // With KEEP, this request is dropped while work named "familymesh-outbox" is still pending
        // or running, so repeated calls queue one job.
        workManager.enqueueUniqueWork(
            "familymesh-outbox",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(OutboxWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build(),
        )
    }
}
