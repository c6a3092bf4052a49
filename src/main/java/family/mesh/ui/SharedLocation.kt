/*
 * Pairs a user id with a location payload and its creation time.
 */
package family.mesh.ui

import family.mesh.model.LocationPayload

data class SharedLocation(
    val userId: String,
    val location: LocationPayload,
    val createdAt: Long,
)
