/*
 * Pairs an endpoint identifier with a device identifier as one immutable value.
 */
package family.mesh.nearby

data class NearbyPeer(
    val endpointId: String,
    val deviceId: String,
)
