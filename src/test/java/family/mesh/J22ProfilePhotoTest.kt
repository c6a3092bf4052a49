/*
 * Exercises the profile photo path end to end. A picked image is read through a FileProvider URI,
 * scaled, uploaded, and its URL reaches another family member after a sync. A URI to a deleted
 * file must end in an error notice and leave the avatar unset. Native graphics mode gives real
 * decoding, so the size of the downloaded image can be checked. Finally the app's own family tab
 * must render Anna's photo.
 */
package family.mesh

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding and JPEG encoding on the host
class J22ProfilePhotoTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun pickedPhotoIsScaledUploadedAndShownToTheFamily() {
        val boris = relatives("boris").single()
        val anna = AppPhone().join(boris) // this app, signed up as Anna
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Creates the file under the cache attachments folder, lets write shape it, then returns a
        // content URI from the package's file provider.
        fun picked(name: String, write: (File) -> Unit) = File(app.cacheDir, "attachments").apply { mkdirs() }.resolve(name)
            .also(write).let { FileProvider.getUriForFile(app, "${app.packageName}.files", it) }

        // The file is deleted before the URI is made, so reading it fails.
        anna.main.uploadAvatar(picked("gone.jpg") { it.delete() }) // the picked photo no longer exists
        waitFor { anna.main.state.value.notice != null }
        assertTrue(anna.main.state.value.notice!!.startsWith("Ошибка: "))
        assertNull(anna.main.state.value.members.first { it.userId == anna.session().userId }.avatarUrl)

        // A solid 2000 by 1000 bitmap: aspect 2:1, with the long edge above 1440.
        val photo = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
        anna.main.uploadAvatar(picked("photo.jpg") { f -> f.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 95, it) } })
        waitFor { anna.main.state.value.members.any { it.userId == anna.session().userId && it.avatarUrl != null } }

        // Boris has not synced yet, so he has no URL for Anna; syncFamily is what brings it.
        assertNull(boris.main.state.value.members.first { it.userId == anna.session().userId }.avatarUrl)
        boris.main.syncFamily()
        waitFor { boris.main.state.value.members.first { it.userId == anna.session().userId }.avatarUrl != null }
        val url = boris.main.state.value.members.first { it.userId == anna.session().userId }.avatarUrl!!
        // The uploaded file is fetched straight from its URL and decoded.
        val avatar = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
        // Both sides scale by 0.72: 2000 × 0.72 = 1440 and 1000 × 0.72 = 720.
        assertEquals(1440 to 720, avatar.width to avatar.height) // long edge scaled to 1440, aspect kept

        rule.onNodeWithText("Семья").performClick() // the app's own member list shows the photo
        rule.scrollTo("Anna")
        rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription("Фотография Anna").fetchSemanticsNodes().isNotEmpty() }
    }
}
