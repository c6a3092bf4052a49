/*
 * Fills the sessions and messages fields of an existing LocationSharingService from two Providers.
 * injectMembers fetches a SessionStore and then a MessageRepository and writes each through its
 * own static setter. The setters can also be called directly with ready-made values.
 */
package family.mesh.location;

import dagger.MembersInjector;
import dagger.internal.Provider;

import family.mesh.data.MessageRepository;
import family.mesh.data.SessionStore;

public final class LocationSharingService_MembersInjector implements MembersInjector<LocationSharingService> {
  private final Provider<SessionStore> sessionsProvider;

  private final Provider<MessageRepository> messagesProvider;

  private LocationSharingService_MembersInjector(Provider<SessionStore> sessionsProvider,
      Provider<MessageRepository> messagesProvider) {
    this.sessionsProvider = sessionsProvider;
    this.messagesProvider = messagesProvider;
  }

  @Override
  public void injectMembers(LocationSharingService instance) {
    // Sessions are set before messages, and each Provider is asked exactly once per injectMembers
    // call.
    injectSessions(instance, sessionsProvider.get());
    injectMessages(instance, messagesProvider.get());
  }

  public static MembersInjector<LocationSharingService> create(
      Provider<SessionStore> sessionsProvider, Provider<MessageRepository> messagesProvider) {
    return new LocationSharingService_MembersInjector(sessionsProvider, messagesProvider);
  }

  /**
   * Assigns the field directly, so it must be reachable from this package, and any earlier value
   * is overwritten.
   */
  public static void injectSessions(LocationSharingService instance, SessionStore sessions) {
    instance.sessions = sessions;
  }

  public static void injectMessages(LocationSharingService instance, MessageRepository messages) {
    instance.messages = messages;
  }
}
