/*
 * Supplies the FamilyMeshDao by taking a FamilyMeshDatabase from its Provider and passing it to
 * AppModule's dao method; the static dao helper does the same for a database the caller already
 * holds.
 */
package family.mesh.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import family.mesh.data.FamilyMeshDao;
import family.mesh.data.FamilyMeshDatabase;

public final class AppModule_DaoFactory implements Factory<FamilyMeshDao> {
  private final Provider<FamilyMeshDatabase> databaseProvider;

  private AppModule_DaoFactory(Provider<FamilyMeshDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public FamilyMeshDao get() {
    return dao(databaseProvider.get());
  }

  public static AppModule_DaoFactory create(Provider<FamilyMeshDatabase> databaseProvider) {
    return new AppModule_DaoFactory(databaseProvider);
  }

  public static FamilyMeshDao dao(FamilyMeshDatabase database) {
    // checkNotNullFromProvides throws if AppModule returns null, so a missing DAO fails here and
    // not at its first use.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.dao(database));
  }
}
