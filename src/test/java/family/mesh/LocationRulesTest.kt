package family.mesh

import android.content.Intent
import family.mesh.location.LocationSharingService
import family.mesh.model.MessageKind
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

/** The sharing service's own rules: the interval is held to at least 5 minutes, and a move within the fixes' accuracy is not sent. */
@RunWith(AppTestRunner::class)
class LocationRulesTest {
    @Test
    fun tooShortIntervalIsRaisedToFiveMinutesAndMovesWithinTheAccuracyAreNotSent() {
        val boris = relatives("boris").single()
        val anna = AppPhone().join(boris)
        val to = anna.deviceOf(boris)
        anna.fix(55.0, 37.0, accuracyMeters = 40f)
        anna.run(
            LocationSharingService::class.java,
            Intent(anna.app, LocationSharingService::class.java).setAction(LocationSharingService.ACTION_START)
                .putExtra(LocationSharingService.EXTRA_DEVICE_ID, to.deviceId).putExtra(LocationSharingService.EXTRA_USER_ID, to.userId)
                .putExtra(LocationSharingService.EXTRA_INTERVAL, 60_000L),
        )
        val sent = { anna.main.state.value.conversations.sumOf { c -> anna.messagesOf(c.id).count { it.kind == MessageKind.LOCATION } } }
        waitFor { sent() == 1 }
        anna.fix(55.01, 37.0, accuracyMeters = 40f) // about 1 km away
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES) // no tick before 5 minutes
        Thread.sleep(500)
        assertEquals(1, sent())
        anna.fix(55.01027, 37.0, accuracyMeters = 40f) // then 30 m on: within the 40 m accuracy
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES)
        waitFor { sent() == 2 }
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES)
        Thread.sleep(500)
        assertEquals(2, sent())
    }
}
