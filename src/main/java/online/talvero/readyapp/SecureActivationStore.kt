/*
 * Persists an activation session in private shared preferences, encrypted with an AES-GCM key held
 * in the Android keystore. Both the preferences and the key are scoped by the product id's hash.
 * save serializes the token, lease and expiry to JSON, encrypts them, and stores the ciphertext
 * together with its IV. load reverses this and returns null when either value is absent or any
 * step fails. The keystore key is created on first use and reused by alias afterward.
 */
package online.talvero.readyapp

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

internal class SecureActivationStore(context: Context, productId: String) {
    private val prefs = context.applicationContext
        .getSharedPreferences("mn_activation_${productId.hashCode()}", Context.MODE_PRIVATE)
    /**
     * The alias and the preferences name use the same hash, so each product has its own key and
     * its own file.
     */
    private val alias = "mn.activation.aes.${productId.hashCode()}"

    fun save(session: ActivationSession) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is supplied, so the cipher generates one; it is read back from cipher.iv and
        // stored next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val payload = JSONObject()
            .put("token", session.activationToken)
            .put("lease", session.lease)
            .put("expires", session.leaseExpiresAt)
            .toString().toByteArray()
        // commit writes synchronously, so the data is persisted when save returns.
        prefs.edit()
            .putString("ciphertext", Base64.encodeToString(cipher.doFinal(payload), Base64.NO_WRAP))
            .putString("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .commit()
    }

    fun load(): ActivationSession? = runCatching {
        val encoded = prefs.getString("ciphertext", null) ?: return null
        val ciphertext = Base64.decode(encoded, Base64.NO_WRAP)
        val iv = Base64.decode(prefs.getString("iv", null) ?: return null, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Uses a 128-bit tag; a different key or altered data makes doFinal throw, which
        // runCatching turns into null.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
        val json = JSONObject(String(cipher.doFinal(ciphertext)))
        ActivationSession(
            activationToken = json.getString("token"),
            lease = json.getString("lease"),
            leaseExpiresAt = json.getString("expires"),
        )
    }.getOrNull()

    fun clear() {
        // Removes only the stored data; the keystore key remains and a later save reuses it.
        prefs.edit().clear().commit()
    }

    private fun key(): SecretKey {
        val keystore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keystore.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }
}
