package family.mesh.data

import family.mesh.model.RouteKind

/**
 * One row per attempt to deliver an envelope over a single route.
 */
data class RouteAttemptEntity(
    val envelopeId: String,
    val attemptedAt: Long,
    val route: RouteKind,
    val accepted: Boolean,
    val detail: String,
)
