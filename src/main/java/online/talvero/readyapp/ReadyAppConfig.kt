/*
 * Per-product settings; demoLimitMillis defaults to 3×60×60×1,000 = 10,800,000 ms, which is three
 * hours.
 */
package online.talvero.readyapp

data class ReadyAppConfig(
    val productId: String,
    val purchaseUrl: String,
    val apiBaseUrl: String = "https://license.example/api/v1",
    val leasePublicKeyPem: String = "",
    val demoLimitMillis: Long = 3 * 60 * 60 * 1_000L,
)
