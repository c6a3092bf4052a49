/*
 * A stored activation: the server's activation token with the signed lease it last issued and the
 * lease's expiry. SecureActivationStore persists it; ReadyAppCoordinator verifies the lease.
 */
package online.talvero.readyapp

data class ActivationSession(
    val activationToken: String,
    val lease: String,
    val leaseExpiresAt: String,
)
