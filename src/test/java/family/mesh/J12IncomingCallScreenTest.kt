/*
 * Drives the incoming-call screen. Boris calls Anna; the test takes the last IncomingCallActivity
 * intent Anna's app started, builds that activity, then answers and hangs up through its buttons.
 * MainActivity may show the same call, so the test counts answer buttons before and after and
 * clicks the last one.
 */
package family.mesh

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import family.mesh.model.CallState
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** J12 on this app's own screen: the call rings in IncomingCallActivity, is answered and ended there. */
@RunWith(AppTestRunner::class)
class J12IncomingCallScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun incomingCallScreenShowsTheRingingCallAndAnswersIt() {
        val boris = relatives("boris").single()
        val anna = AppPhone().join(boris)
        boris.app.incomingEnvelopeProcessor.start()
        boris.main.startCall(boris.main.state.value.devices.single(), video = false)
        waitFor { boris.poll(); anna.poll(); anna.main.calls.call.value.state == CallState.RINGING_IN }
        // Drains every recorded activity start and keeps the last one for IncomingCallActivity;
        // last throws if there is none.
        val ring = generateSequence { shadowOf(anna.app).nextStartedActivity }.last { it.component?.className == IncomingCallActivity::class.java.name }
        val answer = { rule.onAllNodesWithText("Ответить на звонок") }
        // This baseline lets the wait below detect exactly the one extra button the new screen
        // adds.
        val shown = answer().fetchSemanticsNodes().size // MainActivity, left open behind, shows the call too
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, ring).setup().get()
        rule.waitUntil(20_000) { answer().fetchSemanticsNodes().size == shown + 1 }
        assertTrue(rule.hasText("Входящий звонок"))
        assertTrue(rule.hasText("boris"))
        // Waits on the controller's private remoteDescriptionReady flag before clicking, as the
        // call test does.
        waitFor { anna.main.calls.javaClass.getDeclaredField("remoteDescriptionReady").apply { isAccessible = true }.getBoolean(anna.main.calls) }
        answer().onLast().performClick()
        waitFor { boris.poll(); anna.poll(); boris.main.calls.call.value.state == CallState.CONNECTED }
        rule.waitText("Завершить")
        // onLast clicks the last matching node, as the answer click did.
        rule.onAllNodesWithText("Завершить").onLast().performClick()
        waitFor { boris.poll(); anna.poll(); boris.main.calls.call.value.state == CallState.ENDED }
        rule.waitUntil(20_000) { screen.isFinishing } // the screen closes once the call it showed has ended
    }
}
