/*
 * Checks two call rules without any screen: which conference participants get a tile, and that a
 * call whose offer cannot go out ends in FAILED with an error set.
 */
package family.mesh

import family.mesh.model.CallState
import family.mesh.voice.RemoteCallParticipant
import family.mesh.voice.selectVisibleConferenceParticipants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class CallRulesTest {
    @Test
    fun conferenceShowsOneTilePerRelativePreferringAConnectedDeviceAndNeverTheLocalUser() {
        val tiles = selectVisibleConferenceParticipants(
            listOf(
                RemoteCallParticipant("me-phone", "me", "Я"),
                RemoteCallParticipant("me-tablet", "me", "Я", connected = true),
                RemoteCallParticipant("anna-old", "anna", "Анна"),
                RemoteCallParticipant("anna-new", "anna", "Анна", connected = true),
                RemoteCallParticipant("boris", "boris", "Борис"),
            ),
            localDeviceId = "me-phone", localUserId = "me",
        )
        // Both "me" devices drop out because localUserId matches. Of Anna's two devices only the
        // connected one stays, so each relative gets one tile, in the order the relatives first
        // appear.
        assertEquals(listOf("anna-new", "boris"), tiles.map { it.deviceId })
        // Without a known user only the local device itself is dropped.
        val mine = listOf(RemoteCallParticipant("me-phone", "me", "Я"), RemoteCallParticipant("me-tablet", "me", "Я"))
        assertEquals(listOf("me-tablet"), selectVisibleConferenceParticipants(mine, "me-phone", null).map { it.deviceId })
    }

    @Test
    fun aCallWhoseOfferCannotBeSentFails() {
        val (anna, boris) = relatives("anna", "boris")
        // With the internet off before startCall, the offer cannot be sent. waitFor then idles the
        // main looper until the call reaches FAILED.
        setInternet(false)
        anna.main.startCall(anna.deviceOf(boris), video = false)
        waitFor { anna.main.calls.call.value.state == CallState.FAILED }
        assertNotNull(anna.main.calls.call.value.error)
    }
}
