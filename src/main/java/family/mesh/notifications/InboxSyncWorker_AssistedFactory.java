/*
 * Assisted factory through which WorkManager's Hilt integration builds inbox sync workers.
 */
package family.mesh.notifications;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface InboxSyncWorker_AssistedFactory extends WorkerAssistedFactory<InboxSyncWorker> {
}
