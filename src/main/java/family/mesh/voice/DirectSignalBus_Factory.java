/*
 * Gives Dagger DirectSignalBus objects, with each get call building a new one that takes no
 * arguments.
 */
package family.mesh.voice;

import dagger.internal.Factory;

public final class DirectSignalBus_Factory implements Factory<DirectSignalBus> {
  @Override
  public DirectSignalBus get() {
    return newInstance();
  }

  public static DirectSignalBus_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DirectSignalBus newInstance() {
    return new DirectSignalBus();
  }

  /**
   * Loaded on the first create call, so the single shared factory is built lazily, once.
   */
  private static final class InstanceHolder {
    static final DirectSignalBus_Factory INSTANCE = new DirectSignalBus_Factory();
  }
}
