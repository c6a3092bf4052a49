/*
 * Runs a one-to-one call between two relatives' phones. A video call rings with a notification and
 * IncomingCallActivity, is accepted, toggles media flags and is hung up. Then an audio call is
 * rejected. pump polls both phones before each check so signals flow both ways, and on timeout it
 * reports each side's state and error.
 */
package family.mesh

import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import family.mesh.model.CallState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class J12CallTest {
    @Test
    fun videoCallRingsIsAnsweredTogglesAndEndsOnBothPhonesThenAnAudioCallIsRejected() {
        val phones = relatives("anna", "boris")
        val (anna, boris) = phones
        // a and b are Anna's and Boris's call controllers, whose call state every step reads.
        val (a, b) = phones.map { it.main.calls }
        phones.forEach { it.app.incomingEnvelopeProcessor.start() } // as the application does: signals over the call's data channel
        // Wraps waitFor's timeout in an AssertionError listing both phones' call states and
        // errors, keeping the original failure as its cause.
        fun pump(done: () -> Boolean) = runCatching { waitFor { phones.forEach { it.poll() }; done() } }
            .getOrElse { throw AssertionError(phones.map { it.main.calls.call.value.run { "$state $error" } }.toString(), it) }
        val app = ApplicationProvider.getApplicationContext<FamilyMeshApplication>()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        anna.main.startCall(anna.deviceOf(boris), video = true)
        pump { b.call.value.state == CallState.RINGING_IN }
        assertEquals(CallState.RINGING_OUT, a.call.value.state)
        // single() also checks that exactly one notification is posted.
        val note = notifications.allNotifications.single().extras
        assertEquals("Входящий видеозвонок", note.getString(Notification.EXTRA_TITLE))
        assertEquals("anna", b.call.value.peerName) // the caller's name, not her phone's model
        assertEquals("anna", note.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(IncomingCallActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // the answer button is live once the offer is applied (the screen shows it at RINGING_IN)
        waitFor { b.javaClass.getDeclaredField("remoteDescriptionReady").apply { isAccessible = true }.getBoolean(b) }
        b.accept()
        pump { a.call.value.state == CallState.CONNECTED && b.call.value.state == CallState.CONNECTED }
        assertEquals(a.call.value.callId, b.call.value.callId)
        // Connecting clears the incoming-call notification.
        assertTrue(notifications.allNotifications.isEmpty())

        val callId = a.call.value.callId
        // The unchanged callId checked below shows the running call is kept, not replaced.
        anna.main.startCall(anna.deviceOf(boris), video = false) // a second start during a call is dropped
        b.setSpeakerEnabled(false)
        b.setLocalMicrophoneEnabled(false)
        pump { !a.call.value.remoteMicrophoneEnabled } // one toggle at a time: each is its own signal
        b.setLocalVideoEnabled(false)
        pump { !a.call.value.remoteMicrophoneEnabled && !a.call.value.remoteVideoEnabled }
        assertEquals(callId, a.call.value.callId)
        // The call stays a video call although Boris turned his camera off; only the remote flag
        // changes.
        assertTrue(a.call.value.video)
        b.call.value.let { assertFalse(it.speakerEnabled || it.localMicrophoneEnabled || it.localVideoEnabled) }
        b.setLocalMicrophoneEnabled(true)
        pump { a.call.value.remoteMicrophoneEnabled }

        // Hanging up on one side must end the call on both.
        a.hangUp()
        pump { a.call.value.state == CallState.ENDED && b.call.value.state == CallState.ENDED }

        anna.main.startCall(anna.deviceOf(boris), video = false)
        pump { b.call.value.state == CallState.RINGING_IN }
        // The title differs from the video call's, so the notification follows the call type.
        assertEquals("Входящий звонок", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        b.reject()
        pump { a.call.value.state == CallState.ENDED && b.call.value.state == CallState.ENDED }
    }
}
