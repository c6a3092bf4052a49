package family.mesh

import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import family.mesh.data.DeviceKeyEntity
import family.mesh.data.DisplayMessage
import family.mesh.data.MessageRepository
import family.mesh.data.SessionStore
import family.mesh.ui.AuthViewModel
import family.mesh.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import org.robolectric.android.controller.ServiceController

/** This app itself (the host's application, its MainActivity and services) as one phone of the family. */
class AppPhone {
    val app = ApplicationProvider.getApplicationContext<FamilyMeshApplication>()
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val main = ViewModelProvider(activity)[MainViewModel::class.java]
    val sessions: SessionStore = main.field()
    val repo: MessageRepository get() = main.field()
    fun session() = runBlocking { sessions.session.first() }
    /** Polls like the app's own loop, with the main thread idling meanwhile (the app's graph posts to it). */
    fun poll() {
        val polled = CoroutineScope(Dispatchers.IO).async { app.incomingEnvelopeProcessor.pollNow() }
        waitFor { polled.isCompleted }
        runBlocking { polled.await() }
    }
    fun deviceOf(other: Device): DeviceKeyEntity = main.state.value.devices.first { it.deviceId == other.deviceId }
    fun messagesOf(conversationId: String): List<DisplayMessage> = runBlocking { repo.messages(conversationId).first() }

    /** Signs up as Anna and joins the family of [relatives] (the first made it) by its invite link. */
    fun join(vararg relatives: Device): AppPhone {
        ViewModelProvider(activity)[AuthViewModel::class.java].apply {
            setRegister(true); displayName("Anna"); identifier("anna@example.org"); password(PASSWORD); submit()
        }
        waitFor { session().tokens != null }
        main.joinFamily(relatives.first().main.state.value.inviteLink!!)
        waitFor { session().familyId != null }
        main.syncFamily()
        relatives.forEach { it.main.syncFamily() }
        waitFor { main.state.value.devices.size == relatives.size && relatives.all { it.main.state.value.devices.size == relatives.size } }
        return this
    }

    /** Services the app asked Android to start since the last call. */
    fun startedServices(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()

    /** Runs a started service the way Android does: created in this app, then given its start intent. */
    fun <T : Service> run(service: Class<T>, intent: Intent): ServiceController<T> =
        Robolectric.buildService(service, intent).create().startCommand(0, 1)

    /** Gives the location manager a fresh fix (the fused stand-in reads it) and the permission to read it. */
    fun fix(latitude: Double, longitude: Double, accuracyMeters: Float = 5f): Location {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; this.longitude = longitude; accuracy = accuracyMeters
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        return location
    }

    /** Lets [minutes] pass with a new fix taken just before their end (the location manager hands out only recent fixes). */
    fun fixAfter(minutes: Long, latitude: Double, longitude: Double, accuracyMeters: Float = 5f) {
        ShadowLooper.idleMainLooper(minutes * 60 - 1, TimeUnit.SECONDS)
        fix(latitude, longitude, accuracyMeters)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        Thread.sleep(500)
    }
}
