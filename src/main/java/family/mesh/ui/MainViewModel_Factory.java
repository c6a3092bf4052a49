/*
 * Creates MainViewModel instances for Dagger from ten providers covering the context, sessions,
 * network API, incoming envelope processing, the DAO, the message repository, the nearby mesh
 * manager, the call manager, the voice recorder and the Opus codec. create stores the providers
 * once; every get call reads each provider once, in constructor order, and passes the values
 * straight through newInstance to the MainViewModel constructor. The factory keeps no other state.
 */
package family.mesh.ui;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import family.mesh.data.FamilyMeshDao;
import family.mesh.data.MessageRepository;
import family.mesh.data.SessionStore;
import family.mesh.nearby.NearbyMeshManager;
import family.mesh.network.FamilyMeshApi;
import family.mesh.network.IncomingEnvelopeProcessor;
import family.mesh.voice.OpusStreamCodec;
import family.mesh.voice.VoiceMessageRecorder;
import family.mesh.voice.WebRtcCallManager;

public final class MainViewModel_Factory implements Factory<MainViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<SessionStore> sessionsProvider;

  private final Provider<FamilyMeshApi> apiProvider;

  private final Provider<IncomingEnvelopeProcessor> incomingProvider;

  private final Provider<FamilyMeshDao> daoProvider;

  private final Provider<MessageRepository> messagesProvider;

  private final Provider<NearbyMeshManager> nearbyProvider;

  private final Provider<WebRtcCallManager> callsProvider;

  private final Provider<VoiceMessageRecorder> voiceRecorderProvider;

  private final Provider<OpusStreamCodec> opusCodecProvider;

  /**
   * Private, so instances come only through create; the ten parameters must stay in the same order
   * as the fields, the get call and the arguments of newInstance, because they are matched by
   * position.
   */
  private MainViewModel_Factory(Provider<Context> contextProvider,
      Provider<SessionStore> sessionsProvider, Provider<FamilyMeshApi> apiProvider,
      Provider<IncomingEnvelopeProcessor> incomingProvider, Provider<FamilyMeshDao> daoProvider,
      Provider<MessageRepository> messagesProvider, Provider<NearbyMeshManager> nearbyProvider,
      Provider<WebRtcCallManager> callsProvider,
      Provider<VoiceMessageRecorder> voiceRecorderProvider,
      Provider<OpusStreamCodec> opusCodecProvider) {
    this.contextProvider = contextProvider;
    this.sessionsProvider = sessionsProvider;
    this.apiProvider = apiProvider;
    this.incomingProvider = incomingProvider;
    this.daoProvider = daoProvider;
    this.messagesProvider = messagesProvider;
    this.nearbyProvider = nearbyProvider;
    this.callsProvider = callsProvider;
    this.voiceRecorderProvider = voiceRecorderProvider;
    this.opusCodecProvider = opusCodecProvider;
  }

  @Override
  public MainViewModel get() {
    // Each provider is asked once per call, so a provider that builds new objects gives each view
    // model its own copy, while a provider that returns one shared instance makes all view models
    // share it.
    return newInstance(contextProvider.get(), sessionsProvider.get(), apiProvider.get(), incomingProvider.get(), daoProvider.get(), messagesProvider.get(), nearbyProvider.get(), callsProvider.get(), voiceRecorderProvider.get(), opusCodecProvider.get());
  }

  public static MainViewModel_Factory create(Provider<Context> contextProvider,
      Provider<SessionStore> sessionsProvider, Provider<FamilyMeshApi> apiProvider,
      Provider<IncomingEnvelopeProcessor> incomingProvider, Provider<FamilyMeshDao> daoProvider,
      Provider<MessageRepository> messagesProvider, Provider<NearbyMeshManager> nearbyProvider,
      Provider<WebRtcCallManager> callsProvider,
      Provider<VoiceMessageRecorder> voiceRecorderProvider,
      Provider<OpusStreamCodec> opusCodecProvider) {
    return new MainViewModel_Factory(contextProvider, sessionsProvider, apiProvider, incomingProvider, daoProvider, messagesProvider, nearbyProvider, callsProvider, voiceRecorderProvider, opusCodecProvider);
  }

  /**
   * Can also be called directly with ready-made dependencies, which skips the providers entirely;
   * the argument order matches the MainViewModel constructor.
   */
  public static MainViewModel newInstance(Context context, SessionStore sessions, FamilyMeshApi api,
      IncomingEnvelopeProcessor incoming, FamilyMeshDao dao, MessageRepository messages,
      NearbyMeshManager nearby, WebRtcCallManager calls, VoiceMessageRecorder voiceRecorder,
      OpusStreamCodec opusCodec) {
    return new MainViewModel(context, sessions, api, incoming, dao, messages, nearby, calls, voiceRecorder, opusCodec);
  }
}
