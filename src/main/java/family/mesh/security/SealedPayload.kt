/*
 * The strings that openFrom and verifySealed later take back.
 */
package family.mesh.security

data class SealedPayload(
    val ciphertext: String,
    val signature: String,
)
