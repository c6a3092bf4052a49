/*
 * Supplies the WorkManager by taking a Context from its Provider and passing it to AppModule's
 * workManager method; the static helper accepts a Context directly.
 */
package family.mesh.di;

import android.content.Context;

import androidx.work.WorkManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_WorkManagerFactory implements Factory<WorkManager> {
  private final Provider<Context> contextProvider;

  private AppModule_WorkManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WorkManager get() {
    return workManager(contextProvider.get());
  }

  public static AppModule_WorkManagerFactory create(Provider<Context> contextProvider) {
    return new AppModule_WorkManagerFactory(contextProvider);
  }

  public static WorkManager workManager(Context context) {
    // A null result from AppModule throws here, so callers of get never receive a null
    // WorkManager.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.workManager(context));
  }
}
