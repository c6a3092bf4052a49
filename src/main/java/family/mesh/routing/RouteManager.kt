package family.mesh.routing

import family.mesh.data.FamilyMeshDao
import family.mesh.data.RouteAttemptEntity
import family.mesh.model.DeliveryState
import family.mesh.model.MeshEnvelope
import family.mesh.model.RouteKind
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Hands an envelope to the transports in order: a nearby phone or an open WebRTC channel reaches
 * the recipient itself; otherwise the server, with the trusted Internet relay besides it; and when
 * neither takes it, the family mesh of nearby phones. Each attempt is recorded, and the outbox row
 * and the message row follow the outcome.
 */
@Singleton
class RouteManager @Inject constructor(
    private val direct: NearbyDirectTransport,
    private val webRtcDirect: WebRtcDirectTransport,
    private val server: ServerTransport,
    private val internetRelay: InternetRelayTransport,
    private val familyMesh: FamilyMeshRelayTransport,
    private val dao: FamilyMeshDao,
) {
    suspend fun route(envelope: MeshEnvelope): RouteOutcome {
        val now = System.currentTimeMillis()
        if (envelope.expiresAt <= now) {
            dao.updateOutboxState(envelope.id, DeliveryState.EXPIRED, "Envelope expired", Long.MAX_VALUE)
            dao.updateMessageState(envelope.id, DeliveryState.EXPIRED)
            return RouteOutcome(false, server.kind, "Envelope expired")
        }
        attempt(direct, envelope).takeIf { it.accepted }?.let { return delivered(envelope, it, DeliveryState.SENT_TO_ROUTE) }
        // The WebRTC transport asks for a channel when none is open, so a later envelope may go
        // direct; this one carries on.
        attempt(webRtcDirect, envelope).takeIf { it.accepted }?.let { return delivered(envelope, it, DeliveryState.DELIVERED) }
        val viaServer = attempt(server, envelope)
        val viaRelay = attempt(internetRelay, envelope)
        listOf(viaServer, viaRelay).firstOrNull { it.accepted }?.let { return delivered(envelope, it, DeliveryState.SENT_TO_ROUTE) }
        val viaMesh = attempt(familyMesh, envelope)
        if (viaMesh.accepted) return delivered(envelope, viaMesh, DeliveryState.SENT_TO_ROUTE)
        // Nothing took it: the outbox row stays queued, due again at the outbox worker's next pass.
        dao.outbox(envelope.id)?.let { row ->
            dao.upsertOutbox(row.copy(state = DeliveryState.QUEUED, attempts = row.attempts + 1, lastError = viaServer.detail, nextAttemptAt = now))
        }
        return viaServer
    }

    /**
     * Carries another device's envelope on: to the recipient when it is near or has an open
     * channel, else to the server, else to the family mesh, whose transport raises the hop count
     * and refuses it at the hop limit.
     */
    suspend fun relay(envelope: MeshEnvelope): RouteOutcome {
        attempt(direct, envelope).takeIf { it.accepted }?.let { return it }
        record(envelope, webRtcDirect.kind, webRtcDirect.sendIfConnected(envelope)).takeIf { it.accepted }?.let { return it }
        attempt(server, envelope).takeIf { it.accepted }?.let { return it }
        return attempt(familyMesh, envelope)
    }

    private suspend fun attempt(transport: Transport, envelope: MeshEnvelope): RouteOutcome {
        val result = runCatching { transport.send(envelope) }
            .getOrElse { TransportResult(false, it.message ?: "${transport.kind} failed") }
        return record(envelope, transport.kind, result)
    }

    private suspend fun record(envelope: MeshEnvelope, route: RouteKind, result: TransportResult): RouteOutcome {
        dao.addRouteAttempt(
            RouteAttemptEntity(
                id = UUID.randomUUID().toString(),
                messageId = envelope.id,
                route = route,
                startedAt = System.currentTimeMillis(),
                accepted = result.accepted,
                detail = result.detail,
            ),
        )
        return RouteOutcome(result.accepted, route, result.detail)
    }

    private suspend fun delivered(envelope: MeshEnvelope, outcome: RouteOutcome, state: DeliveryState): RouteOutcome {
        if (state == DeliveryState.DELIVERED) {
            // The recipient confirmed it: never due again, kept for the outbox view.
            dao.updateOutboxState(envelope.id, state, null, Long.MAX_VALUE)
        } else {
            // Handed on: checked again in a minute unless a receipt confirms it first.
            dao.scheduleOutboxStatus(envelope.id, state, System.currentTimeMillis() + 60_000L)
        }
        dao.updateMessageState(envelope.id, state)
        return outcome
    }
}
