/*
 * Sends license activate, refresh and deactivate requests as blocking JSON POSTs and maps the
 * responses to ActivationResult or ReadyAppApiException. Each body names the product and
 * DeviceIdentity's installation id. Activate also sends the device public key PEM and goes
 * unsigned. Refresh and deactivate pass signed = true, so post adds timestamp, nonce and
 * device-key signature headers.
 */
package online.talvero.readyapp

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom

class ReadyAppApiClient(
    private val contextConfig: ReadyAppConfig,
    private val identity: DeviceIdentity,
) {

    /**
     * A null deviceLabel leaves the key out, because org.json's put with a null value removes the
     * mapping; the license key is sent with surrounding whitespace trimmed.
     */
    fun activate(licenseKey: String, deviceLabel: String? = null): ActivationResult {
        val body = JSONObject()
            .put("license_key", licenseKey.trim())
            .put("product", contextConfig.productId)
            .put("installation_id", identity.installationId)
            .put("device_public_key", identity.publicKeyPem)
            .put("device_label", deviceLabel)
            .toString()
        return parseActivation(post("/licenses/activate", body, signed = false))
    }

    fun refresh(activationToken: String): ActivationResult {
        val body = JSONObject()
            .put("activation_token", activationToken)
            .put("product", contextConfig.productId)
            .put("installation_id", identity.installationId)
            .toString()
        return parseActivation(post("/licenses/refresh", body, signed = true))
    }

    /**
     * The response is parsed but ignored; failure shows only as an exception from post.
     */
    fun deactivate(activationToken: String) {
        val body = JSONObject()
            .put("activation_token", activationToken)
            .put("product", contextConfig.productId)
            .put("installation_id", identity.installationId)
            .toString()
        post("/licenses/deactivate", body, signed = true)
    }

    /**
     * Throws JSONException if data, lease or lease_expires_at is missing; an absent or blank
     * activation_token becomes null.
     */
    private fun parseActivation(root: JSONObject): ActivationResult {
        val data = root.getJSONObject("data")
        return ActivationResult(
            activationToken = data.optString("activation_token").ifBlank { null },
            lease = data.getString("lease"),
            leaseExpiresAt = data.getString("lease_expires_at"),
        )
    }

    private fun post(path: String, body: String, signed: Boolean): JSONObject {
        // Kotlin encodes as UTF-8, and these same bytes are both hashed for the signature and
        // written as the body.
        val payload = body.toByteArray()
        val connection = (URL(contextConfig.apiBaseUrl.trimEnd(*charArrayOf()) + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 20_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            if (signed) {
                // The device key signs method, path, timestamp, nonce and body hash, one per line.
                val timestamp = (System.currentTimeMillis() / 1_000).toString()
                // Fresh random bytes for each request, hex-encoded for both the header and the
                // canonical string.
                val nonceBytes = ByteArray(24).also { SecureRandom().nextBytes(it) }
                val nonce = nonceBytes.toHex()
                val canonical = listOf(
                    "POST",
                    URL(contextConfig.apiBaseUrl.trimEnd(*charArrayOf()) + path).path,
                    timestamp,
                    nonce,
                    sha256(payload),
                ).joinToString("\n")
                setRequestProperty("X-MN-Timestamp", timestamp)
                setRequestProperty("X-MN-Nonce", nonce)
                setRequestProperty("X-MN-Signature", identity.signBase64Url(canonical.toByteArray()))
            }
        }
        connection.outputStream.use { it.write(payload) }

        val status = connection.responseCode
        // Error statuses deliver their body through errorStream rather than inputStream.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val response = stream!!.bufferedReader().use { it.readText() }
        // A non-JSON body throws JSONException here, before the status check.
        val root = JSONObject(response)
        // Falls back to REQUEST_FAILED and Request failed when the error body lacks those fields.
        if (status !in 200..299) {
            throw ReadyAppApiException(
                code = root.optString("error", "REQUEST_FAILED"),
                message = root.optString("message", "Request failed"),
                status = status,
            )
        }
        return root
    }

    private fun sha256(value: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(value).toHex()

    private fun ByteArray.toHex(): String =
        joinToString("") { "".format(it) }
}
