/*
 * Supplies AttachmentCrypto objects to Dagger through one shared factory object; each get call
 * builds a new AttachmentCrypto with its no-argument constructor.
 */
package family.mesh.security;

import dagger.internal.Factory;

public final class AttachmentCrypto_Factory implements Factory<AttachmentCrypto> {
  @Override
  public AttachmentCrypto get() {
    return newInstance();
  }

  public static AttachmentCrypto_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AttachmentCrypto newInstance() {
    return new AttachmentCrypto();
  }

  /**
   * Loaded on the first create call, so the single shared factory is built lazily, once.
   */
  private static final class InstanceHolder {
    static final AttachmentCrypto_Factory INSTANCE = new AttachmentCrypto_Factory();
  }
}
