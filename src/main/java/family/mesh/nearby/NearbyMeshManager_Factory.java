/*
 * Builds a NearbyMeshManager from a Context and a FamilyMeshDao, each pulled from its own
 * Provider. create only stores the Providers, and the static newInstance takes both values
 * directly.
 */
package family.mesh.nearby;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import family.mesh.data.FamilyMeshDao;

public final class NearbyMeshManager_Factory implements Factory<NearbyMeshManager> {
  private final Provider<Context> contextProvider;

  private final Provider<FamilyMeshDao> daoProvider;

  private NearbyMeshManager_Factory(Provider<Context> contextProvider,
      Provider<FamilyMeshDao> daoProvider) {
    this.contextProvider = contextProvider;
    this.daoProvider = daoProvider;
  }

  @Override
  public NearbyMeshManager get() {
    // Context is fetched before the DAO, in constructor order, and a new manager is built on every
    // call.
    return newInstance(contextProvider.get(), daoProvider.get());
  }

  public static NearbyMeshManager_Factory create(Provider<Context> contextProvider,
      Provider<FamilyMeshDao> daoProvider) {
    return new NearbyMeshManager_Factory(contextProvider, daoProvider);
  }

  public static NearbyMeshManager newInstance(Context context, FamilyMeshDao dao) {
    return new NearbyMeshManager(context, dao);
  }
}
