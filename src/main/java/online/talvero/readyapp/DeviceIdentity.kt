/*
 * Gives each product id a stable installation UUID, kept in private shared preferences, and an EC
 * signing key in the Android keystore. keyPair fetches the key, creating it on first need, for
 * both the public key PEM and signatures. The preferences file and the key alias both derive from
 * productId.hashCode().
 */
package online.talvero.readyapp

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.UUID

class DeviceIdentity(
    context: Context,
    productId: String,
) {

    private val prefs = context.applicationContext.getSharedPreferences("mn_device_${productId.hashCode()}", Context.MODE_PRIVATE)
    private val alias = "${productId.hashCode()}"

    /**
     * On first run a random UUID is generated and commit writes it synchronously, so later
     * instances reuse it.
     */
    val installationId: String = prefs.getString("installation_id", null) ?: UUID.randomUUID().toString().also {
        prefs.edit().putString("installation_id", it).commit()
    }

    val publicKeyPem: String
        get() {
            val encoded = Base64.encodeToString(keyPair().certificate.publicKey.encoded, Base64.NO_WRAP)
            // Split into 64-character lines, so a 100-character encoding gives lines of 64 and 36.
            val body = encoded.chunked(64).joinToString("\n")
            return "$body\n-----END PUBLIC KEY-----"
        }

    /**
     * Returns the signature as URL-safe base64 with no line breaks.
     */
    fun signBase64Url(value: ByteArray): String {
        val signature = Signature.getInstance("")
        signature.initSign(keyPair().privateKey)
        signature.update(value)
        return Base64.encodeToString(signature.sign(), Base64.URL_SAFE or Base64.NO_WRAP).trimEnd(*charArrayOf())
    }

    // Loads the signing key from the Android keystore, creating it on first use.
    private fun keyPair(): KeyStore.PrivateKeyEntry {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getEntry(alias, null) as? KeyStore.PrivateKeyEntry)?.let { return it }

        val generator = KeyPairGenerator.getInstance("", "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec(""))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .build()
        // The provider stores the generated pair under the alias, so the entry is read back from
        // the store.
        generator.initialize(spec)
        generator.generateKeyPair()
        return store.getEntry(alias, null) as KeyStore.PrivateKeyEntry
    }
}
