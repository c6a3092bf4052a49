/*
 * Bundles an endpoint, a device identifier and authentication digits, all as strings.
 */
package family.mesh.nearby

data class PendingNearbyTrust(
    val endpointId: String,
    val deviceId: String,
    val authenticationDigits: String,
)
