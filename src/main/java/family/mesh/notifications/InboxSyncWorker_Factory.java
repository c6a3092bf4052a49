/*
 * Builds inbox sync workers by combining the context and WorkerParameters given at creation time
 * with an IncomingEnvelopeProcessor taken from its provider. get asks the provider again on every
 * call. newInstance lets a caller pass all three values directly when the processor is already at
 * hand.
 */
package family.mesh.notifications;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.Provider;

import family.mesh.network.IncomingEnvelopeProcessor;

public final class InboxSyncWorker_Factory {
  private final Provider<IncomingEnvelopeProcessor> processorProvider;

  private InboxSyncWorker_Factory(Provider<IncomingEnvelopeProcessor> processorProvider) {
    this.processorProvider = processorProvider;
  }

  public InboxSyncWorker get(Context context, WorkerParameters params) {
    return newInstance(context, params, processorProvider.get());
  }

  public static InboxSyncWorker_Factory create(
      Provider<IncomingEnvelopeProcessor> processorProvider) {
    return new InboxSyncWorker_Factory(processorProvider);
  }

  public static InboxSyncWorker newInstance(Context context, WorkerParameters params,
      IncomingEnvelopeProcessor processor) {
    return new InboxSyncWorker(context, params, processor);
  }
}
