/*
 * Runs a three-relative conference. Anna starts it with Boris, adds Vera, mutes everyone and
 * unmutes Boris, relays a chat message, and removes Vera; then Boris leaves and rejoins. pump
 * polls all three phones before each check so signals pass between them. The assertions read each
 * phone's call controller: participants, microphone flags, chat messages and errors.
 */
package family.mesh

import family.mesh.model.CallState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class J13ConferenceTest {
    @Test
    fun conferenceIsJoinedExtendedModeratedChattedInLeftAndRejoined() {
        val phones = relatives("anna", "boris", "vera")
        val (anna, boris, vera) = phones
        // a, b and v are Anna's, Boris's and Vera's call controllers.
        val (a, b, v) = phones.map { it.main.calls }
        phones.forEach { it.app.incomingEnvelopeProcessor.start() } // as the application does: signals over the call's data channel
        fun pump(done: () -> Boolean) = waitFor { phones.forEach { it.poll() }; done() }

        anna.main.startConference(listOf(boris.userId))
        pump { b.call.value.state == CallState.RINGING_IN }
        assertTrue(b.call.value.conference && a.call.value.isConferenceOwner)
        assertEquals("anna", b.call.value.peerName) // the inviter, by name
        b.accept()
        pump { b.call.value.state == CallState.CONNECTED }
        anna.main.addConferenceParticipants(listOf(vera.userId))
        pump { v.call.value.state == CallState.RINGING_IN }
        v.accept()
        // Each side lists only the other two, so a full three-way call shows two connected
        // participants everywhere.
        pump { listOf(a, b, v).all { c -> c.call.value.state == CallState.CONNECTED && c.call.value.participants.count { it.connected } == 2 } }

        a.setAllConferenceParticipantMicrophones(false)
        pump { !b.call.value.localMicrophoneEnabled && !v.call.value.localMicrophoneEnabled }
        // Unmuting one device by id leaves the other muted, as the next checks confirm.
        a.setConferenceParticipantMicrophone(boris.deviceId, true)
        pump { b.call.value.localMicrophoneEnabled }
        assertFalse(v.call.value.localMicrophoneEnabled)
        // Anna's participant list matches what each device set: Boris on, Vera off.
        assertEquals(listOf(true, false), listOf(boris, vera).map { p -> a.call.value.participants.single { it.deviceId == p.deviceId }.microphoneEnabled })

        b.sendConferenceChat("   ") // a blank chat message is not sent
        // Surrounding spaces are trimmed and the blank message is dropped, so one message with the
        // trimmed text reaches every side.
        b.sendConferenceChat(" Всех видно? ")
        pump { a.call.value.chatMessages.isNotEmpty() && v.call.value.chatMessages.isNotEmpty() }
        assertEquals(listOf("Всех видно?"), listOf(a, b, v).flatMap { c -> c.call.value.chatMessages.map { it.text } }.distinct())
        assertEquals(1, b.call.value.chatMessages.size)
        assertEquals(listOf("boris", "vera"), a.call.value.participants.map { it.name }.sorted()) // each tile names its relative
        // Both receivers name Boris as sender, and on Anna's side the message is not marked as
        // hers.
        assertEquals(setOf("boris"), listOf(a, v).map { it.call.value.chatMessages.single().senderName }.toSet())
        assertFalse(a.call.value.chatMessages.single().mine)

        // Vera's call ends with the removal error, and she drops out of Anna's list.
        a.removeConferenceParticipantAsOwner(vera.deviceId)
        pump { v.call.value.state == CallState.ENDED }
        assertEquals("Организатор отключил вас от конференции", v.call.value.error)
        assertEquals(listOf(boris.deviceId), a.call.value.participants.map { it.deviceId })

        // After Boris leaves he stays in Anna's list, disconnected, and his controller offers a
        // rejoin whose expiry lies in the future.
        b.hangUp()
        pump { a.call.value.participants.none { it.connected } }
        assertEquals(CallState.ENDED, b.call.value.state)
        val rejoin = b.rejoinableConference.value!!
        assertTrue(rejoin.expiresAt > System.currentTimeMillis())
        // Rejoining reuses the same callId, as the final check confirms.
        b.rejoinConference()
        pump { b.call.value.state == CallState.CONNECTED && a.call.value.participants.single().connected }
        assertEquals(a.call.value.callId, b.call.value.callId)
    }
}
