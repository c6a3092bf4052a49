/*
 * Shows that once a trusted relay device is chosen, envelopes also go out on the internet relay
 * route, in addition to the server. Before setRelay, the relay attempt is refused with the policy
 * detail; after it, the attempt is accepted. Rita forwards the envelope without showing the chat
 * herself. Boris receives the same envelope twice but keeps one copy.
 */
package family.mesh

import family.mesh.model.RouteKind
import family.mesh.network.FamilyMeshApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class J19RelayTest {
    @Test
    fun envelopesAlsoTravelThroughTheTrustedRelayDevice() {
        val (anna, boris, rita) = relatives("anna", "boris", "rita")
        anna.chatWith(boris)
        val before = anna.say("Без ретранслятора")
        assertEquals("Internet relay is disabled by user policy", anna.attempt(before.id, RouteKind.INTERNET_RELAY).detail)

        anna.main.setRelay(rita.deviceId)
        // The session changes asynchronously, and both fields must be set before the next send
        // uses the relay.
        waitFor { anna.session().internetRelayEnabled && anna.session().trustedRelayDeviceId == rita.deviceId }
        val via = anna.say("Через Риту")
        assertTrue(anna.attempt(via.id, RouteKind.INTERNET_RELAY).accepted)

        val chat = anna.main.activeChat.value!!.conversation.id
        boris.poll() // the server's copy
        assertEquals(listOf("Без ретранслятора", "Через Риту"), boris.messagesOf(chat).map { it.body })
        rita.poll() // forwards Anna's envelope to Boris
        assertTrue(rita.messagesOf(chat).isEmpty())
        // Reads the server queue through the API directly, so the relay's copy can be seen before
        // Boris's poll processes it.
        val waiting = idling { boris.main.field<FamilyMeshApi>().fetchEnvelopes(boris.deviceId, null) }.getOrThrow().envelopes
        assertEquals(1, waiting.count { it.id == via.id }) // the relay's copy reached Boris's device
        boris.poll() // and is dropped as already seen
        assertEquals(2, boris.messagesOf(chat).size)
        waitFor { boris.main.state.value.conversations.any { it.id == chat } }
        // Two unread, not three: the duplicate did not count.
        assertEquals(2, boris.main.state.value.conversations.single { it.id == chat }.unreadCount)
    }
}
