/*
 * Implements the worker assisted factory by passing the context and WorkerParameters supplied at
 * creation time to InboxSyncWorker_Factory, which adds the injected processor. Each static create
 * method wraps one new instance in an InstanceFactory, so every get on the returned provider
 * yields that same factory object. The two methods differ only in which Provider type they return.
 */
package family.mesh.notifications;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class InboxSyncWorker_AssistedFactory_Impl implements InboxSyncWorker_AssistedFactory {
  private final InboxSyncWorker_Factory delegateFactory;

  InboxSyncWorker_AssistedFactory_Impl(InboxSyncWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public InboxSyncWorker create(Context arg0, WorkerParameters arg1) {
    return delegateFactory.get(arg0, arg1);
  }

  public static Provider<InboxSyncWorker_AssistedFactory> create(
      InboxSyncWorker_Factory delegateFactory) {
    return InstanceFactory.create(new InboxSyncWorker_AssistedFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<InboxSyncWorker_AssistedFactory> createFactoryProvider(
      InboxSyncWorker_Factory delegateFactory) {
    return InstanceFactory.create(new InboxSyncWorker_AssistedFactory_Impl(delegateFactory));
  }
}
