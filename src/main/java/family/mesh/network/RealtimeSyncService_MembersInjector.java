/*
 * Fills three fields of an existing RealtimeSyncService: incoming, sessions and calls. Each comes
 * from its own Provider. injectMembers fetches them in that order and writes each through a static
 * setter. The setters can also be used on their own to assign a specific value.
 */
package family.mesh.network;

import dagger.MembersInjector;
import dagger.internal.Provider;

import family.mesh.data.SessionStore;
import family.mesh.voice.WebRtcCallManager;

public final class RealtimeSyncService_MembersInjector implements MembersInjector<RealtimeSyncService> {
  /**
   * The Providers are kept rather than their values, so each injectMembers call fetches fresh
   * results.
   */
  private final Provider<IncomingEnvelopeProcessor> incomingProvider;

  private final Provider<SessionStore> sessionsProvider;

  private final Provider<WebRtcCallManager> callsProvider;

  private RealtimeSyncService_MembersInjector(Provider<IncomingEnvelopeProcessor> incomingProvider,
      Provider<SessionStore> sessionsProvider, Provider<WebRtcCallManager> callsProvider) {
    this.incomingProvider = incomingProvider;
    this.sessionsProvider = sessionsProvider;
    this.callsProvider = callsProvider;
  }

  @Override
  public void injectMembers(RealtimeSyncService instance) {
    // The envelope processor is fetched and assigned before the session store and the call
    // manager.
    injectIncoming(instance, incomingProvider.get());
    injectSessions(instance, sessionsProvider.get());
    injectCalls(instance, callsProvider.get());
  }

  public static MembersInjector<RealtimeSyncService> create(
      Provider<IncomingEnvelopeProcessor> incomingProvider, Provider<SessionStore> sessionsProvider,
      Provider<WebRtcCallManager> callsProvider) {
    return new RealtimeSyncService_MembersInjector(incomingProvider, sessionsProvider, callsProvider);
  }

  /**
   * Assigns the field directly, replacing any earlier value; the field must be reachable from this
   * package.
   */
  public static void injectIncoming(RealtimeSyncService instance,
      IncomingEnvelopeProcessor incoming) {
    instance.incoming = incoming;
  }

  public static void injectSessions(RealtimeSyncService instance, SessionStore sessions) {
    instance.sessions = sessions;
  }

  public static void injectCalls(RealtimeSyncService instance, WebRtcCallManager calls) {
    instance.calls = calls;
  }
}
