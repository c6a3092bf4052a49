/*
 * The routes a message can travel between devices, serialized by name.
 */
package family.mesh.model

import kotlinx.serialization.Serializable

@Serializable
enum class RouteKind {
    NEARBY_DIRECT,
    WEBRTC_DIRECT,
    SERVER,
    INTERNET_RELAY,
    FAMILY_MESH,
}
