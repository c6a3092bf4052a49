/*
 * Builds AppUpdateManager objects for Dagger from a Context provider and a network API provider.
 * create stores both providers; each get call reads both and constructs a new manager through
 * newInstance, passing the context first and then the api.
 */
package family.mesh.update;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import family.mesh.network.FamilyMeshApi;

public final class AppUpdateManager_Factory implements Factory<AppUpdateManager> {
  private final Provider<Context> contextProvider;

  private final Provider<FamilyMeshApi> apiProvider;

  private AppUpdateManager_Factory(Provider<Context> contextProvider,
      Provider<FamilyMeshApi> apiProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public AppUpdateManager get() {
    return newInstance(contextProvider.get(), apiProvider.get());
  }

  public static AppUpdateManager_Factory create(Provider<Context> contextProvider,
      Provider<FamilyMeshApi> apiProvider) {
    return new AppUpdateManager_Factory(contextProvider, apiProvider);
  }

  /**
   * Callable directly with existing objects when no providers are involved; the argument order
   * follows the AppUpdateManager constructor.
   */
  public static AppUpdateManager newInstance(Context context, FamilyMeshApi api) {
    return new AppUpdateManager(context, api);
  }
}
