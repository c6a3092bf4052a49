package family.mesh.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import family.mesh.data.FamilyMeshDatabase;

/**
 * Written by hand like its neighbours: Dagger writes module factories only for modules compiled in
 * its own javac run, and AppModule is Kotlin.
 */
public final class AppModule_DatabaseFactory implements Factory<FamilyMeshDatabase> {
  private final Provider<Context> contextProvider;

  private AppModule_DatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public FamilyMeshDatabase get() {
    return database(contextProvider.get());
  }

  public static AppModule_DatabaseFactory create(Provider<Context> contextProvider) {
    return new AppModule_DatabaseFactory(contextProvider);
  }

  public static FamilyMeshDatabase database(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.database(context));
  }
}
