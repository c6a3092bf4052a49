/*
 * Sets the nearby and codec fields of a WalkieTalkieService that is already constructed, instead
 * of passing them to a constructor. injectMembers reads each provider and writes nearby first,
 * then codec; the static inject methods let either field be set on its own. Because the fields are
 * assigned directly from this class, they must stay visible within the package.
 */
package family.mesh.voice;

import dagger.MembersInjector;
import dagger.internal.Provider;

import family.mesh.nearby.NearbyMeshManager;

public final class WalkieTalkieService_MembersInjector implements MembersInjector<WalkieTalkieService> {
  private final Provider<NearbyMeshManager> nearbyProvider;

  private final Provider<OpusStreamCodec> codecProvider;

  private WalkieTalkieService_MembersInjector(Provider<NearbyMeshManager> nearbyProvider,
      Provider<OpusStreamCodec> codecProvider) {
    this.nearbyProvider = nearbyProvider;
    this.codecProvider = codecProvider;
  }

  @Override
  public void injectMembers(WalkieTalkieService instance) {
    // Each call reads the providers again, so injecting two services can give them different or
    // shared objects, depending on what the providers return.
    injectNearby(instance, nearbyProvider.get());
    injectCodec(instance, codecProvider.get());
  }

  public static MembersInjector<WalkieTalkieService> create(
      Provider<NearbyMeshManager> nearbyProvider, Provider<OpusStreamCodec> codecProvider) {
    return new WalkieTalkieService_MembersInjector(nearbyProvider, codecProvider);
  }

  public static void injectNearby(WalkieTalkieService instance, NearbyMeshManager nearby) {
    instance.nearby = nearby;
  }

  public static void injectCodec(WalkieTalkieService instance, OpusStreamCodec codec) {
    instance.codec = codec;
  }
}
