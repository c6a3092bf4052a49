/*
 * Room row recording one attempt to send a message over a route, with its start time, acceptance
 * and detail.
 */
package family.mesh.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import family.mesh.model.RouteKind

@Entity(tableName = "route_attempts")
data class RouteAttemptEntity(
    @PrimaryKey val id: String,
    val messageId: String,
    val route: RouteKind,
    val startedAt: Long,
    val accepted: Boolean,
    val detail: String,
)
