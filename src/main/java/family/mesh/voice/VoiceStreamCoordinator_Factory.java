/*
 * Builds VoiceStreamCoordinator objects for Dagger from a NearbyMeshManager provider and an
 * OpusStreamCodec provider. create stores both; each get call reads the nearby manager and then
 * the codec, and constructs a new coordinator through newInstance.
 */
package family.mesh.voice;

import dagger.internal.Factory;
import dagger.internal.Provider;

import family.mesh.nearby.NearbyMeshManager;

public final class VoiceStreamCoordinator_Factory implements Factory<VoiceStreamCoordinator> {
  private final Provider<NearbyMeshManager> nearbyProvider;

  private final Provider<OpusStreamCodec> codecProvider;

  private VoiceStreamCoordinator_Factory(Provider<NearbyMeshManager> nearbyProvider,
      Provider<OpusStreamCodec> codecProvider) {
    this.nearbyProvider = nearbyProvider;
    this.codecProvider = codecProvider;
  }

  @Override
  public VoiceStreamCoordinator get() {
    // A new coordinator is built on every call; it shares the nearby manager or the codec with
    // other objects only when those providers return shared instances.
    return newInstance(nearbyProvider.get(), codecProvider.get());
  }

  public static VoiceStreamCoordinator_Factory create(Provider<NearbyMeshManager> nearbyProvider,
      Provider<OpusStreamCodec> codecProvider) {
    return new VoiceStreamCoordinator_Factory(nearbyProvider, codecProvider);
  }

  public static VoiceStreamCoordinator newInstance(NearbyMeshManager nearby, OpusStreamCodec codec) {
    return new VoiceStreamCoordinator(nearby, codec);
  }
}
