package family.mesh

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import family.mesh.data.*
import family.mesh.model.*
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataScratchTest {
    @Test
    fun daoWorks() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), FamilyMeshDatabase::class.java).allowMainThreadQueries().build()
        val dao = db.dao()
        val conv = ConversationEntity("c1", "f", "u2", "T", 1)
        fun msg(id: String) = MessageEntity(id, "c1", "u1", MessageKind.TEXT, byteArrayOf(1), null, 1, null, DeliveryState.QUEUED)
        fun out(id: String) = OutboxEntity(id, "f", "d2", "{}", DeliveryState.QUEUED, 0, 0, 1, 99, null)
        dao.enqueue(msg("m1"), conv, out("m1"))
        dao.enqueue(msg("m2"), conv.copy(updatedAt = 5), out("m2"))
        assertEquals(2, dao.observeMessages("c1").first().size)
        assertEquals(2, dao.readyOutbox(10).size)
        dao.updateOutboxState("m1", DeliveryState.DELIVERED, null, 0)
        assertEquals(listOf("m2"), dao.readyOutbox(10).map { it.envelopeId })
        dao.scheduleOutboxStatus("m2", DeliveryState.INTERNET_SENDING, 5)
        assertEquals(1, dao.outboxAwaitingStatus(10).size)
        dao.deleteMessage("m1", byteArrayOf(2), 7)
        val m1 = dao.message("m1")!!
        assertTrue(m1.isDeleted); assertEquals(DeliveryState.DELETED, m1.deliveryState)
        dao.upsertDeviceKey(DeviceKeyEntity("d2", "u2", "e", "s", "fp", null, null))
        dao.trustDevice("d2", 42)
        assertEquals(42L, dao.deviceKey("d2")!!.trustedAt)
        dao.addRouteAttempt(RouteAttemptEntity("a1", "m1", RouteKind.SERVER, 3, true, "ok"))
        assertEquals(1, dao.observeRouteAttempts("m1").first().size)
        assertEquals(1L, dao.markSeen(SeenEnvelopeEntity("e1", 1, 2)).coerceAtLeast(1L))
        assertEquals(-1L, dao.markSeen(SeenEnvelopeEntity("e1", 1, 2)))
        assertTrue(dao.wasSeen("e1"))
        dao.deleteExpiredOutbox(100)
        assertNull(dao.outbox("m1"))
        db.close()
    }
}
