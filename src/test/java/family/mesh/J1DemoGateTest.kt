package family.mesh

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import online.talvero.readyapp.DemoClock
import online.talvero.readyapp.DemoExpiredActivity
import online.talvero.readyapp.ReadyAppConfig
import online.talvero.readyapp.ReadyAppGate
import online.talvero.readyapp.ReadyAppState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class J1DemoGateTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<FamilyMeshApplication>()
    private fun badge(activity: Activity) =
        activity.window.decorView.findViewWithTag<TextView>("online.talvero.readyapp.demo.badge")?.text?.toString()
    private fun foreground(minutes: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))
    /** What the next start of the app reads: a new gate over the stored record. */
    private fun storedGate() = ReadyAppGate(app, ReadyAppConfig(BuildConfig.MOBILENODE_PRODUCT_ID, BuildConfig.MOBILENODE_PURCHASE_URL))

    @Test
    fun foregroundTimeIsCountedWarnedAndEndsOnAScreenThatRefusesTheKey() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("MobileNode Demo · 3h 0m left", badge(first.get()))
        foreground(60)
        assertEquals("MobileNode Demo · 2h 0m left", badge(first.get()))
        first.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(45)) // in the background: not counted
        assertEquals(60L, storedGate().snapshot().usedMillis / 60_000)

        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Setup itself takes a few milliseconds of the clock, so the minute may just have turned.
        assertTrue(badge(second.get()) in setOf("MobileNode Demo · 2h 0m left", "MobileNode Demo · 1h 59m left"))
        foreground(91) // the 30-second checkpoint loop notices the warning within its next round
        assertTrue(badge(second.get()) in setOf("MobileNode Demo · 0h 29m left", "MobileNode Demo · 0h 28m left"))
        assertEquals("MobileNode Demo: no more than 30 min remaining.", ShadowToast.getTextOfLatestToast())
        foreground(30)
        val expiry = generateSequence { shadowOf(app).nextStartedActivity }.toList()
            .single { it.component?.className == DemoExpiredActivity::class.java.name } // opened once
        assertEquals("DEMO_EXPIRED", expiry.getStringExtra("online.talvero.readyapp.STATE"))
        assertTrue(listOf(15, 5, 1).all { ShadowToast.showedToast("MobileNode Demo: no more than $it min remaining.") })
        assertEquals(4, ShadowToast.shownToastCount()) // each warning once

        second.pause().stop() // the expiry screen covers the app
        val screen = ActivityScenario.launch<DemoExpiredActivity>(Intent(expiry).setFlags(0))
        rule.waitText("The demo has ended")
        rule.onNodeWithText("Activate").assertIsNotEnabled() // no key entered yet
        rule.onNodeWithText("Licence key").performTextInput("FMSH-0000-0000-0000")
        rule.onNodeWithText("Activate").performClick()
        rule.waitText("Activation failed", 30_000)
        assertEquals(ReadyAppState.DEMO_EXPIRED, storedGate().snapshot().state)
        // Back closes the app's screens; each later start of them, a deep link too, brings the expiry screen up again.
        screen.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertTrue(it.isFinishing) }
        screen.close()
        second.destroy()
        fun expiryStarts() = generateSequence { shadowOf(app).nextStartedActivity }.count { it.component?.className == DemoExpiredActivity::class.java.name }
        val third = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(badge(third.get()))
        assertEquals(1, expiryStarts())
        val again = ActivityScenario.launch<DemoExpiredActivity>(Intent(expiry).setFlags(0))
        third.pause().stop()
        foreground(1)
        assertEquals(0, expiryStarts()) // not relaunched while it is up
        again.moveToState(Lifecycle.State.CREATED) // Home: the expiry screen goes to the background
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://invites.example/invite/abc"))).setup()
        assertEquals(1, expiryStarts())

        // A changed record is not taken as a fresh demo.
        app.getSharedPreferences("mn_demo_${BuildConfig.MOBILENODE_PRODUCT_ID.hashCode()}", Context.MODE_PRIVATE).edit()
            .putString("state", "DEMO").putLong("used", 0).commit()
        assertEquals(ReadyAppState.DEMO_EXPIRED, storedGate().snapshot().state)
    }
}

/** Demo time accounting: the time left never goes below zero and each warning step starts at its own minute. */
class DemoClockRulesTest {
    @Test
    fun remainingAndWarningSteps() {
        assertEquals(60_000L, DemoClock.remaining(100_000, 40_000, 200_000))
        assertEquals(0L, DemoClock.remaining(150_000, 90_000, 200_000))
        assertNull(DemoClock.warningMinutes(30 * 60_000L + 1))
        assertEquals(30, DemoClock.warningMinutes(30 * 60_000L))
        assertEquals(15, DemoClock.warningMinutes(15 * 60_000L))
        assertEquals(15, DemoClock.warningMinutes(7 * 60_000L))
        assertEquals(5, DemoClock.warningMinutes(5 * 60_000L))
        assertEquals(1, DemoClock.warningMinutes(0))
    }
}
