package family.mesh

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import family.mesh.data.SessionStore
import family.mesh.model.CallState
import family.mesh.ui.AuthViewModel
import family.mesh.ui.MainViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class J12CallTest {
    // Boris is this app itself: its call screen is open and idle, as after the full-screen intent.
    @get:Rule val rule = createAndroidComposeRule<IncomingCallActivity>()

    @Test
    fun videoCallRingsIsAnsweredTogglesAndEndsOnBothPhonesThenAnAudioCallIsRejected() {
        val anna = relatives("anna").single()
        val models = ViewModelProvider(rule.activity)
        models[AuthViewModel::class.java].apply { setRegister(true); displayName("Boris"); identifier("boris@example.org"); password(PASSWORD); submit() }
        val boris = models[MainViewModel::class.java]
        val session = { runBlocking { boris.field<SessionStore>().session.first() } }
        waitFor { session().tokens != null }
        boris.joinFamily(anna.main.state.value.inviteLink!!)
        waitFor { session().familyId != null }
        anna.main.syncFamily()
        waitFor { anna.main.state.value.devices.size == 1 }
        val app = ApplicationProvider.getApplicationContext<FamilyMeshApplication>()
        val both = { anna.poll(); runBlocking { app.incomingEnvelopeProcessor.pollNow() } }
        val a = anna.main.calls
        val b = rule.activity.calls

        anna.main.startCall(anna.main.state.value.devices.single(), video = true)
        waitFor { both(); b.call.value.state == CallState.RINGING_IN }
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Входящий видеозвонок", note.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(IncomingCallActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        rule.waitText("Входящий видеозвонок")
        rule.onNodeWithText("Ответить на звонок").performClick()
        waitFor { both(); a.call.value.state == CallState.CONNECTED && b.call.value.state == CallState.CONNECTED }
        assertEquals(a.call.value.callId, b.call.value.callId)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())

        val callId = a.call.value.callId
        anna.main.startCall(anna.main.state.value.devices.single(), video = false) // a second start during a call is dropped
        rule.onNodeWithText("Выключить динамик").performClick()
        rule.onNodeWithText("Выключить микрофон").performClick()
        rule.onNodeWithText("Остановить видео").performClick()
        waitFor { both(); !a.call.value.remoteMicrophoneEnabled && !a.call.value.remoteVideoEnabled }
        assertEquals(callId, a.call.value.callId)
        assertTrue(a.call.value.video)
        b.call.value.let { assertFalse(it.speakerEnabled || it.localMicrophoneEnabled || it.localVideoEnabled) }
        rule.waitText("Включить микрофон")

        a.hangUp()
        waitFor { both(); a.call.value.state == CallState.ENDED && b.call.value.state == CallState.ENDED }
        waitFor { rule.activity.isFinishing }

        anna.main.startCall(anna.main.state.value.devices.single(), video = false)
        waitFor { both(); b.call.value.state == CallState.RINGING_IN }
        assertFalse(b.call.value.video)
        b.reject()
        waitFor { both(); a.call.value.state == CallState.ENDED && b.call.value.state == CallState.ENDED }
    }
}
