package family.mesh

import android.content.Intent
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import online.talvero.readyapp.DemoExpiredActivity
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class PlayGateScratchTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun gate() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        val badge = controller.get().window.decorView.findViewWithTag<TextView>("online.talvero.readyapp.demo.badge")
        println("badge: " + badge?.text)
        assertNotNull(badge)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(179))
        println("badge2: " + badge.text)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        val started = shadowOf(app).nextStartedActivity
        println("started: $started ${started?.extras?.keySet()?.map { it to started.extras!!.get(it) }}")
        assertEquals(DemoExpiredActivity::class.java.name, started.component!!.className)
        val prefs = app.getSharedPreferences("mn_demo_${BuildConfig.MOBILENODE_PRODUCT_ID.hashCode()}", 0)
        println("prefs: ${prefs.all}")
        ActivityScenario.launch<DemoExpiredActivity>(Intent(app, DemoExpiredActivity::class.java).putExtra("online.talvero.readyapp.STATE", "DEMO_EXPIRED"))
        rule.waitUntil(5_000) { rule.onAllNodesWithText("The demo has ended").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Licence key").performTextInput("ABCD-1234")
        rule.onNodeWithText("Activate").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Activation failed", substring = true).fetchSemanticsNodes().isNotEmpty() }
        println(rule.onRoot().printToString())
    }
}
