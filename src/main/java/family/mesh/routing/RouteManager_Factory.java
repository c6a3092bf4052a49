/*
 * Builds a RouteManager from five transports, namely nearby direct, WebRTC direct, server,
 * internet relay and family mesh relay, together with the FamilyMeshDao. get resolves every
 * provider on each call and passes the results to newInstance. newInstance forwards them to the
 * RouteManager constructor in the same positional order. create only stores the six providers, so
 * no transport is built until get runs.
 */
package family.mesh.routing;

import dagger.internal.Factory;
import dagger.internal.Provider;

import family.mesh.data.FamilyMeshDao;

public final class RouteManager_Factory implements Factory<RouteManager> {
  private final Provider<NearbyDirectTransport> directProvider;

  private final Provider<WebRtcDirectTransport> webRtcDirectProvider;

  private final Provider<ServerTransport> serverProvider;

  private final Provider<InternetRelayTransport> internetRelayProvider;

  private final Provider<FamilyMeshRelayTransport> familyMeshProvider;

  private final Provider<FamilyMeshDao> daoProvider;

  private RouteManager_Factory(Provider<NearbyDirectTransport> directProvider,
      Provider<WebRtcDirectTransport> webRtcDirectProvider,
      Provider<ServerTransport> serverProvider,
      Provider<InternetRelayTransport> internetRelayProvider,
      Provider<FamilyMeshRelayTransport> familyMeshProvider,
      Provider<FamilyMeshDao> daoProvider) {
    this.directProvider = directProvider;
    this.webRtcDirectProvider = webRtcDirectProvider;
    this.serverProvider = serverProvider;
    this.internetRelayProvider = internetRelayProvider;
    this.familyMeshProvider = familyMeshProvider;
    this.daoProvider = daoProvider;
  }

  @Override
  public RouteManager get() {
    // Java evaluates these arguments left to right, so each transport, and whatever its own
    // provider builds, is created in this order, with the nearby direct transport first and the
    // DAO last. The order of the parameters in newInstance and in the constructor must match the
    // order used here.
    return newInstance(directProvider.get(), webRtcDirectProvider.get(), serverProvider.get(), internetRelayProvider.get(), familyMeshProvider.get(), daoProvider.get());
  }

  public static RouteManager_Factory create(Provider<NearbyDirectTransport> directProvider,
      Provider<WebRtcDirectTransport> webRtcDirectProvider,
      Provider<ServerTransport> serverProvider,
      Provider<InternetRelayTransport> internetRelayProvider,
      Provider<FamilyMeshRelayTransport> familyMeshProvider,
      Provider<FamilyMeshDao> daoProvider) {
    return new RouteManager_Factory(directProvider, webRtcDirectProvider, serverProvider, internetRelayProvider, familyMeshProvider, daoProvider);
  }

  public static RouteManager newInstance(NearbyDirectTransport direct,
      WebRtcDirectTransport webRtcDirect, ServerTransport server,
      InternetRelayTransport internetRelay, FamilyMeshRelayTransport familyMesh, FamilyMeshDao dao) {
    return new RouteManager(direct, webRtcDirect, server, internetRelay, familyMesh, dao);
  }
}
