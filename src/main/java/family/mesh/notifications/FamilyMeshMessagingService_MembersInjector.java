/*
 * Sets the messaging service's two injected fields, api and incoming, by writing them straight
 * onto an instance that already exists. injectMembers takes one value from each provider, api
 * first and then incoming, and hands each one to its static inject method. The static inject
 * methods let a component assign a single field without holding a MembersInjector. These direct
 * writes compile only while both fields stay visible to this package in the service class.
 */
package family.mesh.notifications;

import dagger.MembersInjector;
import dagger.internal.Provider;

import family.mesh.network.FamilyMeshApi;
import family.mesh.network.IncomingEnvelopeProcessor;

public final class FamilyMeshMessagingService_MembersInjector implements MembersInjector<FamilyMeshMessagingService> {
  private final Provider<FamilyMeshApi> apiProvider;

  private final Provider<IncomingEnvelopeProcessor> incomingProvider;

  private FamilyMeshMessagingService_MembersInjector(Provider<FamilyMeshApi> apiProvider,
      Provider<IncomingEnvelopeProcessor> incomingProvider) {
    this.apiProvider = apiProvider;
    this.incomingProvider = incomingProvider;
  }

  @Override
  public void injectMembers(FamilyMeshMessagingService instance) {
    injectApi(instance, apiProvider.get());
    injectIncoming(instance, incomingProvider.get());
  }

  public static MembersInjector<FamilyMeshMessagingService> create(
      Provider<FamilyMeshApi> apiProvider, Provider<IncomingEnvelopeProcessor> incomingProvider) {
    return new FamilyMeshMessagingService_MembersInjector(apiProvider, incomingProvider);
  }

  public static void injectApi(FamilyMeshMessagingService instance, FamilyMeshApi api) {
    instance.api = api;
  }

  public static void injectIncoming(FamilyMeshMessagingService instance,
      IncomingEnvelopeProcessor incoming) {
    instance.incoming = incoming;
  }
}
