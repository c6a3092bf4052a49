/*
 * Encrypts attachment bytes with AES-GCM under a fresh random key and IV, and reverses it. encrypt
 * returns the IV-prefixed ciphertext, the key as unpadded Base64 and a hex SHA-256 of those stored
 * bytes. decrypt needs that same stored blob and key string.
 */
package family.mesh.security

import android.util.Base64

import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AttachmentCrypto @Inject constructor() {

    private val random = SecureRandom()

    fun encrypt(plaintext: ByteArray): EncryptedAttachment {
        // Each call draws its own 32-byte key, so the key must travel alongside the attachment.
        val keyBytes = ByteArray(KEY_BYTES).also(random::nextBytes)
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance(AES_GCM)
        // The IV is stored in front of the ciphertext.
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(keyBytes, KEY_ALGORITHM),
            GCMParameterSpec(TAG_BITS, iv),
        )
        val encrypted = cipher.doFinal(plaintext)
        // The digest below covers IV plus ciphertext, matching the bytes as stored rather than the
        // plaintext.
        val stored = iv + encrypted
        return EncryptedAttachment(
            bytes = stored,
            keyBase64 = Base64.encodeToString(keyBytes, Base64.NO_PADDING or Base64.NO_WRAP),
            sha256 = MessageDigest.getInstance("SHA-256")
                .digest(stored)
                .joinToString("") { "%02x".format(it) },
        )
    }

    fun decrypt(encrypted: ByteArray, keyBase64: String): ByteArray {
        // 12 IV bytes plus the 16-byte tag give a 28-byte minimum, which is exactly what an empty
        // plaintext encrypts to.
        require(encrypted.size >= IV_BYTES + TAG_BITS / 8) { "Encrypted attachment is truncated" }
        val keyBytes = Base64.decode(keyBase64, Base64.NO_PADDING or Base64.NO_WRAP)
        val cipher = Cipher.getInstance(AES_GCM)
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(keyBytes, KEY_ALGORITHM),
            GCMParameterSpec(TAG_BITS, encrypted.copyOfRange(0, IV_BYTES)),
        )
        // doFinal checks the GCM tag and throws if key, IV or ciphertext do not match.
        return cipher.doFinal(encrypted.copyOfRange(IV_BYTES, encrypted.size))
    }

    private companion object {
        const val AES_GCM = "AES/GCM/NoPadding"
        const val KEY_ALGORITHM = "AES"
        const val KEY_BYTES = 32
        const val IV_BYTES = 12
        const val TAG_BITS = 128
    }
}
