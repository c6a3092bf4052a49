/*
 * Walks the location journey between two relatives. Boris requests Anna's location, she shares it
 * once, then starts periodic sharing through LocationSharingService, and each fix appears in
 * Boris's sharedLocations. It checks the interval bound, that a small move is not sent and that
 * stopping the service ends sending. Finally a shared location opens a geo view intent.
 */
package family.mesh

import android.content.Intent
import android.net.Uri
import family.mesh.location.LocationSharingService
import family.mesh.model.MessageKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class J10LocationTest {
    @Test
    fun requestedLocationIsSharedOnceThenEveryIntervalUntilStoppedAndOpensInMaps() {
        val boris = relatives("boris").single()
        boris.app.incomingEnvelopeProcessor.start() // as the application does: collects envelopes sent over a direct channel
        val anna = AppPhone().join(boris)
        val toBoris = anna.deviceOf(boris)
        // Boris's only listed device is the one he asks, so the request lands as a message in
        // Anna's first conversation.
        boris.main.requestLocation(boris.main.state.value.devices.single())
        waitFor { anna.poll(); anna.main.state.value.conversations.isNotEmpty() }
        val chat = anna.main.state.value.conversations.single().id
        assertEquals(MessageKind.LOCATION_REQUEST, anna.messagesOf(chat).single().kind) // waits in the chat for consent

        // Each check polls Boris first, then reads Anna's entry by her user id. It stays null
        // until something arrives.
        val seen = { boris.poll(); boris.main.state.value.sharedLocations[anna.session().userId]?.location }
        anna.main.shareLocationOnce(toBoris, anna.fix(55.75, 37.61))
        waitFor { seen()?.latitude == 55.75 }

        // The request is refused before any service starts, as the next assertion checks.
        assertFalse(anna.main.startLocationSharing(toBoris, 241)) // outside 5..240 minutes
        assertTrue(anna.startedServices().none { it.component?.className == LocationSharingService::class.java.name })
        anna.fix(59.93, 30.31)
        assertTrue(anna.main.startLocationSharing(toBoris, 5))
        val start = anna.startedServices().single { it.action == LocationSharingService.ACTION_START }
        // Robolectric only records started services, so the test builds and runs the service from
        // the recorded start intent.
        val service = anna.run(LocationSharingService::class.java, start)
        waitFor { seen()?.latitude == 59.93 }
        val sent = { anna.messagesOf(chat).count { it.kind == MessageKind.LOCATION } }
        // Two LOCATION messages so far: the one-time share and the first periodic fix.
        assertEquals(2, sent())

        anna.fixAfter(5, 59.93005, 30.31) // about 6 m: not worth sending
        assertEquals(2, sent())
        anna.fixAfter(5, 59.94, 30.31) // about 1 km
        waitFor { seen()?.latitude == 59.94 }
        assertEquals(3, sent())

        anna.main.stopLocationSharing()
        // The stop intent goes to the running service with start id 2, after which the service
        // must have stopped itself.
        service.withIntent(anna.startedServices().single { it.action == LocationSharingService.ACTION_STOP }).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        anna.fixAfter(5, 60.0, 30.0)
        assertEquals(3, sent())

        // The last fix Boris saw, 59.94/30.31, appears in the geo URI both as the point and as the
        // query.
        OpenLocationAction(seen(), boris.context).invoke()
        val maps = shadowOf(anna.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, maps.action)
        assertEquals(Uri.parse("geo:59.94,30.31?q=59.94,30.31"), maps.data)
    }
}
