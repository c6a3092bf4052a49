/*
 * Builds TinkCryptoEngine objects for Dagger from a stored Context provider; a Context is fetched
 * on each get call, so every engine receives whatever that provider returns at that moment.
 */
package family.mesh.security;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TinkCryptoEngine_Factory implements Factory<TinkCryptoEngine> {
  private final Provider<Context> contextProvider;

  private TinkCryptoEngine_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public TinkCryptoEngine get() {
    return newInstance(contextProvider.get());
  }

  public static TinkCryptoEngine_Factory create(Provider<Context> contextProvider) {
    return new TinkCryptoEngine_Factory(contextProvider);
  }

  public static TinkCryptoEngine newInstance(Context context) {
    return new TinkCryptoEngine(context);
  }
}
