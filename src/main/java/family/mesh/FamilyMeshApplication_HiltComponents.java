/*
 * Declares the Dagger/Hilt component tree: a singleton root, activity-retained and service
 * components under it, activity and view-model components under the retained one, fragment and
 * view components under the activity, and a view-with-fragment component under the fragment. Each
 * nesting is set up by a builder module that names a child subcomponent and binds its Builder to
 * Hilt's matching builder interface. Putting that module in a parent's module list is what makes
 * the child a child. Entry-point interfaces on each component let Hilt's component managers fetch
 * those builders at runtime, and the injector interfaces decide which Android classes each
 * component can inject.
 */
package family.mesh;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import dagger.Binds;
import dagger.Component;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import family.mesh.data.OutboxWorker_HiltModule;
import family.mesh.di.AppModule;
import family.mesh.di.CryptoModule;
import family.mesh.location.LocationSharingService_GeneratedInjector;
import family.mesh.network.RealtimeSyncService_GeneratedInjector;
import family.mesh.notifications.FamilyMeshMessagingService_GeneratedInjector;
import family.mesh.notifications.InboxSyncWorker_HiltModule;
import family.mesh.ui.AuthViewModel_HiltModules;
import family.mesh.ui.MainViewModel_HiltModules;
import family.mesh.voice.WalkieTalkieService_GeneratedInjector;

import jakarta.inject.Singleton;

/**
 * Holder type only: the private constructor means it is never instantiated, and every member is a
 * nested module or component.
 */
public final class FamilyMeshApplication_HiltComponents {
  private FamilyMeshApplication_HiltComponents() {
  }

  /**
   * Listed in FragmentC's modules, so ViewWithFragmentC is created under a fragment component and
   * can see fragment, activity and app bindings inherited down the tree.
   */
  @Module(
      subcomponents = FamilyMeshApplication_HiltComponents.ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    /**
     * Exposes the concrete subcomponent builder under Hilt's generic
     * ViewWithFragmentComponentBuilder type, which is what FragmentC's
     * ViewWithFragmentComponentBuilderEntryPoint hands out.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(FamilyMeshApplication_HiltComponents.ViewWithFragmentC.Builder builder);
  }

  /**
   * Listed in ActivityC's modules, so each fragment component is a child of an activity component
   * and inherits its bindings.
   */
  @Module(
      subcomponents = FamilyMeshApplication_HiltComponents.FragmentC.class
  )
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FamilyMeshApplication_HiltComponents.FragmentC.Builder builder);
  }

  /**
   * Also installed in ActivityC rather than FragmentC, so plain views get activity-level bindings
   * only; views that need fragment bindings go through ViewWithFragmentC instead.
   */
  @Module(
      subcomponents = FamilyMeshApplication_HiltComponents.ViewC.class
  )
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(FamilyMeshApplication_HiltComponents.ViewC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC, so view-model components hang off the retained component
   * rather than a single activity instance and can outlive activity recreation.
   */
  @Module(
      subcomponents = FamilyMeshApplication_HiltComponents.ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(FamilyMeshApplication_HiltComponents.ViewModelC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC; the activity builder is handed out through ActivityRetainedC's
   * ActivityComponentBuilderEntryPoint.
   */
  @Module(
      subcomponents = FamilyMeshApplication_HiltComponents.ActivityC.class
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(FamilyMeshApplication_HiltComponents.ActivityC.Builder builder);
  }

  /**
   * Installed in SingletonC; the retained builder is reached through the
   * ActivityRetainedComponentBuilderEntryPoint that SingletonC implements.
   */
  @Module(
      subcomponents = FamilyMeshApplication_HiltComponents.ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(FamilyMeshApplication_HiltComponents.ActivityRetainedC.Builder builder);
  }

  /**
   * Installed in SingletonC, making ServiceC a direct child of the root; ServiceComponentManager
   * gets the builder through ServiceComponentBuilderEntryPoint.
   */
  @Module(
      subcomponents = FamilyMeshApplication_HiltComponents.ServiceC.class
  )
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(FamilyMeshApplication_HiltComponents.ServiceC.Builder builder);
  }

  /**
   * Root component. Its modules supply app-wide bindings (AppModule, CryptoModule, the application
   * Context) plus the InboxSyncWorker and OutboxWorker modules and the worker factory module, so
   * HiltWorkerFactory can build those workers from singleton-level dependencies. It carries both
   * the jakarta and javax Singleton annotations, so bindings scoped with either one are accepted;
   * without one of them, Dagger would reject bindings that use it. Implementing
   * FamilyMeshApplication_GeneratedInjector is what lets the application object receive its fields
   * from this component.
   */
  @Component(
      modules = {
          AppModule.class,
          ApplicationContextModule.class,
          CryptoModule.class,
          FamilyMeshApplication_HiltComponents.ActivityRetainedCBuilderModule.class,
          FamilyMeshApplication_HiltComponents.ServiceCBuilderModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          HiltWrapper_WorkerFactoryModule.class,
          InboxSyncWorker_HiltModule.class,
          OutboxWorker_HiltModule.class
      }
  )
  @Singleton
  @javax.inject.Singleton
  public abstract static class SingletonC implements FamilyMeshApplication_GeneratedInjector,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  /**
   * The injector interfaces it implements are why IncomingCallActivity and MainActivity can be
   * field-injected; an activity without such an interface here has no inject method. The
   * view-model factory entry points let these activities obtain Hilt's default ViewModel factory.
   */
  @Subcomponent(
      modules = {
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class,
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class
      }
  )
  public abstract static class ActivityC implements ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent,
      IncomingCallActivity_GeneratedInjector,
      MainActivity_GeneratedInjector {
    // Extends Hilt's ActivityComponentBuilder so the @Binds in ActivityCBuilderModule can expose
    // it; every nested Builder below follows the same pattern with its own Hilt builder type.
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Has no modules of its own, so it sees only bindings inherited from ActivityC and its
   * ancestors.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Builds ViewWithFragmentC through the module it lists, and hands that builder out via
   * ViewWithFragmentComponentBuilderEntryPoint.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Like ViewC, it adds no modules and relies on inherited fragment, activity and app bindings.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * The BindsModule entries make AuthViewModel and MainViewModel constructible in this component,
   * and ViewModelFactoriesEntryPoint lets HiltViewModelFactory look them up when a ViewModel is
   * requested.
   */
  @Subcomponent(
      modules = {
          AuthViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          MainViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  @Subcomponent(
      modules = {
          AuthViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_ActivitySavedStateHandleModule.class,
          MainViewModel_HiltModules.KeyModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * The four injector interfaces make LocationSharingService, RealtimeSyncService,
   * FamilyMeshMessagingService and WalkieTalkieService the services this component can inject.
   */
  @Subcomponent
  public abstract static class ServiceC implements ServiceComponent, GeneratedComponent,
      LocationSharingService_GeneratedInjector,
      RealtimeSyncService_GeneratedInjector,
      FamilyMeshMessagingService_GeneratedInjector,
      WalkieTalkieService_GeneratedInjector {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }
}
