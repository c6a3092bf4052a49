/*
 * Sends while the base URL points at a port with no listener, and checks that the message stays
 * QUEUED in the outbox. Each route gets one refused attempt, and the unique outbox work is
 * scheduled. A manual retry while the server is still unreachable raises the attempt count. After
 * the working URL is restored, a retry hands the message to the server route and the peer receives
 * it. Once the message is delivered, the outbox has nothing left to retry.
 */
package family.mesh

import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import family.mesh.model.DeliveryState
import family.mesh.model.RouteKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class J18OfflineTest {
    @Test
    fun messageWaitsInTheOutboxUntilTheServerIsBack() {
        val (anna, boris) = relatives("anna", "boris")
        anna.chatWith(boris)
        // setProperty returns the previous value, which is kept here to restore the working server
        // later.
        val server = System.setProperty("familymesh.api.base.url", "http://127.0.0.1:9") // nothing listens there
        val message = anna.say("Позвони, когда будет связь")
        waitFor { anna.main.state.value.pendingOutbox.singleOrNull()?.attempts == 1 }
        // The five rows match the five routes asserted below.
        waitFor { anna.attempts(message.id).size == 5 } // the state shows each table as it changes
        val queued = anna.main.state.value.pendingOutbox.single()
        assertEquals(DeliveryState.QUEUED, queued.state)
        assertEquals(DeliveryState.QUEUED, anna.main.chatMessages.value.single().deliveryState)
        assertEquals(setOf(RouteKind.NEARBY_DIRECT, RouteKind.WEBRTC_DIRECT, RouteKind.SERVER, RouteKind.INTERNET_RELAY, RouteKind.FAMILY_MESH),
            anna.attempts(message.id).map { it.route }.toSet())
        assertTrue(anna.attempts(message.id).none { it.accepted })
        val work = WorkManager.getInstance(ApplicationProvider.getApplicationContext()).getWorkInfosForUniqueWork("familymesh-outbox").get()
        assertFalse(work.isEmpty())

        // The count returned is 1 while the message waits, and 0 at the end once it is delivered.
        assertEquals(1, idling { anna.repo.retryReadyOutbox() }) // still unreachable: stays queued
        waitFor { anna.main.state.value.pendingOutbox.single().attempts == 2 }
        System.setProperty("familymesh.api.base.url", server)
        assertEquals(1, idling { anna.repo.retryReadyOutbox() })
        waitFor { anna.main.state.value.pendingOutbox.single().state == DeliveryState.SENT_TO_ROUTE }
        waitFor { anna.attempts(message.id).any { it.route == RouteKind.SERVER && it.accepted } }

        boris.poll()
        assertEquals(listOf("Позвони, когда будет связь"), boris.messagesOf(anna.main.activeChat.value!!.conversation.id).map { it.body })
        // Anna polls until Boris's receipt turns the message's state to DELIVERED.
        anna.pollUntil { anna.main.chatMessages.value.single().deliveryState == DeliveryState.DELIVERED }
        assertEquals(0, idling { anna.repo.retryReadyOutbox() })
    }
}
