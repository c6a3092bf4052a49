/*
 * Fills the injected fields of FamilyMeshApplication. create stores one provider per dependency,
 * and injectMembers pulls a value from each provider and writes it through the static setters.
 * Those public static setters can also be called on their own, without an injector instance.
 */
package family.mesh;

import androidx.hilt.work.HiltWorkerFactory;

import dagger.MembersInjector;
import dagger.internal.Provider;

import family.mesh.network.IncomingEnvelopeProcessor;
import family.mesh.voice.VoiceStreamCoordinator;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class FamilyMeshApplication_MembersInjector implements MembersInjector<FamilyMeshApplication> {
  // Supplies the worker factory that lets WorkManager create the workers bound in SingletonC's
  // worker modules.
  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  private final Provider<IncomingEnvelopeProcessor> incomingEnvelopeProcessorProvider;

  private final Provider<VoiceStreamCoordinator> voiceStreamCoordinatorProvider;

  private FamilyMeshApplication_MembersInjector(Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<IncomingEnvelopeProcessor> incomingEnvelopeProcessorProvider,
      Provider<VoiceStreamCoordinator> voiceStreamCoordinatorProvider) {
    this.workerFactoryProvider = workerFactoryProvider;
    this.incomingEnvelopeProcessorProvider = incomingEnvelopeProcessorProvider;
    this.voiceStreamCoordinatorProvider = voiceStreamCoordinatorProvider;
  }

  // Calls get() on each provider once per call, in the order worker factory, envelope processor,
  // voice coordinator. Whether each call returns a fresh object or a shared one depends on the
  // binding's scope, not on this class.
  @Override
  public void injectMembers(FamilyMeshApplication instance) {
    injectWorkerFactory(instance, workerFactoryProvider.get());
    injectIncomingEnvelopeProcessor(instance, incomingEnvelopeProcessorProvider.get());
    injectVoiceStreamCoordinator(instance, voiceStreamCoordinatorProvider.get());
  }

  public static MembersInjector<FamilyMeshApplication> create(
      Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<IncomingEnvelopeProcessor> incomingEnvelopeProcessorProvider,
      Provider<VoiceStreamCoordinator> voiceStreamCoordinatorProvider) {
    return new FamilyMeshApplication_MembersInjector(workerFactoryProvider, incomingEnvelopeProcessorProvider, voiceStreamCoordinatorProvider);
  }

  // Plain field writes like this one need FamilyMeshApplication's fields to be non-private and
  // reachable from this package; making one private breaks its assignment.
  public static void injectWorkerFactory(FamilyMeshApplication instance,
      HiltWorkerFactory workerFactory) {
    instance.workerFactory = workerFactory;
  }

  public static void injectIncomingEnvelopeProcessor(FamilyMeshApplication instance,
      IncomingEnvelopeProcessor incomingEnvelopeProcessor) {
    instance.incomingEnvelopeProcessor = incomingEnvelopeProcessor;
  }

  public static void injectVoiceStreamCoordinator(FamilyMeshApplication instance,
      VoiceStreamCoordinator voiceStreamCoordinator) {
    instance.voiceStreamCoordinator = voiceStreamCoordinator;
  }
}
