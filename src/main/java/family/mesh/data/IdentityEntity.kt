package family.mesh.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * This device's own identity row; its keys stay in the Tink keysets.
 */
@Entity(tableName = "identity")
data class IdentityEntity(
    @PrimaryKey val deviceId: String,
)
