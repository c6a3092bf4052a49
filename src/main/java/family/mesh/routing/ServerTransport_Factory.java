/*
 * Supplies ServerTransport instances from a Context and a FamilyMeshApi. On each get call both are
 * taken from their providers, context first, and passed to the constructor through newInstance.
 * The Context is whatever the component binds for the plain Context type, and no further qualifier
 * is requested here.
 */
package family.mesh.routing;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import family.mesh.network.FamilyMeshApi;

public final class ServerTransport_Factory implements Factory<ServerTransport> {
  private final Provider<Context> contextProvider;

  private final Provider<FamilyMeshApi> apiProvider;

  private ServerTransport_Factory(Provider<Context> contextProvider,
      Provider<FamilyMeshApi> apiProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public ServerTransport get() {
    return newInstance(contextProvider.get(), apiProvider.get());
  }

  public static ServerTransport_Factory create(Provider<Context> contextProvider,
      Provider<FamilyMeshApi> apiProvider) {
    return new ServerTransport_Factory(contextProvider, apiProvider);
  }

  public static ServerTransport newInstance(Context context, FamilyMeshApi api) {
    return new ServerTransport(context, api);
  }
}
