/*
 * Wakes the app when a push message signals new data. It opens a short expedited window on the
 * incoming processor, starts realtime sync if the stored background mode reports online, and
 * queues an InboxSyncWorker to poll the inbox. Refreshed push tokens are sent to the server off
 * the main thread.
 */
package family.mesh.notifications

import android.content.Context
import android.util.Log
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import dagger.hilt.android.AndroidEntryPoint
import family.mesh.network.BackgroundModeStore
import family.mesh.network.FamilyMeshApi
import family.mesh.network.IncomingEnvelopeProcessor
import family.mesh.network.RealtimeSyncService
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@AndroidEntryPoint
class FamilyMeshMessagingService : Hilt_FamilyMeshMessagingService() {
    @Inject lateinit var api: FamilyMeshApi
    @Inject lateinit var incoming: IncomingEnvelopeProcessor
    /**
     * SupervisorJob keeps one failed launch, such as a token upload, from cancelling the other
     * launches in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        Log.i(TAG, "FCM token refreshed")
        scope.launch { api.registerPushToken(token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // A message is dropped only when it lacks both markers, so a message with no type but a
        // non-blank opaque_id still goes on.
        if (message.data["type"] != "NEW_DATA" && message.data["opaque_id"].isNullOrBlank()) return
        Log.i(TAG, "Received FCM NEW_DATA wake-up")
        incoming.expediteFor(60_000L)
        if (BackgroundModeStore.isOnline(this)) RealtimeSyncService.start(this)
        // The unique name with APPEND_OR_REPLACE chains repeated pushes onto the pending sync
        // instead of starting parallel polls. Without expedited quota, the request runs as
        // ordinary work.
        WorkManager.getInstance(this).enqueueUniqueWork(
            "familymesh-inbox-sync",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequest.Builder(InboxSyncWorker::class.java)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build(),
        )
    }

    private companion object { const val TAG = "FamilyMeshFcm" }
}
