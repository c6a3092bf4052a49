package family.mesh

import family.mesh.model.RouteKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class J14NearbyTest {
    private fun Device.peers() = main.state.value.nearbyPeers.map { it.deviceId }
    private fun Device.pendingFrom(other: Device) = main.state.value.pendingNearbyTrusts.firstOrNull { it.deviceId == other.deviceId }

    @Test
    fun nearbyPhonesConfirmByCodeAndCarryMessagesPhoneToPhoneAndOverTheMesh() {
        val (ben, cara) = relatives("ben", "cara")
        val dan = Device("dan").apply { signUp("dan@example.org", "dan") }
        listOf(ben, cara, dan).forEach { it.app.incomingEnvelopeProcessor.start() } // as the application does
        ben.main.enableNearby(); cara.main.enableNearby()
        waitFor { ben.peers() == listOf(cara.deviceId) && cara.peers() == listOf(ben.deviceId) } // known family phones: no code asked

        // A new phone: both sides see the same code; Ben and Dan approve, Cara decides later.
        dan.main.enableNearby()
        waitFor { ben.pendingFrom(dan) != null && cara.pendingFrom(dan) != null && dan.pendingFrom(ben) != null && dan.pendingFrom(cara) != null }
        assertTrue(dan.main.nearbyRunning.value)
        assertEquals(ben.pendingFrom(dan)!!.authenticationDigits, dan.pendingFrom(ben)!!.authenticationDigits)
        ben.main.approveNearby(ben.pendingFrom(dan)!!.endpointId)
        dan.main.approveNearby(dan.pendingFrom(ben)!!.endpointId)
        waitFor { ben.pendingFrom(dan) == null && dan.pendingFrom(ben) == null }
        assertTrue(ben.peers().contains(dan.deviceId))

        // The server is unreachable: Ben's message reaches Cara's phone directly.
        setInternet(false)
        ben.chatWith(cara)
        val direct = ben.say("Рядом, без сервера")
        waitFor { cara.messagesOf(ben.main.activeChat.value!!.conversation.id).any { it.body == direct.body } }
        assertTrue(ben.attempt(direct.id, RouteKind.NEARBY_DIRECT).accepted)

        // Dan joins the family; Cara is not connected to him (his code still waits), so her message goes over the mesh
        // through Ben alone.
        setInternet(true)
        dan.main.joinFamily(ben.main.state.value.inviteLink!!)
        waitFor { dan.session().familyId != null }
        listOf(ben, cara, dan).forEach { p -> p.main.syncFamily(); waitFor { p.main.state.value.devices.size == 2 } }
        setInternet(false)
        // Ben's phone restarts its search: family phones reconnect without a code; Cara shows Dan, his code still waiting.
        ben.main.disableNearby(); ben.main.enableNearby()
        waitFor { cara.peers().toSet() == setOf(ben.deviceId, dan.deviceId) && dan.peers().contains(ben.deviceId) }
        cara.chatWith(dan)
        val relayed = cara.say("Через Бена")
        val chat = cara.main.activeChat.value!!.conversation.id
        waitFor { dan.messagesOf(chat).any { it.body == relayed.body } }
        assertEquals("Recipient is not connected over Nearby", cara.attempt(relayed.id, RouteKind.NEARBY_DIRECT).detail)
        assertEquals("Replicated ciphertext to 1 family peer(s)", cara.attempt(relayed.id, RouteKind.FAMILY_MESH).detail)
        assertTrue(ben.messagesOf(chat).isEmpty()) // the relay carries it without reading it

        cara.main.declineNearby(cara.pendingFrom(dan)!!.endpointId)
        waitFor { dan.pendingFrom(cara) == null }
        assertEquals(listOf(ben.deviceId), dan.peers())
        assertFalse(cara.peers().contains(dan.deviceId))

        ben.main.disableNearby()
        waitFor { ben.peers().isEmpty() && dan.peers().isEmpty() && !ben.main.nearbyRunning.value }
    }
}
