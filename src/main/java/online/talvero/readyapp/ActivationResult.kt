/*
 * The data of an activation or refresh answer; the token is null when the server sent none.
 */
package online.talvero.readyapp

data class ActivationResult(
    val activationToken: String?,
    val lease: String,
    val leaseExpiresAt: String,
)
