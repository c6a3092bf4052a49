/*
 * Checks SOS and emergency location. An SOS from Anna starts one emergency one-shot of
 * LocationSharingService per relative's device, and each relative gets both her location and an
 * SOS message. Later, family emergency requests start a one-shot only for the owner Anna allowed,
 * and for nobody once she withdraws that access.
 */
package family.mesh

import family.mesh.location.LocationSharingService
import family.mesh.model.MessageKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class J11SosTest {
    private fun AppPhone.emergencyStarts() =
        startedServices().filter { it.action == LocationSharingService.ACTION_EMERGENCY_ONE_SHOT }

    /**
     * Sums location requests over all of Anna's conversations, so requests from different
     * relatives add up: 2 after the first round, 3 after the next.
     */
    private fun AppPhone.requests() =
        main.state.value.conversations.sumOf { c -> messagesOf(c.id).count { it.kind == MessageKind.LOCATION_REQUEST } }

    @Test
    fun sosReachesEveryRelativeWithALocationAndOnlyTheAllowedOwnerGetsOneOnRequest() {
        val family = relatives("boris", "rita")
        val (boris, rita) = family
        val anna = AppPhone().join(boris, rita)
        anna.fix(55.75, 37.61)
        anna.main.sendSos()
        val shots = mutableListOf<android.content.Intent>()
        // Starts are collected across polls until both relatives' devices have one.
        waitFor { shots += anna.emergencyStarts(); shots.size == 2 }
        assertEquals(setOf(boris.deviceId, rita.deviceId), shots.map { it.getStringExtra(LocationSharingService.EXTRA_DEVICE_ID) }.toSet())
        shots.forEach { anna.run(LocationSharingService::class.java, it) }
        family.forEach { phone ->
            waitFor {
                phone.poll()
                phone.main.state.value.sharedLocations[anna.session().userId]?.location?.latitude == 55.75 &&
                    phone.main.state.value.conversations.any { c -> phone.messagesOf(c.id).any { it.kind == MessageKind.SOS } }
            }
        }

        // Boris becomes the allowed owner, as the wait confirms. Rita's request then only waits
        // for consent, while Boris's starts a one-shot at once.
        anna.main.setOwnerEmergencyAccess(true)
        waitFor { anna.session().emergencyLocationOwner == boris.userId }
        rita.main.requestFamilyEmergencyLocation() // not the owner: waits for consent
        boris.main.requestFamilyEmergencyLocation()
        waitFor { anna.poll(); anna.requests() == 2 }
        assertEquals(listOf(boris.deviceId), anna.emergencyStarts().map { it.getStringExtra(LocationSharingService.EXTRA_DEVICE_ID) })

        // With access withdrawn, Boris's next request also just waits as a message, so no one-shot
        // starts.
        anna.main.setOwnerEmergencyAccess(false)
        waitFor { anna.session().emergencyLocationOwner == null }
        boris.main.requestFamilyEmergencyLocation()
        waitFor { anna.poll(); anna.requests() == 3 }
        assertTrue(anna.emergencyStarts().isEmpty())
    }
}
