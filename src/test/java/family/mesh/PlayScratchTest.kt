package family.mesh

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import family.mesh.data.FamilyMeshDatabase
import family.mesh.nearby.NearbyMeshManager
import family.mesh.notifications.FamilyMeshMessagingService
import java.io.ByteArrayInputStream
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import online.talvero.readyapp.DemoClock
import online.talvero.readyapp.DemoRecord
import online.talvero.readyapp.ReadyAppState
import online.talvero.readyapp.SignedDemoStore
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PlayScratchTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            ShadowLooper.idleMainLooper()
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            Thread.sleep(20)
        }
    }

    @Test
    fun nearby() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(context, FamilyMeshDatabase::class.java).build()
        val a = NearbyMeshManager(context, db.dao())
        val b = NearbyMeshManager(context, db.dao())
        assertTrue(a.start("devA").isSuccess)
        assertTrue(b.start("devB").isSuccess)
        waitFor("pending") { a.pendingTrust.value.isNotEmpty() && b.pendingTrust.value.isNotEmpty() }
        assertEquals(1, a.pendingTrust.value.size)
        assertEquals(1, b.pendingTrust.value.size)
        assertEquals("devB", a.pendingTrust.value[0].deviceId)
        assertEquals(a.pendingTrust.value[0].authenticationDigits, b.pendingTrust.value[0].authenticationDigits)
        println(a.pendingTrust.value + " " + b.pendingTrust.value)
        a.approve(a.pendingTrust.value[0].endpointId)
        ShadowLooper.idleMainLooper()
        assertTrue(a.activePeers.value.none { it.deviceId == "devB" } || a.pendingTrust.value.isNotEmpty())
        b.approve(b.pendingTrust.value[0].endpointId)
        waitFor("connected") { a.pendingTrust.value.isEmpty() && b.pendingTrust.value.isEmpty() }
        assertEquals(listOf("devB"), a.activePeers.value.map { it.deviceId })
        assertEquals(listOf("devA"), b.activePeers.value.map { it.deviceId })
        var got: ByteArray? = null
        var stream: InputStream? = null
        val scope = CoroutineScope(Dispatchers.Unconfined)
        scope.launch { b.incoming.collect { got = it } }
        scope.launch { b.incomingStreams.collect { stream = it } }
        assertTrue(a.sendToDevice("devB", byteArrayOf(1, 2, 3)).isSuccess)
        assertTrue(a.sendStreamToDevice("devB", ByteArrayInputStream(ByteArray(200_000) { it.toByte() })).isSuccess)
        waitFor("payloads") { got != null && stream != null }
        assertArrayEquals(byteArrayOf(1, 2, 3), got)
        assertArrayEquals(ByteArray(200_000) { it.toByte() }, stream!!.readBytes())
        assertEquals(1, b.broadcast(byteArrayOf(9)).getOrThrow())
        a.stop()
        waitFor("disconnected") { b.activePeers.value.isEmpty() }
        assertTrue(b.sendToDevice("devA", byteArrayOf(1)).isFailure)
        b.stop()
        // reject path
        val c = NearbyMeshManager(context, db.dao())
        val d = NearbyMeshManager(context, db.dao())
        c.start("devC"); d.start("devD")
        waitFor("pending2") { c.pendingTrust.value.isNotEmpty() && d.pendingTrust.value.isNotEmpty() }
        c.reject(c.pendingTrust.value[0].endpointId)
        waitFor("rejected") { d.pendingTrust.value.isEmpty() }
        assertTrue(d.activePeers.value.isEmpty())
        println("error on d: " + d.error.value)
        c.stop(); d.stop()
        db.close()
    }

    @Test
    fun location() {
        val lm = context.getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.75; longitude = 37.61; accuracy = 10f })
        val task = LocationServices.getFusedLocationProviderClient(context)
            .getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, CancellationTokenSource().token)
        waitFor("fix") { task.isComplete }
        assertEquals(55.75, task.result!!.latitude, 1e-9)
    }

    @Test
    fun gateParts() {
        assertEquals(0L, DemoClock.remaining(100, 50, 120))
        assertEquals(30, DemoClock.warningMinutes(29 * 60_000L))
        assertNull(DemoClock.warningMinutes(31 * 60_000L))
        assertEquals(1, DemoClock.warningMinutes(1_000L))
        val store = SignedDemoStore(context, "x")
        assertEquals(ReadyAppState.DEMO, store.load().state)
        store.save(DemoRecord(ReadyAppState.DEMO, 5_000, 0))
        assertEquals(DemoRecord(ReadyAppState.DEMO, 5_000, 0), store.load())
        context.getSharedPreferences("mn_demo_${"x".hashCode()}", Context.MODE_PRIVATE).edit().putLong("used", 0).commit()
        assertEquals(ReadyAppState.DEMO_EXPIRED, store.load().state)
    }

    @Test
    fun messaging() {
        val service = Robolectric.buildService(FamilyMeshMessagingService::class.java).create().get()
        service.handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "NEW_DATA"))
        service.handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok"))
        val infos = androidx.work.WorkManager.getInstance(context).getWorkInfosForUniqueWork("familymesh-inbox-sync").get()
        println("work: $infos")
        assertEquals(1, infos.size)
    }
}
