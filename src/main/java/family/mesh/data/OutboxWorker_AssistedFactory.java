package family.mesh.data;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

/**
 * Hilt's worker factory uses this to build OutboxWorker with the context and parameters
 * WorkManager supplies at run time.
 */
@AssistedFactory
public interface OutboxWorker_AssistedFactory extends WorkerAssistedFactory<OutboxWorker> {
}
