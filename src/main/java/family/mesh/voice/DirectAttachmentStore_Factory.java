/*
 * Builds DirectAttachmentStore objects for Dagger from a Context provider. The provider is kept
 * from create, and each get call fetches a Context and builds a new store with it through
 * newInstance.
 */
package family.mesh.voice;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DirectAttachmentStore_Factory implements Factory<DirectAttachmentStore> {
  private final Provider<Context> contextProvider;

  private DirectAttachmentStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DirectAttachmentStore get() {
    return newInstance(contextProvider.get());
  }

  public static DirectAttachmentStore_Factory create(Provider<Context> contextProvider) {
    return new DirectAttachmentStore_Factory(contextProvider);
  }

  public static DirectAttachmentStore newInstance(Context context) {
    return new DirectAttachmentStore(context);
  }
}
