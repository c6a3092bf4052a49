/*
 * Base class of FamilyMeshApplication that owns the root component and injects the application's
 * fields once. onCreate injects before calling super.onCreate, so the subclass's fields are
 * already filled when its own onCreate continues after its super call. componentManager and
 * generatedComponent hand that one component to the rest of Hilt.
 */
package family.mesh;

import android.app.Application;
import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Written by hand in the form Hilt's processor gives: holds the root component (SingletonC, which
 * Dagger generates from FamilyMeshApplication_HiltComponents) and fills FamilyMeshApplication's
 * fields in onCreate.
 */
public abstract class Hilt_FamilyMeshApplication extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  /**
   * The manager calls this supplier to build SingletonC, with this application bound as the
   * application context of ApplicationContextModule.
   */
  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerFamilyMeshApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_FamilyMeshApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    // The flag turns a second call into a no-op, so the fields are set only once.
    if (!injected) {
      injected = true;
      ((FamilyMeshApplication_GeneratedInjector) generatedComponent()).injectFamilyMeshApplication(UnsafeCasts.<FamilyMeshApplication>unsafeCast(this));
    }
  }
}
