/*
 * Builds IncomingEnvelopeProcessor objects from ten dependencies, each held as a Provider: the
 * Context, the network API, the nearby manager, the session store, the DAO, the crypto engine, the
 * route manager and three voice signalling components. create stores the Providers, get pulls one
 * value from each and hands them to newInstance, and newInstance calls the constructor with the
 * same ten values in the same order. No dependency is resolved until get runs.
 */
package family.mesh.network;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import family.mesh.data.FamilyMeshDao;
import family.mesh.data.SessionStore;
import family.mesh.nearby.NearbyMeshManager;
import family.mesh.routing.RouteManager;
import family.mesh.security.CryptoEngine;
import family.mesh.voice.CallSignalBus;
import family.mesh.voice.DirectSignalBus;
import family.mesh.voice.RtcDirectChannelHub;

public final class IncomingEnvelopeProcessor_Factory implements Factory<IncomingEnvelopeProcessor> {
  /**
   * Each field keeps a Provider rather than a value, so every get call resolves all ten again.
   */
  private final Provider<Context> contextProvider;

  private final Provider<FamilyMeshApi> apiProvider;

  private final Provider<NearbyMeshManager> nearbyProvider;

  private final Provider<SessionStore> sessionStoreProvider;

  private final Provider<FamilyMeshDao> daoProvider;

  private final Provider<CryptoEngine> cryptoProvider;

  private final Provider<RouteManager> routesProvider;

  private final Provider<CallSignalBus> callSignalsProvider;

  private final Provider<DirectSignalBus> directSignalsProvider;

  private final Provider<RtcDirectChannelHub> directChannelsProvider;

  /**
   * Private, so instances come only through create.
   */
  private IncomingEnvelopeProcessor_Factory(Provider<Context> contextProvider,
      Provider<FamilyMeshApi> apiProvider, Provider<NearbyMeshManager> nearbyProvider,
      Provider<SessionStore> sessionStoreProvider, Provider<FamilyMeshDao> daoProvider,
      Provider<CryptoEngine> cryptoProvider, Provider<RouteManager> routesProvider,
      Provider<CallSignalBus> callSignalsProvider,
      Provider<DirectSignalBus> directSignalsProvider,
      Provider<RtcDirectChannelHub> directChannelsProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.nearbyProvider = nearbyProvider;
    this.sessionStoreProvider = sessionStoreProvider;
    this.daoProvider = daoProvider;
    this.cryptoProvider = cryptoProvider;
    this.routesProvider = routesProvider;
    this.callSignalsProvider = callSignalsProvider;
    this.directSignalsProvider = directSignalsProvider;
    this.directChannelsProvider = directChannelsProvider;
  }

  @Override
  public IncomingEnvelopeProcessor get() {
    // Providers are called left to right in constructor order, so one dependency is obtained
    // before the next is requested, and every call yields a new processor.
    return newInstance(contextProvider.get(), apiProvider.get(), nearbyProvider.get(), sessionStoreProvider.get(), daoProvider.get(), cryptoProvider.get(), routesProvider.get(), callSignalsProvider.get(), directSignalsProvider.get(), directChannelsProvider.get());
  }

  public static IncomingEnvelopeProcessor_Factory create(Provider<Context> contextProvider,
      Provider<FamilyMeshApi> apiProvider, Provider<NearbyMeshManager> nearbyProvider,
      Provider<SessionStore> sessionStoreProvider, Provider<FamilyMeshDao> daoProvider,
      Provider<CryptoEngine> cryptoProvider, Provider<RouteManager> routesProvider,
      Provider<CallSignalBus> callSignalsProvider,
      Provider<DirectSignalBus> directSignalsProvider,
      Provider<RtcDirectChannelHub> directChannelsProvider) {
    // Only wraps the Providers; nothing is fetched at this point.
    return new IncomingEnvelopeProcessor_Factory(contextProvider, apiProvider, nearbyProvider, sessionStoreProvider, daoProvider, cryptoProvider, routesProvider, callSignalsProvider, directSignalsProvider, directChannelsProvider);
  }

  public static IncomingEnvelopeProcessor newInstance(Context context, FamilyMeshApi api,
      NearbyMeshManager nearby, SessionStore sessionStore, FamilyMeshDao dao,
      CryptoEngine crypto, RouteManager routes, CallSignalBus callSignals,
      DirectSignalBus directSignals, RtcDirectChannelHub directChannels) {
    // Lets a caller that already holds all ten dependencies build a processor without going
    // through Providers.
    return new IncomingEnvelopeProcessor(context, api, nearby, sessionStore, dao, crypto, routes, callSignals, directSignals, directChannels);
  }
}
