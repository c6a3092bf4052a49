/*
 * Creates AuthViewModel instances for Dagger from three providers: the network API, the session
 * store and the crypto engine. create stores the providers once; each get call pulls one value
 * from every provider and hands them to newInstance, which calls the constructor in the order api,
 * sessions, crypto.
 */
package family.mesh.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import family.mesh.data.SessionStore;
import family.mesh.network.FamilyMeshApi;
import family.mesh.security.CryptoEngine;

public final class AuthViewModel_Factory implements Factory<AuthViewModel> {
  private final Provider<FamilyMeshApi> apiProvider;

  private final Provider<SessionStore> sessionsProvider;

  private final Provider<CryptoEngine> cryptoProvider;

  private AuthViewModel_Factory(Provider<FamilyMeshApi> apiProvider,
      Provider<SessionStore> sessionsProvider, Provider<CryptoEngine> cryptoProvider) {
    this.apiProvider = apiProvider;
    this.sessionsProvider = sessionsProvider;
    this.cryptoProvider = cryptoProvider;
  }

  @Override
  public AuthViewModel get() {
    // Providers are read in constructor-parameter order; if any provider throws, get throws and no
    // view model is built.
    return newInstance(apiProvider.get(), sessionsProvider.get(), cryptoProvider.get());
  }

  public static AuthViewModel_Factory create(Provider<FamilyMeshApi> apiProvider,
      Provider<SessionStore> sessionsProvider, Provider<CryptoEngine> cryptoProvider) {
    return new AuthViewModel_Factory(apiProvider, sessionsProvider, cryptoProvider);
  }

  public static AuthViewModel newInstance(FamilyMeshApi api, SessionStore sessions,
      CryptoEngine crypto) {
    return new AuthViewModel(api, sessions, crypto);
  }
}
