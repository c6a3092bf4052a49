/*
 * Injects MainActivity's update manager, language manager and incoming-envelope processor. create
 * keeps one provider for each, and injectMembers reads them in that order and assigns the results
 * with the static setters. The same processor type is also injected into FamilyMeshApplication,
 * and whether both receive one shared object depends on how it is scoped.
 */
package family.mesh;

import dagger.MembersInjector;
import dagger.internal.Provider;

import family.mesh.localization.AppLanguageManager;
import family.mesh.network.IncomingEnvelopeProcessor;
import family.mesh.update.AppUpdateManager;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<AppUpdateManager> updatesProvider;

  private final Provider<AppLanguageManager> languagesProvider;

  private final Provider<IncomingEnvelopeProcessor> incomingProvider;

  private MainActivity_MembersInjector(Provider<AppUpdateManager> updatesProvider,
      Provider<AppLanguageManager> languagesProvider,
      Provider<IncomingEnvelopeProcessor> incomingProvider) {
    this.updatesProvider = updatesProvider;
    this.languagesProvider = languagesProvider;
    this.incomingProvider = incomingProvider;
  }

  // One get() per provider on every call; calling this again on the same activity overwrites all
  // three fields with freshly fetched values.
  @Override
  public void injectMembers(MainActivity instance) {
    injectUpdates(instance, updatesProvider.get());
    injectLanguages(instance, languagesProvider.get());
    injectIncoming(instance, incomingProvider.get());
  }

  public static MembersInjector<MainActivity> create(Provider<AppUpdateManager> updatesProvider,
      Provider<AppLanguageManager> languagesProvider,
      Provider<IncomingEnvelopeProcessor> incomingProvider) {
    return new MainActivity_MembersInjector(updatesProvider, languagesProvider, incomingProvider);
  }

  // Direct assignment, so MainActivity's updates, languages and incoming fields must stay
  // non-private and reachable from this package.
  public static void injectUpdates(MainActivity instance, AppUpdateManager updates) {
    instance.updates = updates;
  }

  public static void injectLanguages(MainActivity instance, AppLanguageManager languages) {
    instance.languages = languages;
  }

  public static void injectIncoming(MainActivity instance, IncomingEnvelopeProcessor incoming) {
    instance.incoming = incoming;
  }
}
