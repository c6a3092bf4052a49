/*
 * Checks that a WebRTC data channel, once the direct route asks for it, carries messages and file
 * attachments in both directions. The first send goes through the server while the channel opens.
 * Both phones poll until each hub reports an open channel to the other. Then each direction sends
 * a text and a file. The direct route must accept the text with no server attempt, and the file
 * must arrive under a direct: attachment id with its bytes unchanged.
 */
package family.mesh

import android.net.Uri
import family.mesh.model.RouteKind
import family.mesh.voice.RtcDirectChannelHub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class J24DirectChannelTest {
    @Test
    fun requestedDataChannelCarriesEnvelopesAndAttachmentsBothWays() {
        val phones = relatives("anna", "boris")
        val (anna, boris) = phones
        phones.forEach { it.app.incomingEnvelopeProcessor.start() } // as the application does: collects channel envelopes
        // Looks up the RtcDirectChannelHub held by the calls component through the field helper.
        val hub = { p: Device -> p.main.calls.field<RtcDirectChannelHub>() }
        anna.chatWith(boris)
        boris.chatWith(anna)

        // No channel yet: the message goes through the server, and the direct route asks for a channel.
        val first = anna.say("Открой канал")
        assertEquals("Direct WebRTC channel is being established", anna.attempt(first.id, RouteKind.WEBRTC_DIRECT).detail)
        // Both phones poll on every round of the wait, until each side's hub has an open channel
        // to the other.
        waitFor { phones.forEach { it.poll() }; hub(anna).hasOpenChannel(boris.deviceId) && hub(boris).hasOpenChannel(anna.deviceId) }

        listOf(anna to boris, boris to anna).forEachIndexed { i, (from, to) ->
            val sent = from.say("Напрямую $i")
            waitFor { to.main.chatMessages.value.any { it.body == "Напрямую $i" } }
            assertTrue(from.attempt(sent.id, RouteKind.WEBRTC_DIRECT).accepted)
            assertFalse(from.attempts(sent.id).any { it.route == RouteKind.SERVER })

            // 150000 bytes is 2 × 65536 + 18928, so the file spans three chunks.
            val bytes = ByteArray(150_000) { (it * 7 + i).toByte() } // more than two 64 KiB chunks
            from.main.sendFile(Uri.fromFile(File(from.context.cacheDir, "photo$i.bin").apply { writeBytes(bytes) }))
            waitFor { to.main.chatMessages.value.any { it.body == "photo$i.bin" } }
            val received = to.main.chatMessages.value.single { it.body == "photo$i.bin" }
            assertTrue(received.attachment!!.attachmentId.startsWith("direct:"))
            assertArrayEquals(bytes, runBlocking { to.repo.downloadAttachment(received) }.getOrThrow())
        }
    }
}
