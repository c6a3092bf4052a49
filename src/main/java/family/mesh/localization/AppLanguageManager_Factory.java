/*
 * Creates an AppLanguageManager from the Context its Provider returns; newInstance does the same
 * for a Context the caller already has.
 */
package family.mesh.localization;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AppLanguageManager_Factory implements Factory<AppLanguageManager> {
  private final Provider<Context> contextProvider;

  private AppLanguageManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AppLanguageManager get() {
    // Nothing is cached here, so each get call constructs a separate manager.
    return newInstance(contextProvider.get());
  }

  public static AppLanguageManager_Factory create(Provider<Context> contextProvider) {
    return new AppLanguageManager_Factory(contextProvider);
  }

  public static AppLanguageManager newInstance(Context context) {
    return new AppLanguageManager(context);
  }
}
