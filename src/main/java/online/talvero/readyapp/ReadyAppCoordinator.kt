/*
 * Ties the local license state to the server. Each method loads or saves an ActivationSession and
 * then moves the gate to LICENSED or LICENSE_REVOKED. activate and refresh verify the returned
 * lease before saving anything, so a lease that fails verification is never stored.
 */
package online.talvero.readyapp

import android.content.Context

class ReadyAppCoordinator(context: Context, val config: ReadyAppConfig) {
    val gate = ReadyAppGate(context, config)
    private val identity = DeviceIdentity(context, config.productId)
    private val api = ReadyAppApiClient(config, identity)
    private val sessions = SecureActivationStore(context, config.productId)
    private val leases = ReadyAppLeaseVerifier(config)

    /**
     * A stored session with a valid lease restores LICENSED. A gate still marked LICENSED without
     * one, including one whose lease fails verification, is cleared and revoked. DEMO and expired
     * states are left untouched.
     */
    fun restoreLocalState(): ReadyAppSnapshot {
        val session = sessions.load()
        if (session != null && leases.verify(session.lease)) gate.markLicensed()
        else if (gate.snapshot().state == ReadyAppState.LICENSED) { sessions.clear(); gate.markRevoked() }
        return gate.snapshot()
    }

    fun activate(licenseKey: String, deviceLabel: String? = null): ReadyAppSnapshot {
        val result = api.activate(licenseKey, deviceLabel)
        val token = result.activationToken ?: throw ReadyAppApiException("ACTIVATION_TOKEN_MISSING", "The server did not return an activation token.", 502)
        if (!leases.verify(result.lease)) throw ReadyAppApiException("LEASE_INVALID", "The signed license lease is invalid.", 502)
        // The session keeps the activation token that refresh and deactivate later send to the
        // server.
        sessions.save(ActivationSession(token, result.lease, result.leaseExpiresAt))
        gate.markLicensed()
        return gate.snapshot()
    }

    fun refresh(): ReadyAppSnapshot {
        val session = sessions.load() ?: return gate.snapshot()
        return try {
            val result = api.refresh(session.activationToken)
            if (!leases.verify(result.lease)) throw ReadyAppApiException("LEASE_INVALID", "The signed license lease is invalid.", 502)
            // Refresh keeps the original activation token and replaces only the lease and its
            // expiry.
            sessions.save(session.copy(lease = result.lease, leaseExpiresAt = result.leaseExpiresAt))
            gate.markLicensed()
            gate.snapshot()
        } catch (error: ReadyAppApiException) {
            // Only these codes drop the session. Any other API error keeps the stored session and
            // gate state, and the error is rethrown in every case.
            if (error.code in setOf("LICENSE_REVOKED", "LICENSE_EXPIRED", "INVALID_GENERATION", "DEVICE_REMOVED", "ACTIVATION_INVALID")) {
                sessions.clear(); gate.markRevoked()
            }
            throw error
        }
    }

    fun deactivate() {
        val session = sessions.load()
        // If the server call throws, the local clear below never runs and the session stays
        // stored.
        if (session != null) api.deactivate(session.activationToken)
        sessions.clear(); gate.markRevoked()
    }
}
