/*
 * Supplies CallSignalBus objects to Dagger from one shared, lazily created factory; every get call
 * constructs a fresh CallSignalBus with no arguments.
 */
package family.mesh.voice;

import dagger.internal.Factory;

public final class CallSignalBus_Factory implements Factory<CallSignalBus> {
  @Override
  public CallSignalBus get() {
    return newInstance();
  }

  public static CallSignalBus_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CallSignalBus newInstance() {
    return new CallSignalBus();
  }

  private static final class InstanceHolder {
    static final CallSignalBus_Factory INSTANCE = new CallSignalBus_Factory();
  }
}
