/*
 * Sends files from Anna and opens one on Boris's phone. An empty file is refused first with an
 * error notice. A 50 000-byte file then travels as an attachment whose name becomes the message
 * body. Opening it on Boris's side must start an ACTION_VIEW activity and leave a copy under the
 * cache's attachments folder, named by message id and file name, equal byte for byte to the sent
 * data.
 */
package family.mesh

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class J7AttachmentTest {
    @Test
    fun sentFileOpensOnTheOtherPhoneDecryptedAndChecked() {
        val (anna, boris) = relatives("anna", "boris")
        anna.chatWith(boris)
        anna.main.sendFile(Uri.fromFile(File(anna.context.cacheDir, "empty.txt").apply { writeBytes(ByteArray(0)) }))
        waitFor { anna.main.state.value.notice != null }
        assertEquals("Ошибка: Файл должен быть не больше 20 МиБ", anna.main.state.value.notice)

        // The bytes cycle from 0 to 250, so byte 251 is 0 again, and a copy with misplaced bytes
        // would not match.
        val plan = ByteArray(50_000) { (it % 251).toByte() }
        anna.main.sendFile(Uri.fromFile(File(anna.context.cacheDir, "plan.pdf").apply { writeBytes(plan) }))
        waitFor { anna.main.chatMessages.value.any { it.attachment != null } }

        boris.pollUntil { boris.main.state.value.conversations.isNotEmpty() }
        boris.chatWith(anna)
        waitFor { boris.main.chatMessages.value.isNotEmpty() }
        val received = boris.main.chatMessages.value.single()
        assertEquals("plan.pdf", received.body)
        assertEquals(plan.size, received.attachment!!.sizeBytes)
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        // Clears earlier starts so the wait below can only be met by the attachment's own intent.
        app.clearNextStartedActivities()
        boris.main.openAttachment(received)
        waitFor { app.peekNextStartedActivity() != null }
        val view = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertArrayEquals(plan, File(boris.context.cacheDir, "attachments/${received.id}-plan.pdf").readBytes())
    }
}
