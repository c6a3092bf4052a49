package family.mesh

import androidx.test.core.app.ApplicationProvider
import family.mesh.data.SessionStore
import family.mesh.model.*
import family.mesh.network.*
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class ApiScratchTest {
    @Test
    fun apiAgainstStandIn() = runBlocking {
        val server = family.mesh.stubserver.start(0)
        System.setProperty("familymesh.api.base.url", "http://127.0.0.1:${server.address.port}")
        try {
            val store = SessionStore(ApplicationProvider.getApplicationContext())
            val api = FamilyMeshApi(store)
            fun keys(d: String) = DevicePublicKeys(d, "E$d", "S$d", "F$d")
            val a = api.register(RegisterRequest("ann@x", "0123456789", "Ann", "p1", keys("dA"))).getOrThrow()
            assertNull(a.familyId)
            store.saveAuthenticated(a.userId, null, a.displayName, a.tokens)
            val f = api.createFamily("Home").getOrThrow()
            assertEquals("OWNER", f.role)
            val inv = api.createInvite(f.familyId).getOrThrow()
            // Broken access token: the client must refresh through the refresh token and retry.
            store.updateTokens(a.tokens.copy(accessToken = "stale"))
            val details = api.family(f.familyId).getOrThrow()
            assertEquals("Home", details.name)
            assertNotEquals("stale", store.session.first().tokens!!.accessToken)
            val bad = api.login(LoginRequest("ann@x", "wrongwrong1", "p1", keys("dA"))).exceptionOrNull()
            assertEquals("Неверный логин или пароль", bad?.message)
            val bytes = "hello".encodeToByteArray()
            val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            val r = api.uploadAttachment(f.familyId, "text/plain", sha, bytes).getOrThrow()
            assertArrayEquals(bytes, api.downloadAttachment(r.objectId).getOrThrow())
            assertTrue(api.appUpdateManifest().isFailure)
            val url = api.uploadAvatar(byteArrayOf(1, 2, 3)).getOrThrow()
            assertArrayEquals(byteArrayOf(1, 2, 3), java.net.URL(url).openStream().use { it.readBytes() })
            val env = MeshEnvelope("e1", f.familyId, "dA", "dA", MessageKind.TEXT, "c", "s", 1, Long.MAX_VALUE)
            api.postEnvelope(env).getOrThrow()
            val page = api.fetchEnvelopes("dA", null).getOrThrow()
            assertEquals(listOf(env), page.envelopes)
            api.ackEnvelopes("dA", AckBatchRequest(listOf("e1"), "DELIVERED")).getOrThrow()
            assertTrue(api.fetchEnvelopes("dA", null).getOrThrow().envelopes.isEmpty())
            // Second user joins by link.
            val b = api.register(RegisterRequest("bob@x", "0123456789", "Bob", "p2", keys("dB"))).getOrThrow()
            store.saveAuthenticated(b.userId, null, b.displayName, b.tokens)
            assertEquals("ADULT", api.joinFamily(inv.link).getOrThrow().role)
            assertEquals(2, api.deviceKeys(f.familyId).getOrThrow().size)
            val g = api.createGroup(f.familyId, "Kids", listOf(a.userId), listOf("ANN@x")).getOrThrow()
            assertEquals(setOf(a.userId, b.userId), g.memberUserIds.toSet())
            assertEquals(listOf(g), api.groups(f.familyId).getOrThrow())
            assertTrue(api.iceServers().getOrThrow().servers.isEmpty())
            api.logout().getOrThrow()
            assertTrue(api.family(f.familyId).isFailure)
        } finally {
            server.stop(0)
        }
    }
}
