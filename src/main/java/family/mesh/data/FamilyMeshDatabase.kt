/*
 * Room database registering seven entity tables at schema version 5. It applies EnumConverters for
 * enum columns and hands out the one DAO.
 */
package family.mesh.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [
        IdentityEntity::class,
        DeviceKeyEntity::class,
        ConversationEntity::class,
        MessageEntity::class,
        OutboxEntity::class,
        SeenEnvelopeEntity::class,
        RouteAttemptEntity::class,
    ],
    version = 5,
    exportSchema = false,
)
@TypeConverters(EnumConverters::class)
abstract class FamilyMeshDatabase : RoomDatabase() {
    abstract fun dao(): FamilyMeshDao
}
