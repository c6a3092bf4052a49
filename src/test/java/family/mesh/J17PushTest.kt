/*
 * Checks the push path. A data message of type NEW_DATA enqueues the unique inbox work, which
 * fetches the waiting message, while a PING enqueues nothing. A new token also reaches the server.
 * A stub server of the test's own, on a loopback port, replaces the base URL, so its per-device
 * records can be read by reflection. The messaging service is built alone with Robolectric, apart
 * from any activity.
 */
package family.mesh

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import family.mesh.notifications.FamilyMeshMessagingService
import family.mesh.stubserver.FamilyMeshStubServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AppTestRunner::class)
class J17PushTest {
    @Test
    fun newDataPushFetchesTheWaitingMessageAndANewTokenIsRegistered() {
        // A server of this test's own, so the push token it holds can be read.
        val stub = FamilyMeshStubServer(null)
        // Port 0 lets the OS pick a free port; the property is set after start so that it carries
        // the port actually bound.
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply { createContext("/", stub); start() }
            .also { System.setProperty("familymesh.api.base.url", "http://127.0.0.1:${it.address.port}") }
        val boris = relatives("boris").single()
        val anna = AppPhone().join(boris)
        val push = Robolectric.buildService(FamilyMeshMessagingService::class.java).create().get()
        // Re-read on each call, because the work list changes once a push is handled.
        val work = { WorkManager.getInstance(anna.app).getWorkInfosForUniqueWork("familymesh-inbox-sync").get() }

        push.onMessageReceived(RemoteMessage.Builder("fcm").setData(mapOf("type" to "PING")).build()) // not a wake-up
        // Checked right after the call: work enqueued by a PING would already show here.
        assertTrue(work().isEmpty())
        boris.main.openChat(boris.main.state.value.devices.single())
        waitFor { boris.main.activeChat.value != null }
        val chat = boris.main.activeChat.value!!.conversation.id
        boris.say("Ты дома?")

        push.onMessageReceived(RemoteMessage.Builder("fcm").setData(mapOf("type" to "NEW_DATA")).build())
        // singleOrNull also keeps the wait going if more than one run of the unique work exists.
        waitFor { work().singleOrNull()?.state == WorkInfo.State.SUCCEEDED }
        waitFor { anna.messagesOf(chat).any { it.body == "Ты дома?" } }

        push.onNewToken("push-token-1")
        // Reflection on the stub's private map, which is indexed by device id below.
        val devices = stub.javaClass.getDeclaredField("devices").apply { isAccessible = true }.get(stub) as Map<*, *>
        val held = { devices[anna.session().deviceId]!!.let { d -> d.javaClass.getDeclaredField("pushToken").apply { isAccessible = true }.get(d) } }
        // The token is sent in the background, so the wait polls until the stub holds it.
        waitFor { held() == "push-token-1" }
        assertEquals("push-token-1", held())
    }
}
