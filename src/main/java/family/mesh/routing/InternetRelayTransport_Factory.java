/*
 * Supplies InternetRelayTransport instances built from a FamilyMeshApi and a SessionStore. get
 * takes one value from each provider, api first, and passes both to newInstance, which calls the
 * constructor. create only stores the two providers, so nothing is resolved until get runs.
 * Whether repeated get calls share an api or session store depends on how those providers are
 * scoped.
 */
package family.mesh.routing;

import dagger.internal.Factory;
import dagger.internal.Provider;

import family.mesh.data.SessionStore;
import family.mesh.network.FamilyMeshApi;

public final class InternetRelayTransport_Factory implements Factory<InternetRelayTransport> {
  private final Provider<FamilyMeshApi> apiProvider;

  private final Provider<SessionStore> sessionStoreProvider;

  private InternetRelayTransport_Factory(Provider<FamilyMeshApi> apiProvider,
      Provider<SessionStore> sessionStoreProvider) {
    this.apiProvider = apiProvider;
    this.sessionStoreProvider = sessionStoreProvider;
  }

  @Override
  public InternetRelayTransport get() {
    return newInstance(apiProvider.get(), sessionStoreProvider.get());
  }

  public static InternetRelayTransport_Factory create(Provider<FamilyMeshApi> apiProvider,
      Provider<SessionStore> sessionStoreProvider) {
    return new InternetRelayTransport_Factory(apiProvider, sessionStoreProvider);
  }

  public static InternetRelayTransport newInstance(FamilyMeshApi api, SessionStore sessionStore) {
    return new InternetRelayTransport(api, sessionStore);
  }
}
