/*
 * Builds OutboxWorker objects by combining the Context and WorkerParameters the caller passes in
 * with a MessageRepository taken from a Provider.
 */
package family.mesh.data;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.Provider;

public final class OutboxWorker_Factory {
  private final Provider<MessageRepository> repositoryProvider;

  private OutboxWorker_Factory(Provider<MessageRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  /**
   * Only the repository comes from the Provider, which is asked once per call; the other two
   * arguments must be supplied at build time.
   */
  public OutboxWorker get(Context appContext, WorkerParameters params) {
    return newInstance(appContext, params, repositoryProvider.get());
  }

  public static OutboxWorker_Factory create(Provider<MessageRepository> repositoryProvider) {
    return new OutboxWorker_Factory(repositoryProvider);
  }

  public static OutboxWorker newInstance(Context appContext, WorkerParameters params,
      MessageRepository repository) {
    return new OutboxWorker(appContext, params, repository);
  }
}
