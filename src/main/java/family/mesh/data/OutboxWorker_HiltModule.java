/*
 * Adds OutboxWorker_AssistedFactory to a Dagger map of worker factories, keyed by OutboxWorker's
 * fully qualified class name, so a lookup by that name finds it.
 */
package family.mesh.data;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface OutboxWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("family.mesh.data.OutboxWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(OutboxWorker_AssistedFactory factory);
}
