/*
 * Injects IncomingCallActivity's call manager and language manager. injectMembers fetches one
 * value from each stored provider, calls before languages, and assigns them through the static
 * setters, which can also be used without an injector instance.
 */
package family.mesh;

import dagger.MembersInjector;
import dagger.internal.Provider;

import family.mesh.localization.AppLanguageManager;
import family.mesh.voice.WebRtcCallManager;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class IncomingCallActivity_MembersInjector implements MembersInjector<IncomingCallActivity> {
  private final Provider<WebRtcCallManager> callsProvider;

  private final Provider<AppLanguageManager> languagesProvider;

  private IncomingCallActivity_MembersInjector(Provider<WebRtcCallManager> callsProvider,
      Provider<AppLanguageManager> languagesProvider) {
    this.callsProvider = callsProvider;
    this.languagesProvider = languagesProvider;
  }

  // Each provider is queried once per call; a null from a provider is written as is, with no check
  // here.
  @Override
  public void injectMembers(IncomingCallActivity instance) {
    injectCalls(instance, callsProvider.get());
    injectLanguages(instance, languagesProvider.get());
  }

  public static MembersInjector<IncomingCallActivity> create(
      Provider<WebRtcCallManager> callsProvider,
      Provider<AppLanguageManager> languagesProvider) {
    return new IncomingCallActivity_MembersInjector(callsProvider, languagesProvider);
  }

  // Writes the field directly, so IncomingCallActivity's calls and languages fields must stay
  // visible inside family.mesh.
  public static void injectCalls(IncomingCallActivity instance, WebRtcCallManager calls) {
    instance.calls = calls;
  }

  public static void injectLanguages(IncomingCallActivity instance, AppLanguageManager languages) {
    instance.languages = languages;
  }
}
