/*
 * Crypto operations the app depends on: local authenticated encryption, signed sealing to another
 * device's public keys, checking or opening such payloads, and exporting this device's public
 * keys.
 */
package family.mesh.security

import family.mesh.model.DevicePublicKeys

interface CryptoEngine {
    fun localEncrypt(plaintext: ByteArray, associatedData: ByteArray): ByteArray
    fun localDecrypt(ciphertext: ByteArray, associatedData: ByteArray): ByteArray
    fun sealFor(recipientEncryptionKeysetJson: String, plaintext: ByteArray, context: ByteArray): SealedPayload
    fun openFrom(senderSigningKeysetJson: String, ciphertext: String, signature: String, context: ByteArray): ByteArray
    fun verifySealed(senderSigningKeysetJson: String, ciphertext: String, signature: String, context: ByteArray)
    fun publicIdentity(deviceId: String): DevicePublicKeys
}
