/*
 * Supplies FamilyMeshRelayTransport instances built from a NearbyMeshManager and a FamilyMeshApi.
 * get takes one value from each provider, nearby first, and passes both to newInstance, which
 * calls the constructor. newInstance can also be called directly when both values are already at
 * hand. Whether repeated get calls share dependencies depends on how the providers themselves are
 * scoped.
 */
package family.mesh.routing;

import dagger.internal.Factory;
import dagger.internal.Provider;

import family.mesh.nearby.NearbyMeshManager;
import family.mesh.network.FamilyMeshApi;

public final class FamilyMeshRelayTransport_Factory implements Factory<FamilyMeshRelayTransport> {
  private final Provider<NearbyMeshManager> nearbyProvider;

  private final Provider<FamilyMeshApi> apiProvider;

  private FamilyMeshRelayTransport_Factory(Provider<NearbyMeshManager> nearbyProvider,
      Provider<FamilyMeshApi> apiProvider) {
    this.nearbyProvider = nearbyProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public FamilyMeshRelayTransport get() {
    return newInstance(nearbyProvider.get(), apiProvider.get());
  }

  public static FamilyMeshRelayTransport_Factory create(Provider<NearbyMeshManager> nearbyProvider,
      Provider<FamilyMeshApi> apiProvider) {
    return new FamilyMeshRelayTransport_Factory(nearbyProvider, apiProvider);
  }

  public static FamilyMeshRelayTransport newInstance(NearbyMeshManager nearby, FamilyMeshApi api) {
    return new FamilyMeshRelayTransport(nearby, api);
  }
}
