/*
 * Supplies NearbyDirectTransport instances built from a NearbyMeshManager and a FamilyMeshApi. get
 * takes one value from each provider, nearby first, and passes both to newInstance, which calls
 * the constructor. newInstance can also be called directly when both values are already at hand.
 * Whether repeated get calls share dependencies depends on how the providers are scoped.
 */
package family.mesh.routing;

import dagger.internal.Factory;
import dagger.internal.Provider;

import family.mesh.nearby.NearbyMeshManager;
import family.mesh.network.FamilyMeshApi;

public final class NearbyDirectTransport_Factory implements Factory<NearbyDirectTransport> {
  private final Provider<NearbyMeshManager> nearbyProvider;

  private final Provider<FamilyMeshApi> apiProvider;

  private NearbyDirectTransport_Factory(Provider<NearbyMeshManager> nearbyProvider,
      Provider<FamilyMeshApi> apiProvider) {
    this.nearbyProvider = nearbyProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public NearbyDirectTransport get() {
    return newInstance(nearbyProvider.get(), apiProvider.get());
  }

  public static NearbyDirectTransport_Factory create(Provider<NearbyMeshManager> nearbyProvider,
      Provider<FamilyMeshApi> apiProvider) {
    return new NearbyDirectTransport_Factory(nearbyProvider, apiProvider);
  }

  public static NearbyDirectTransport newInstance(NearbyMeshManager nearby, FamilyMeshApi api) {
    return new NearbyDirectTransport(nearby, api);
  }
}
