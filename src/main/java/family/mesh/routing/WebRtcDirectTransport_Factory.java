/*
 * Supplies WebRtcDirectTransport instances built from an RtcDirectChannelHub and a FamilyMeshApi.
 * get takes one value from each provider, the channel hub first, and passes both to newInstance,
 * which calls the constructor. create only stores the providers, so nothing is resolved until get
 * runs. Whether transports share a hub depends on how its provider is scoped.
 */
package family.mesh.routing;

import dagger.internal.Factory;
import dagger.internal.Provider;

import family.mesh.network.FamilyMeshApi;
import family.mesh.voice.RtcDirectChannelHub;

public final class WebRtcDirectTransport_Factory implements Factory<WebRtcDirectTransport> {
  private final Provider<RtcDirectChannelHub> channelsProvider;

  private final Provider<FamilyMeshApi> apiProvider;

  private WebRtcDirectTransport_Factory(Provider<RtcDirectChannelHub> channelsProvider,
      Provider<FamilyMeshApi> apiProvider) {
    this.channelsProvider = channelsProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public WebRtcDirectTransport get() {
    return newInstance(channelsProvider.get(), apiProvider.get());
  }

  public static WebRtcDirectTransport_Factory create(
      Provider<RtcDirectChannelHub> channelsProvider, Provider<FamilyMeshApi> apiProvider) {
    return new WebRtcDirectTransport_Factory(channelsProvider, apiProvider);
  }

  public static WebRtcDirectTransport newInstance(RtcDirectChannelHub channels, FamilyMeshApi api) {
    return new WebRtcDirectTransport(channels, api);
  }
}
