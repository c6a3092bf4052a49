/*
 * Checks the update flow. A manifest that the test server serves advertises version 1.69, with the
 * SHA-256 hash and size of a fixed byte array. The first download delivers altered bytes, so the
 * app must report the failed check and start no activity. The second download delivers the exact
 * bytes, and the app must open an installer intent for an APK through its file provider. The
 * DownloadManager shadow stands in for the system download, and completeDownload drives it.
 */
package family.mesh

import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

@RunWith(AppTestRunner::class)
class J21UpdateTest {
    /**
     * A fixed 4096-byte payload; its hash is computed below so that the manifest and the good
     * download agree.
     */
    private val apk = ByteArray(4096) { (it * 7).toByte() }
    /**
     * Property initializers run before the rule starts the activity, so the manifest already
     * exists on the first launch.
     */
    private val manifest = TestServer.updateManifest.apply {
        writeText("""{"versionCode":69,"versionName":"1.69","apkUrl":"https://updates.example/familymesh-1.69.apk",""" +
            """"sha256":"${MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }}","byteCount":${apk.size}}""")
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Deleting the manifest keeps later tests from seeing an update.
     */
    @After fun removeManifest() { manifest.delete() }

    /**
     * Plays the system download manager: the file of the [nth] request (from 0) arrives where it asked and the download
     * succeeds. The click enqueues it on its own time, so an earlier request must not be taken for it.
     */
    private fun completeDownload(bytes: ByteArray, nth: Int) {
        val downloads = Shadow.extract<ShadowDownloadManager>(rule.activity.getSystemService(DownloadManager::class.java))
        lateinit var request: DownloadManager.Request
        // Request ids 0 to 50 are scanned, and the wait ends only once at least nth plus one
        // requests exist.
        waitFor { (0L..50L).mapNotNull(downloads::getRequest).getOrNull(nth)?.also { request = it } != null }
        File(rule.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "FamilyMesh-1.69.apk").writeBytes(bytes)
        // Marking the shadow request successful lets the app see the download as finished.
        Shadow.extract<ShadowDownloadManager.ShadowRequest>(request).setStatus(DownloadManager.STATUS_SUCCESSFUL)
    }

    @Test
    fun newerBuildIsDownloadedCheckedAndHandedToTheInstaller() {
        // Lets the app request package installs, so the installer step can be reached.
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        rule.waitText("Доступно обновление 1.69")
        // Clears activities started during launch, so the later nextStartedActivity reads only see
        // what follows the downloads.
        shadowOf(rule.activity.application).clearNextStartedActivities()
        rule.onNodeWithText("Скачать и установить").performClick()
        // apk[0] is 0 × 7 = 0; setting it to 1 changes the hash, so the check must fail.
        completeDownload(apk.copyOf().also { it[0] = 1 }, 0)
        rule.waitText("Проверка загруженного APK не пройдена")
        assertNull(shadowOf(rule.activity.application).nextStartedActivity)

        rule.onNodeWithText("Скачать и установить").performClick()
        completeDownload(apk, 1)
        lateinit var installer: Intent
        waitFor { shadowOf(rule.activity.application).nextStartedActivity?.also { installer = it } != null }
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The APK is handed over through the file provider's authority rather than as a file URI.
        assertEquals("family.mesh.files", installer.data!!.authority)
    }
}
