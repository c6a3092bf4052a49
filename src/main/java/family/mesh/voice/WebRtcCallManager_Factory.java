/*
 * Builds WebRtcCallManager objects for Dagger from nine providers: the context, network API,
 * incoming envelope processor, message repository, DAO, session store, call signal bus, direct
 * signal bus and direct channel hub. create stores them; each get call reads every provider once
 * and hands the values, in constructor order, through newInstance. The factory holds no other
 * state.
 */
package family.mesh.voice;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import family.mesh.data.FamilyMeshDao;
import family.mesh.data.MessageRepository;
import family.mesh.data.SessionStore;
import family.mesh.network.FamilyMeshApi;
import family.mesh.network.IncomingEnvelopeProcessor;

public final class WebRtcCallManager_Factory implements Factory<WebRtcCallManager> {
  private final Provider<Context> contextProvider;

  private final Provider<FamilyMeshApi> apiProvider;

  private final Provider<IncomingEnvelopeProcessor> incomingProvider;

  private final Provider<MessageRepository> messagesProvider;

  private final Provider<FamilyMeshDao> daoProvider;

  private final Provider<SessionStore> sessionsProvider;

  private final Provider<CallSignalBus> signalsProvider;

  private final Provider<DirectSignalBus> directSignalsProvider;

  private final Provider<RtcDirectChannelHub> directChannelsProvider;

  /**
   * The parameters are matched by position, and messages come before dao here, unlike in the
   * MainViewModel factory, so the fields, create, get and newInstance must all keep this same
   * order.
   */
  private WebRtcCallManager_Factory(Provider<Context> contextProvider,
      Provider<FamilyMeshApi> apiProvider,
      Provider<IncomingEnvelopeProcessor> incomingProvider,
      Provider<MessageRepository> messagesProvider, Provider<FamilyMeshDao> daoProvider,
      Provider<SessionStore> sessionsProvider, Provider<CallSignalBus> signalsProvider,
      Provider<DirectSignalBus> directSignalsProvider,
      Provider<RtcDirectChannelHub> directChannelsProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.incomingProvider = incomingProvider;
    this.messagesProvider = messagesProvider;
    this.daoProvider = daoProvider;
    this.sessionsProvider = sessionsProvider;
    this.signalsProvider = signalsProvider;
    this.directSignalsProvider = directSignalsProvider;
    this.directChannelsProvider = directChannelsProvider;
  }

  @Override
  public WebRtcCallManager get() {
    // Each call yields a new WebRtcCallManager; dependencies are shared between managers only when
    // their providers return shared instances.
    return newInstance(contextProvider.get(), apiProvider.get(), incomingProvider.get(), messagesProvider.get(), daoProvider.get(), sessionsProvider.get(), signalsProvider.get(), directSignalsProvider.get(), directChannelsProvider.get());
  }

  public static WebRtcCallManager_Factory create(Provider<Context> contextProvider,
      Provider<FamilyMeshApi> apiProvider,
      Provider<IncomingEnvelopeProcessor> incomingProvider,
      Provider<MessageRepository> messagesProvider, Provider<FamilyMeshDao> daoProvider,
      Provider<SessionStore> sessionsProvider, Provider<CallSignalBus> signalsProvider,
      Provider<DirectSignalBus> directSignalsProvider,
      Provider<RtcDirectChannelHub> directChannelsProvider) {
    return new WebRtcCallManager_Factory(contextProvider, apiProvider, incomingProvider, messagesProvider, daoProvider, sessionsProvider, signalsProvider, directSignalsProvider, directChannelsProvider);
  }

  /**
   * Direct entry point for callers that already hold all nine dependencies; the order follows the
   * WebRtcCallManager constructor.
   */
  public static WebRtcCallManager newInstance(Context context, FamilyMeshApi api,
      IncomingEnvelopeProcessor incoming, MessageRepository messages, FamilyMeshDao dao,
      SessionStore sessions, CallSignalBus signals, DirectSignalBus directSignals,
      RtcDirectChannelHub directChannels) {
    return new WebRtcCallManager(context, api, incoming, messages, dao, sessions, signals, directSignals, directChannels);
  }
}
