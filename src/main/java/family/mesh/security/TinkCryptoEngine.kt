/*
 * Implements CryptoEngine with Tink using three keysets: hybrid encryption, Ed25519 signing and
 * AES-256-GCM for local data. All three share one preferences file and are protected by an Android
 * Keystore master key. sealFor encrypts to a recipient's public keyset and signs a hash of context
 * plus ciphertext. openFrom checks that signature with the sender's public signing keyset before
 * decrypting with this device's private key. publicIdentity exports both public keysets as JSON
 * with a fingerprint.
 */
package family.mesh.security

import android.content.Context
import android.util.Base64

import com.google.crypto.tink.Aead
import com.google.crypto.tink.CleartextKeysetHandle
import com.google.crypto.tink.HybridDecrypt
import com.google.crypto.tink.HybridEncrypt
import com.google.crypto.tink.JsonKeysetReader
import com.google.crypto.tink.JsonKeysetWriter
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.PublicKeySign
import com.google.crypto.tink.PublicKeyVerify
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.aead.AeadKeyTemplates
import com.google.crypto.tink.hybrid.HybridConfig
import com.google.crypto.tink.hybrid.HybridKeyTemplates
import com.google.crypto.tink.integration.android.AndroidKeysetManager
import com.google.crypto.tink.proto.KeyTemplate
import com.google.crypto.tink.signature.SignatureConfig
import com.google.crypto.tink.signature.SignatureKeyTemplates

import dagger.hilt.android.qualifiers.ApplicationContext

import family.mesh.model.DevicePublicKeys

import java.io.ByteArrayOutputStream
import java.security.MessageDigest

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.text.Charsets

@Singleton
class TinkCryptoEngine @Inject constructor(
    @ApplicationContext context: Context,
) : CryptoEngine {

    private val appContext = context.applicationContext

    /**
     * Must come before the keyset properties below, because Kotlin runs initializers in
     * declaration order and key generation and getPrimitive need registered key managers.
     */
    init {
        AeadConfig.register()
        HybridConfig.register()
        SignatureConfig.register()
    }

    /**
     * Read from the preference entry with this name or, when absent, generated from the template
     * and stored there.
     */
    private val encryptionPrivate = keyset(
        "identity_encryption",
        HybridKeyTemplates.ECIES_P256_HKDF_HMAC_SHA256_AES128_GCM,
    )

    private val signingPrivate = keyset(
        "identity_signing",
        SignatureKeyTemplates.ED25519,
    )

    /**
     * Output is bound to associatedData, so decrypting with different associated data fails.
     */
    private val localAead = keyset(
        "local_data",
        AeadKeyTemplates.AES256_GCM,
    ).getPrimitive(Aead::class.java)

    override fun localEncrypt(
        plaintext: ByteArray,
        associatedData: ByteArray,
    ): ByteArray = localAead.encrypt(plaintext, associatedData)

    override fun localDecrypt(
        ciphertext: ByteArray,
        associatedData: ByteArray,
    ): ByteArray = localAead.decrypt(ciphertext, associatedData)

    override fun sealFor(
        recipientEncryptionKeysetJson: String,
        plaintext: ByteArray,
        context: ByteArray,
    ): SealedPayload {
        val recipientEncryption = readPublic(recipientEncryptionKeysetJson)
            .getPrimitive(HybridEncrypt::class.java)
        // context serves as Tink's context info and also goes into the signed digest, so the
        // receiver must pass identical bytes.
        val encrypted = recipientEncryption.encrypt(plaintext, context)
        // Signing the ciphertext, not the plaintext, lets verifySealed check the sender without
        // the recipient's private key.
        val signature = signingPrivate.getPrimitive(PublicKeySign::class.java)
            .sign(canonical(encrypted, context))
        return SealedPayload(encrypted.base64Url(), signature.base64Url())
    }

    override fun openFrom(
        senderSigningKeysetJson: String,
        ciphertext: String,
        signature: String,
        context: ByteArray,
    ): ByteArray {
        val encrypted = ciphertext.decodeBase64Url()
        val verifier = readPublic(senderSigningKeysetJson).getPrimitive(PublicKeyVerify::class.java)
        // verify throws on a bad signature, so decryption is only reached for payloads that
        // verify.
        verifier.verify(signature.decodeBase64Url(), canonical(encrypted, context))
        return encryptionPrivate.getPrimitive(HybridDecrypt::class.java)
            .decrypt(encrypted, context)
    }

    override fun verifySealed(
        senderSigningKeysetJson: String,
        ciphertext: String,
        signature: String,
        context: ByteArray,
    ) {
        // Same check as openFrom but without decrypting, so it needs no private encryption key.
        val encrypted = ciphertext.decodeBase64Url()
        readPublic(senderSigningKeysetJson).getPrimitive(PublicKeyVerify::class.java)
            .verify(signature.decodeBase64Url(), canonical(encrypted, context))
    }

    override fun publicIdentity(deviceId: String): DevicePublicKeys {
        val encryption = writePublic(encryptionPrivate.publicKeysetHandle)
        val signing = writePublic(signingPrivate.publicKeysetHandle)
        // Both JSON strings, joined by a newline, hash to a 64-character lowercase hex value that
        // changes if either public keyset changes.
        val fingerprint = MessageDigest.getInstance("SHA-256")
            .digest("$encryption\n$signing".encodeToByteArray())
            .joinToString("") { "%02x".format(it) }
        return DevicePublicKeys(deviceId, encryption, signing, fingerprint)
    }

    private fun keyset(
        name: String,
        template: KeyTemplate,
    ): KeysetHandle = AndroidKeysetManager.Builder()
        .withSharedPref(appContext, name, FILE_NAME)
        .withKeyTemplate(template)
        .withMasterKeyUri(MASTER_KEY_URI)
        .build()
        .keysetHandle

    private fun writePublic(handle: KeysetHandle): String {
        val output = ByteArrayOutputStream()
        // Only called with public keyset handles, whose JSON is written unwrapped.
        CleartextKeysetHandle.write(handle, JsonKeysetWriter.withOutputStream(output))
        return output.toString(Charsets.UTF_8.name())
    }

    /**
     * getPrimitive on the result throws if the JSON holds a keyset of the wrong kind.
     */
    private fun readPublic(json: String): KeysetHandle =
        CleartextKeysetHandle.read(JsonKeysetReader.withString(json))

    /**
     * All three sealing methods must build this digest identically, with context placed before
     * ciphertext.
     */
    private fun canonical(ciphertext: ByteArray, context: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(context + ciphertext)

    /**
     * Uses the same URL-safe, unpadded, unwrapped flags as decodeBase64Url, so values round-trip.
     */
    private fun ByteArray.base64Url(): String = Base64.encodeToString(
        this,
        Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
    )

    private fun String.decodeBase64Url(): ByteArray = Base64.decode(
        this,
        Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
    )

    private companion object {
        const val FILE_NAME = "familymesh_tink_keysets"
        const val MASTER_KEY_URI = "android-keystore://familymesh_master_key"
    }
}
