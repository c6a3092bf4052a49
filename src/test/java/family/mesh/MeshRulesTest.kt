/*
 * Checks the delivery rules on phones built by relatives. queuedEnvelope is the shared setup: it
 * cuts the Internet, sends a text and reads back the envelope left in the outbox after one failed
 * attempt. Each test can then resend, alter or relay that exact envelope through the FamilyMeshApi
 * or FamilyMeshDao taken from the view model. idling runs these suspend calls while the main
 * looper turns.
 */
package family.mesh

import android.net.Uri
import family.mesh.data.FamilyMeshDao
import family.mesh.model.DeliveryState
import family.mesh.model.MeshEnvelope
import family.mesh.model.RouteKind
import family.mesh.network.FamilyMeshApi
import java.io.File
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Rules the chat jobs rest on: dedupe, expiry, hop limit, route fallback, author-only edits, attachment checks. */
@RunWith(AppTestRunner::class)
class MeshRulesTest {
    /**
     * Decodes outbox JSON even if it holds keys that MeshEnvelope does not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Sends [text] while offline, so its envelope stays in the outbox, and returns that envelope. */
    private fun Device.queuedEnvelope(text: String): MeshEnvelope {
        setInternet(false)
        val message = say(text)
        // attempts == 1 means the offline send was tried once and left pending; the envelope id
        // equals the message id.
        waitFor { main.state.value.pendingOutbox.any { it.envelopeId == message.id && it.attempts == 1 } }
        return json.decodeFromString(MeshEnvelope.serializer(), main.state.value.pendingOutbox.first { it.envelopeId == message.id }.serializedEnvelope)
    }

    @Test
    fun repeatedEnvelopeIsShownOnceAndAnExpiredOneIsNotSent() {
        val (anna, boris) = relatives("anna", "boris")
        anna.chatWith(boris)
        val chat = anna.main.activeChat.value!!.conversation.id
        val envelope = anna.queuedEnvelope("Один раз")
        setInternet(true)
        assertEquals(1, idling { anna.repo.retryReadyOutbox() })
        boris.poll()
        // Posting the already delivered envelope to the server again makes Boris's next poll meet
        // it a second time.
        idling { anna.main.field<FamilyMeshApi>().postEnvelope(envelope) }.getOrThrow() // the same envelope again
        boris.poll()
        assertEquals(listOf("Один раз"), boris.messagesOf(chat).map { it.body })
        waitFor { boris.main.state.value.conversations.any { it.id == chat } }
        // An unread count of 1 shows the duplicate was dropped before counting, not only hidden in
        // the list.
        assertEquals(1, boris.main.state.value.conversations.single { it.id == chat }.unreadCount)

        val late = anna.queuedEnvelope("Опоздало")
        val dao = anna.main.field<FamilyMeshDao>()
        idling {
            val row = dao.outbox(late.id)!!
            // Rewriting the stored JSON with expiresAt = 1 makes the row expired, as the asserts
            // below show; the row's other fields are kept.
            dao.upsertOutbox(row.copy(serializedEnvelope = json.encodeToString(MeshEnvelope.serializer(), late.copy(expiresAt = 1))))
        }
        setInternet(true)
        val tried = anna.attempts(late.id).size
        // The retry still counts the row as handled and marks it and its message EXPIRED, but the
        // attempt count taken before it does not grow, so no route was tried.
        assertEquals(1, idling { anna.repo.retryReadyOutbox() })
        assertEquals(DeliveryState.EXPIRED, idling { dao.outbox(late.id) }!!.state)
        assertEquals(DeliveryState.EXPIRED, idling { dao.message(late.id) }!!.deliveryState)
        waitFor { anna.main.state.value.routeAttempts.isNotEmpty() }
        assertEquals(tried, anna.attempts(late.id).size)
        // An expired row is no longer ready, so a second retry handles nothing.
        assertEquals(0, idling { anna.repo.retryReadyOutbox() })
    }

    @Test
    fun hopLimitStopsTheFamilyMeshButTheServerStillCarriesTheEnvelope() {
        val (anna, boris, rita) = relatives("anna", "boris", "rita")
        anna.chatWith(boris)
        val api = anna.main.field<FamilyMeshApi>()
        val first = anna.queuedEnvelope("Первое")
        // Relaying with hopCount already at maxHops puts a spent envelope in Rita's inbox.
        idling { api.relayEnvelope(rita.deviceId, first.copy(hopCount = first.maxHops)) }.getOrThrow()
        rita.poll() // offline: only the family mesh is left, and it refuses
        assertEquals("Envelope hop limit reached", rita.attempt(first.id, RouteKind.FAMILY_MESH).detail)
        assertTrue(rita.attempts(first.id).none { it.accepted })

        val second = anna.queuedEnvelope("Второе")
        idling { api.relayEnvelope(rita.deviceId, second.copy(hopCount = second.maxHops)) }.getOrThrow()
        setInternet(true)
        // With the Internet back, Rita forwards over the server and never tries the family mesh
        // for this envelope.
        rita.poll()
        assertTrue(rita.attempt(second.id, RouteKind.SERVER).accepted)
        assertTrue(rita.attempts(second.id).none { it.route == RouteKind.FAMILY_MESH })
        boris.poll()
        assertEquals(listOf("Второе"), boris.messagesOf(anna.main.activeChat.value!!.conversation.id).map { it.body })
    }

    @Test
    fun onlyTheAuthorsEditChangesAMessage() {
        val (anna, boris) = relatives("anna", "boris")
        anna.chatWith(boris)
        val original = anna.say("Встреча в пять")
        boris.pollUntil { boris.messagesOf(anna.main.activeChat.value!!.conversation.id).isNotEmpty() }
        boris.chatWith(anna)
        waitFor { boris.main.chatMessages.value.isNotEmpty() }
        // Boris edits a message that Anna wrote; the check below is that her copy keeps its text.
        boris.main.editMessage(boris.main.chatMessages.value.single(), "Встреча отменена")
        waitFor { boris.main.state.value.pendingOutbox.size >= 1 }
        anna.poll()
        assertEquals("Встреча в пять", anna.messagesOf(anna.main.activeChat.value!!.conversation.id).single { it.id == original.id }.body)
    }

    @Test
    fun attachmentWithAWrongChecksumOrSizeIsRefused() {
        val (anna, boris) = relatives("anna", "boris")
        anna.chatWith(boris)
        anna.main.sendFile(Uri.fromFile(File(anna.context.cacheDir, "a.bin").apply { writeBytes(ByteArray(1000) { it.toByte() }) }))
        waitFor { anna.main.chatMessages.value.any { it.attachment != null } }
        val chat = anna.main.activeChat.value!!.conversation.id
        boris.pollUntil { boris.messagesOf(chat).isNotEmpty() }
        val received = boris.messagesOf(chat).single()
        val descriptor = received.attachment!!
        // Calls the repository directly and returns only the failure text, or null on success.
        fun refusal(message: family.mesh.data.DisplayMessage) = idling { boris.repo.downloadAttachment(message) }.exceptionOrNull()?.message
        // Each refusal alters one descriptor field of a copy; the real row stays unchanged and
        // downloads its 1000 bytes last.
        assertEquals("Контрольная сумма вложения не совпадает", refusal(received.copy(attachment = descriptor.copy(sha256Hex = "0".repeat(64)))))
        assertEquals("Размер вложения не совпадает", refusal(received.copy(attachment = descriptor.copy(sizeBytes = 999))))
        assertEquals(1000, idling { boris.repo.downloadAttachment(received) }.getOrThrow().size)
    }
}
