package family.mesh

import android.Manifest
import android.content.Intent
import family.mesh.location.LocationSharingService
import family.mesh.model.MessageKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The sharing service's own rules: the interval is held to at least 5 minutes, a move within the fixes' accuracy is not
 * sent, and a session that ends without its stop action leaves no tick behind.
 */
@RunWith(AppTestRunner::class)
class LocationRulesTest {
    @Test
    fun tooShortIntervalIsRaisedToFiveMinutesAndMovesWithinTheAccuracyAreNotSent() {
        val boris = relatives("boris").single()
        val anna = AppPhone().join(boris)
        val to = anna.deviceOf(boris)
        anna.fix(55.0, 37.0, accuracyMeters = 40f)
        val start = Intent(anna.app, LocationSharingService::class.java).setAction(LocationSharingService.ACTION_START)
            .putExtra(LocationSharingService.EXTRA_DEVICE_ID, to.deviceId).putExtra(LocationSharingService.EXTRA_USER_ID, to.userId)
            .putExtra(LocationSharingService.EXTRA_INTERVAL, 60_000L)
        val service = anna.run(LocationSharingService::class.java, start)
        val sent = { anna.main.state.value.conversations.sumOf { c -> anna.messagesOf(c.id).count { it.kind == MessageKind.LOCATION } } }
        waitFor { sent() == 1 }
        anna.fixAfter(1, 55.01, 37.0) // about 1 km away, but no tick before 5 minutes
        assertEquals(1, sent())
        anna.fixAfter(4, 55.00027, 37.0, accuracyMeters = 40f) // 30 m: more than 25 m, within the 40 m accuracy
        assertEquals(1, sent())
        anna.fixAfter(5, 55.0009, 37.0, accuracyMeters = 40f) // 100 m
        waitFor { sent() == 2 }

        // A new start without the location permission ends the running session: no tick is left to send.
        shadowOf(anna.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        service.withIntent(start).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        anna.fixAfter(5, 55.01, 37.0) // 1 km, the permission given again
        assertEquals(2, sent())

        // A session destroyed from outside (not through its stop action) takes its ticks with it.
        val again = anna.run(LocationSharingService::class.java, start)
        waitFor { sent() == 3 }
        again.destroy()
        anna.fixAfter(5, 55.02, 37.0)
        assertEquals(3, sent())
    }
}
