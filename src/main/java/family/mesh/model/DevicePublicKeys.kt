package family.mesh.model

import kotlinx.serialization.Serializable

/**
 * Public keysets of one device as Tink JSON, with the fingerprint over both.
 */
@Serializable
data class DevicePublicKeys(
    val deviceId: String,
    val encryptionKeysetJson: String,
    val signingKeysetJson: String,
    val fingerprint: String,
)
