/*
 * Registers the inbox sync worker's assisted factory in a string-keyed map of worker factories,
 * using the worker's fully qualified class name as the key.
 */
package family.mesh.notifications;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface InboxSyncWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("family.mesh.notifications.InboxSyncWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(InboxSyncWorker_AssistedFactory factory);
}
