package family.mesh.model

import kotlinx.serialization.Serializable

/**
 * Stored by constant name (EnumConverters), and the outbox queries compare with these names.
 */
@Serializable
enum class DeliveryState {
    QUEUED,
    BLE_WRITING,
    LAN_SENDING,
    INTERNET_SENDING,
    SENT_TO_ROUTE,
    DELIVERED,
    SEEN,
    FAILED,
    EXPIRED,
    DELETED,
}
