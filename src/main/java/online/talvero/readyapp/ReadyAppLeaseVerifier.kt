/*
 * Checks a lease token made of a base64url payload and a base64url signature joined by a dot. The
 * signature must verify with SHA256withECDSA over the payload text, using the configured PEM
 * public key. The claims must then match the product, show ACTIVE, and fall within the time
 * window. Any exception, malformed part, or blank key gives false through getOrDefault.
 */
package online.talvero.readyapp

import android.util.Base64

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

import org.json.JSONObject

class ReadyAppLeaseVerifier(private val config: ReadyAppConfig) {
    /**
     * For example, with now = 1000, an iat of 1300 passes and 1301 fails, and exp must be at least
     * 1001.
     */
    fun verify(token: String, nowEpochSeconds: Long = System.currentTimeMillis() / 1000): Boolean = runCatching {
        val parts = token.split('.')
        require(parts.size == 2)
        val payloadBytes = decode(parts[0])
        val signature = decode(parts[1])
        val keyData = config.leasePublicKeyPem
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("\\s".toRegex(), "")
        require(keyData.isNotBlank())
        val publicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(keyData, Base64.DEFAULT)))
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(publicKey)
        // The signature covers the encoded payload string, not the decoded JSON bytes.
        verifier.update(parts[0].toByteArray(Charsets.UTF_8))
        require(verifier.verify(signature))
        val claims = JSONObject(String(payloadBytes, Charsets.UTF_8)).getJSONObject("claims")
        claims.getString("product") == config.productId &&
            claims.getString("status") == "ACTIVE" &&
            claims.getLong("iat") <= nowEpochSeconds + 300 &&
            claims.getLong("exp") > nowEpochSeconds
    }.getOrDefault(false)

    /**
     * Both token parts use URL-safe Base64, while the PEM key body above is decoded with the
     * default alphabet.
     */
    private fun decode(value: String): ByteArray = Base64.decode(value, Base64.URL_SAFE or Base64.NO_WRAP)
}
