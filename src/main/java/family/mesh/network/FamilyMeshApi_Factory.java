/*
 * Builds a FamilyMeshApi around the SessionStore its Provider returns; newInstance takes a
 * SessionStore already in hand.
 */
package family.mesh.network;

import dagger.internal.Factory;
import dagger.internal.Provider;

import family.mesh.data.SessionStore;

public final class FamilyMeshApi_Factory implements Factory<FamilyMeshApi> {
  private final Provider<SessionStore> sessionStoreProvider;

  private FamilyMeshApi_Factory(Provider<SessionStore> sessionStoreProvider) {
    this.sessionStoreProvider = sessionStoreProvider;
  }

  @Override
  public FamilyMeshApi get() {
    // The Provider is asked on each call, and each call constructs a new FamilyMeshApi.
    return newInstance(sessionStoreProvider.get());
  }

  public static FamilyMeshApi_Factory create(Provider<SessionStore> sessionStoreProvider) {
    return new FamilyMeshApi_Factory(sessionStoreProvider);
  }

  public static FamilyMeshApi newInstance(SessionStore sessionStore) {
    return new FamilyMeshApi(sessionStore);
  }
}
