/*
 * Builds RtcDirectChannelHub objects for Dagger, each wired to a DirectAttachmentStore obtained
 * from the stored provider when get is called. create keeps the provider; get reads it and passes
 * the store to newInstance, which calls the hub's constructor.
 */
package family.mesh.voice;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RtcDirectChannelHub_Factory implements Factory<RtcDirectChannelHub> {
  private final Provider<DirectAttachmentStore> attachmentStoreProvider;

  private RtcDirectChannelHub_Factory(Provider<DirectAttachmentStore> attachmentStoreProvider) {
    this.attachmentStoreProvider = attachmentStoreProvider;
  }

  @Override
  public RtcDirectChannelHub get() {
    return newInstance(attachmentStoreProvider.get());
  }

  public static RtcDirectChannelHub_Factory create(
      Provider<DirectAttachmentStore> attachmentStoreProvider) {
    return new RtcDirectChannelHub_Factory(attachmentStoreProvider);
  }

  public static RtcDirectChannelHub newInstance(DirectAttachmentStore attachmentStore) {
    return new RtcDirectChannelHub(attachmentStore);
  }
}
