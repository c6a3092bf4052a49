/*
 * Stored blob, its decryption key and a digest of the blob.
 */
package family.mesh.security

data class EncryptedAttachment(
    val bytes: ByteArray,
    val keyBase64: String,
    val sha256: String,
)
