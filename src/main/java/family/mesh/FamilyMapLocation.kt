/*
 * Pairs a display name with a location payload for the family map.
 */
package family.mesh

import family.mesh.model.LocationPayload

data class FamilyMapLocation(
    val name: String,
    val point: LocationPayload
)
