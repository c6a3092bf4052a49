/*
 * Supplies the singleton component with one Room database file named familymesh.db, a DAO taken
 * from that database and the WorkManager instance for the application context.
 */
package family.mesh.di

import android.content.Context
import androidx.room.Room
import androidx.work.WorkManager
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import family.mesh.data.FamilyMeshDao
import family.mesh.data.FamilyMeshDatabase
import javax.inject.Singleton

/**
 * The app's single database, its DAO and WorkManager.
 */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    @Provides
    @Singleton
    fun database(@ApplicationContext context: Context): FamilyMeshDatabase =
        Room.databaseBuilder(context, FamilyMeshDatabase::class.java, "familymesh.db").build()

    /**
     * Unscoped: each injection calls dao() again, always on the one singleton database.
     */
    @Provides
    fun dao(database: FamilyMeshDatabase): FamilyMeshDao = database.dao()

    @Provides
    fun workManager(@ApplicationContext context: Context): WorkManager = WorkManager.getInstance(context)
}
