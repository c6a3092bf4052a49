/*
 * Builds one ServiceComponentManager per service instance the first time it is needed, and injects
 * WalkieTalkieService's fields from the generated component once, at the start of onCreate.
 * componentManager() creates the manager under double-checked locking. generatedComponent() reads
 * the component from that manager. inject() casts the component to the generated injector.
 */
package family.mesh.voice;

import android.app.Service;
import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Written by hand in the form Hilt's processor gives: WalkieTalkieService extends it and gets its
 * fields from ServiceC (through WalkieTalkieService_GeneratedInjector) when onCreate runs.
 */
public abstract class Hilt_WalkieTalkieService extends Service implements GeneratedComponentManagerHolder {
  /**
   * volatile lets the unlocked null check in componentManager() see a manager that another thread
   * has already finished creating.
   */
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @CallSuper
  @Override
  public void onCreate() {
    // Injection runs before super.onCreate, so the subclass can use its fields as soon as its own
    // super.onCreate call returns.
    inject();
    super.onCreate();
  }

  @Override
  public final ServiceComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected ServiceComponentManager createComponentManager() {
    return new ServiceComponentManager(this);
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  protected void inject() {
    // The flag turns any repeat call into a no-op, so fields are never injected twice.
    if (!injected) {
      injected = true;
      ((WalkieTalkieService_GeneratedInjector) this.generatedComponent()).injectWalkieTalkieService(UnsafeCasts.<WalkieTalkieService>unsafeCast(this));
    }
  }
}
