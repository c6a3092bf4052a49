/*
 * Stand-in for the FamilyMesh server, for local runs and tests only. It keeps everything in memory:
 * accounts with salted password hashes, access and refresh tokens, families and invites, members,
 * devices with their public keys, groups, one envelope queue per device with a cursor and acks,
 * relay, attachments, push tokens, avatars and the update manifest (read from a file when one is
 * configured). It speaks the JSON that family.mesh.network.FamilyMeshApi sends, on 127.0.0.1.
 * Start: `start(port)` in process (0 picks a free port), or main(args) with the port as args[0].
 */
package family.mesh.stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import family.mesh.model.AuthTokens
import family.mesh.model.DevicePublicKeys
import family.mesh.model.MeshEnvelope
import family.mesh.network.AckBatchRequest
import family.mesh.network.ApiError
import family.mesh.network.AppUpdateManifest
import family.mesh.network.AttachmentReceipt
import family.mesh.network.AuthResponse
import family.mesh.network.AvatarResponse
import family.mesh.network.CreateFamilyRequest
import family.mesh.network.CreateGroupRequest
import family.mesh.network.DeviceSummary
import family.mesh.network.EnvelopePage
import family.mesh.network.FamilyDetails
import family.mesh.network.FamilyResponse
import family.mesh.network.GroupMembersRequest
import family.mesh.network.GroupSummary
import family.mesh.network.IceServersResponse
import family.mesh.network.InviteResponse
import family.mesh.network.JoinFamilyRequest
import family.mesh.network.LoginRequest
import family.mesh.network.MemberSummary
import family.mesh.network.PushTokenRequest
import family.mesh.network.RefreshRequest
import family.mesh.network.RegisterRequest
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Starts the stand-in on 127.0.0.1 at [port] (0 = a free port); stop it with `stop(0)`. */
fun start(port: Int = 0, updateManifest: File? = null): HttpServer {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/", FamilyMeshStubServer(updateManifest))
    server.executor = Executors.newCachedThreadPool { task -> Thread(task, "familymesh-stub").apply { isDaemon = true } }
    server.start()
    return server
}

fun main(args: Array<String>) {
    val server = start(args.firstOrNull()?.toInt() ?: 8080)
    println("FamilyMesh stand-in server: http://127.0.0.1:${server.address.port}")
    Thread.currentThread().join()
}

class FamilyMeshStubServer(private val updateManifest: File?) : HttpHandler {
    private class Failure(val status: Int, val code: String, override val message: String) : Exception(message)
    private class Answer(val status: Int, val bytes: ByteArray, val contentType: String = "application/json")

    private class User(val id: String, val displayName: String, val salt: ByteArray, val hash: ByteArray) {
        var familyId: String? = null
        var avatarId: String? = null
        var lastSeenAt: Long? = null
    }

    private class Device(val id: String, var userId: String, var name: String, var keys: DevicePublicKeys) {
        var pushToken: String? = null
        var lastSeenAt: Long? = null
        val queue = ArrayList<Pair<Long, MeshEnvelope>>()
    }

    private class Family(val id: String, val name: String, val roles: LinkedHashMap<String, String>)
    private class Invite(val familyId: String, val expiresAt: Long)
    private class Group(val id: String, val familyId: String, val title: String, val createdBy: String, val members: LinkedHashSet<String>)
    private class Grant(val userId: String, val deviceId: String, val expiresAt: Long)
    private class Attachment(val familyId: String, val mediaType: String, val bytes: ByteArray)

    private val json = Json { ignoreUnknownKeys = true }
    private val random = SecureRandom()
    private val users = HashMap<String, User>()
    private val usersByIdentifier = HashMap<String, User>()
    private val devices = HashMap<String, Device>()
    private val families = HashMap<String, Family>()
    private val invites = HashMap<String, Invite>()
    private val groups = LinkedHashMap<String, Group>()
    private val accessTokens = HashMap<String, Grant>()
    private val refreshTokens = HashMap<String, Grant>()
    private val attachments = HashMap<String, Attachment>()
    private val avatars = HashMap<String, ByteArray>()
    private var sequence = 0L

    override fun handle(exchange: HttpExchange) {
        try {
            val body = exchange.requestBody.readBytes()
            val answer = try {
                synchronized(this) { route(exchange, body) }
            } catch (failure: Failure) {
                Answer(failure.status, encode(ApiError(failure.code, failure.message)))
            } catch (error: SerializationException) {
                Answer(400, encode(ApiError("bad_request", error.message ?: "Malformed JSON")))
            } catch (error: IllegalArgumentException) {
                Answer(400, encode(ApiError("bad_request", error.message ?: "Bad request")))
            } catch (error: RuntimeException) {
                Answer(500, encode(ApiError("internal", error.toString())))
            }
            exchange.responseHeaders.add("Content-Type", answer.contentType)
            exchange.sendResponseHeaders(answer.status, if (answer.bytes.isEmpty()) -1 else answer.bytes.size.toLong())
            if (answer.bytes.isNotEmpty()) exchange.responseBody.use { it.write(answer.bytes) }
        } finally {
            exchange.close()
        }
    }

    private fun route(exchange: HttpExchange, body: ByteArray): Answer {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val p = path.drop(1)
        if (path.firstOrNull() != "v1") fail(404, "not_found", "No route")
        // Routes without a bearer token.
        when {
            method == "POST" && p == listOf("auth", "register") -> return register(decode(body))
            method == "POST" && p == listOf("auth", "login") -> return login(decode(body))
            method == "POST" && p == listOf("auth", "refresh") -> return refresh(decode(body))
            method == "GET" && p == listOf("app", "update-manifest") -> return manifest()
            method == "GET" && p.size == 2 && p[0] == "avatars" ->
                return Answer(200, avatars[p[1]] ?: fail(404, "not_found", "Нет фото"), "image/jpeg")
        }
        val grant = authorize(exchange)
        val me = users.getValue(grant.userId)
        return when {
            method == "POST" && p == listOf("devices", "me", "push-token") -> {
                devices.getValue(grant.deviceId).pushToken = decode<PushTokenRequest>(body).token
                ok()
            }
            method == "POST" && p == listOf("envelopes") -> enqueue(me, decode(body), null)
            method == "POST" && p.size == 2 && p[0] == "relay" -> enqueue(me, decode(body), p[1])
            method == "GET" && p.size == 3 && p[0] == "devices" && p[2] == "envelopes" -> {
                val device = ownDevice(grant, p[1])
                val now = System.currentTimeMillis()
                device.queue.removeAll { it.second.expiresAt < now }
                val after = query["cursor"]?.toLongOrNull() ?: 0L
                val page = device.queue.filter { it.first > after }.take(100)
                Answer(200, encode(EnvelopePage(page.map { it.second }, (page.lastOrNull()?.first ?: after).toString())))
            }
            method == "POST" && p.size == 4 && p[0] == "devices" && p[2] == "envelopes" && p[3] == "ack" -> {
                val ids = decode<AckBatchRequest>(body).envelopeIds.toSet()
                ownDevice(grant, p[1]).queue.removeAll { it.second.id in ids }
                ok()
            }
            method == "POST" && p == listOf("families") -> {
                val name = decode<CreateFamilyRequest>(body).name.trim()
                require(name.isNotEmpty()) { "Введите название" }
                val family = Family(UUID.randomUUID().toString(), name, LinkedHashMap())
                families[family.id] = family
                moveToFamily(me, family, "OWNER")
            }
            method == "POST" && p == listOf("families", "join") -> {
                val invite = invites[decode<JoinFamilyRequest>(body).token] ?: fail(404, "invite_not_found", "Приглашение не найдено")
                if (invite.expiresAt < System.currentTimeMillis()) fail(410, "invite_expired", "Срок приглашения истёк")
                val family = families[invite.familyId] ?: fail(404, "family_not_found", "Пространство не найдено")
                moveToFamily(me, family, family.roles[me.id] ?: "ADULT")
            }
            method == "GET" && p.size == 2 && p[0] == "families" -> {
                val family = memberFamily(me, p[1])
                val members = family.roles.map { (userId, role) ->
                    val user = users.getValue(userId)
                    MemberSummary(user.id, user.displayName, role, user.avatarId?.let { avatarUrl(exchange, it) }, user.lastSeenAt)
                }
                val familyDevices = devices.values.filter { it.userId in family.roles }.map(::summary)
                Answer(200, encode(FamilyDetails(family.id, family.name, family.roles.getValue(me.id), members, familyDevices)))
            }
            method == "POST" && p.size == 3 && p[0] == "families" && p[2] == "invites" -> {
                val family = memberFamily(me, p[1])
                val token = token(16)
                val expiresAt = System.currentTimeMillis() + INVITE_TTL_MILLIS
                invites[token] = Invite(family.id, expiresAt)
                Answer(200, encode(InviteResponse(token, "https://invites.example/invite/$token", expiresAt)))
            }
            method == "GET" && p.size == 3 && p[0] == "families" && p[2] == "devices" -> {
                val family = families[p[1]]?.takeIf { belongs(me.id, it.id) } ?: fail(403, "forbidden", "Нет доступа")
                Answer(200, encode(devices.values.filter { it.userId in family.roles }.map(::summary)))
            }
            method == "GET" && p.size == 3 && p[0] == "families" && p[2] == "groups" ->
                Answer(200, encode(groups.values.filter { it.familyId == p[1] && me.id in it.members }.map(::summary)))
            method == "POST" && p.size == 3 && p[0] == "families" && p[2] == "groups" -> {
                val family = memberFamily(me, p[1])
                val request = decode<CreateGroupRequest>(body)
                require(request.title.isNotBlank()) { "Введите название" }
                val group = Group(UUID.randomUUID().toString(), family.id, request.title.trim(), me.id, linkedSetOf(me.id))
                group.members += resolve(request.memberUserIds)
                groups[group.id] = group
                Answer(200, encode(summary(group)))
            }
            method == "POST" && p.size == 3 && p[0] == "groups" && p[2] == "members" -> {
                val group = memberGroup(me, p[1])
                val request = decode<GroupMembersRequest>(body)
                group.members += resolve(request.memberUserIds)
                Answer(200, encode(summary(group)))
            }
            method == "DELETE" && p.size == 4 && p[0] == "groups" && p[2] == "members" -> {
                val group = memberGroup(me, p[1])
                if (p[3] == group.createdBy) fail(400, "creator", "Создателя группы нельзя удалить")
                if (me.id != group.createdBy && me.id != p[3]) fail(403, "forbidden", "Нет доступа")
                group.members -= p[3]
                Answer(200, encode(summary(group)))
            }
            method == "DELETE" && p.size == 2 && p[0] == "groups" -> {
                val group = memberGroup(me, p[1])
                if (me.id != group.createdBy) fail(403, "forbidden", "Удалить группу может только её создатель")
                groups -= group.id
                ok()
            }
            method == "POST" && p.size == 3 && p[0] == "families" && p[2] == "attachments" -> {
                if (!belongs(me.id, p[1])) fail(403, "forbidden", "Нет доступа")
                val sha256 = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
                val declared = exchange.requestHeaders.getFirst("X-Content-SHA256")
                if (declared != null && !declared.equals(sha256, ignoreCase = true)) fail(400, "checksum_mismatch", "Контрольная сумма не совпадает")
                val id = UUID.randomUUID().toString()
                attachments[id] = Attachment(p[1], exchange.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream", body)
                Answer(200, encode(AttachmentReceipt(id, body.size, sha256)))
            }
            method == "GET" && p.size == 2 && p[0] == "attachments" -> {
                val attachment = attachments[p[1]] ?: fail(404, "not_found", "Вложение не найдено")
                if (!belongs(me.id, attachment.familyId)) fail(403, "forbidden", "Нет доступа")
                Answer(200, attachment.bytes, attachment.mediaType)
            }
            method == "PUT" && p == listOf("me", "avatar") -> {
                require(body.isNotEmpty()) { "Пустое фото" }
                me.avatarId?.let(avatars::remove)
                val id = token(16)
                avatars[id] = body
                me.avatarId = id
                Answer(200, encode(AvatarResponse(avatarUrl(exchange, id))))
            }
            method == "GET" && p == listOf("rtc", "ice-servers") -> Answer(200, encode(IceServersResponse(emptyList())))
            else -> fail(404, "not_found", "No route")
        }
    }

    private fun register(request: RegisterRequest): Answer {
        val identifier = request.identifier.trim().lowercase()
        require(identifier.isNotEmpty() && request.displayName.isNotBlank()) { "Заполните поля" }
        if (request.password.length < 10) fail(400, "weak_password", "Пароль — не менее 10 символов")
        if (identifier in usersByIdentifier) fail(409, "identifier_taken", "Этот логин уже занят")
        val salt = ByteArray(16).also(random::nextBytes)
        val user = User(UUID.randomUUID().toString(), request.displayName.trim(), salt, hash(request.password, salt))
        users[user.id] = user
        usersByIdentifier[identifier] = user
        return signIn(user, request.deviceName, request.identity)
    }

    private fun login(request: LoginRequest): Answer {
        val user = usersByIdentifier[request.identifier.trim().lowercase()]
        if (user == null || !MessageDigest.isEqual(user.hash, hash(request.password, user.salt))) {
            fail(401, "invalid_credentials", "Неверный логин или пароль")
        }
        return signIn(user, request.deviceName, request.identity)
    }

    /** Registers the device's public keys for the user and hands out a new token pair. */
    private fun signIn(user: User, deviceName: String, identity: DevicePublicKeys): Answer {
        require(identity.deviceId.isNotBlank()) { "No device id" }
        val device = devices.getOrPut(identity.deviceId) { Device(identity.deviceId, user.id, deviceName, identity) }
        device.userId = user.id
        device.name = deviceName
        device.keys = identity
        return Answer(200, encode(AuthResponse(user.id, user.familyId, user.displayName, issue(user.id, device.id))))
    }

    private fun refresh(request: RefreshRequest): Answer {
        val grant = refreshTokens.remove(request.refreshToken) ?: fail(401, "invalid_refresh", "Сессия истекла, войдите снова")
        return Answer(200, encode(issue(grant.userId, grant.deviceId)))
    }

    private fun issue(userId: String, deviceId: String): AuthTokens {
        val expiresAt = System.currentTimeMillis() + ACCESS_TTL_MILLIS
        val tokens = AuthTokens(token(32), token(32), expiresAt)
        accessTokens[tokens.accessToken] = Grant(userId, deviceId, expiresAt)
        refreshTokens[tokens.refreshToken] = Grant(userId, deviceId, Long.MAX_VALUE)
        return tokens
    }

    private fun authorize(exchange: HttpExchange): Grant {
        val header = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        val grant = accessTokens[header.removePrefix("Bearer ").trim()] ?: fail(401, "unauthorized", "Требуется вход")
        val now = System.currentTimeMillis()
        if (grant.expiresAt < now) fail(401, "token_expired", "Сессия истекла")
        users[grant.userId]?.lastSeenAt = now
        devices[grant.deviceId]?.lastSeenAt = now
        return grant
    }

    /** Queues the envelope for its recipient, or for [relayDeviceId] that forwards it. */
    private fun enqueue(me: User, envelope: MeshEnvelope, relayDeviceId: String?): Answer {
        val targetId = relayDeviceId ?: envelope.recipientDeviceId ?: fail(400, "no_recipient", "Envelope has no recipient device")
        val target = devices[targetId] ?: fail(404, "device_not_found", "Устройство получателя не найдено")
        if (!connected(me.id, target.userId)) fail(403, "forbidden", "Получатель не в вашей семье или группе")
        // A repeated post of the same envelope id is accepted once.
        if (target.queue.none { it.second.id == envelope.id }) target.queue += ++sequence to envelope
        return ok()
    }

    private fun moveToFamily(user: User, family: Family, role: String): Answer {
        user.familyId?.takeIf { it != family.id }?.let { families[it]?.roles?.remove(user.id) }
        family.roles[user.id] = role
        user.familyId = family.id
        return Answer(200, encode(FamilyResponse(family.id, family.name, role)))
    }

    private fun resolve(userIds: List<String>): List<String> =
        userIds.map { users[it]?.id ?: fail(404, "user_not_found", "Пользователь должен быть зарегистрирован в FamilyMesh") }

    private fun memberFamily(me: User, familyId: String): Family =
        families[familyId]?.takeIf { me.id in it.roles } ?: fail(403, "forbidden", "Нет доступа к пространству")

    private fun memberGroup(me: User, groupId: String): Group =
        groups[groupId]?.takeIf { me.id in it.members } ?: fail(404, "group_not_found", "Группа не найдена")

    private fun ownDevice(grant: Grant, deviceId: String): Device =
        devices[deviceId]?.takeIf { it.userId == grant.userId } ?: fail(403, "forbidden", "Чужое устройство")

    private fun belongs(userId: String, familyId: String): Boolean = families[familyId]?.roles?.containsKey(userId) == true

    /** The same user or the same family. */
    private fun connected(a: String, b: String): Boolean =
        a == b || (users[a]?.familyId != null && users[a]?.familyId == users[b]?.familyId)

    private fun summary(device: Device) = DeviceSummary(
        device.id, device.userId, device.name, device.keys.encryptionKeysetJson, device.keys.signingKeysetJson,
        device.keys.fingerprint, device.lastSeenAt,
    )

    private fun summary(group: Group) = GroupSummary(
        group.id, group.familyId, group.title, group.createdBy, group.members.toList(),
        group.members.associateWith { users[it]?.displayName ?: "" },
    )

    private fun manifest(): Answer {
        val file = updateManifest?.takeIf { it.isFile } ?: fail(404, "no_update", "Обновлений нет")
        return Answer(200, encode(json.decodeFromString<AppUpdateManifest>(file.readText())))
    }

    private fun avatarUrl(exchange: HttpExchange, avatarId: String): String =
        "http://${exchange.requestHeaders.getFirst("Host") ?: "localhost:${exchange.localAddress.port}"}/v1/avatars/$avatarId"

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    private fun token(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun ok() = Answer(200, "{}".encodeToByteArray())

    private inline fun <reified T> encode(value: T): ByteArray = json.encodeToString(value).encodeToByteArray()

    private inline fun <reified T> decode(body: ByteArray): T = json.decodeFromString(body.decodeToString())

    private fun fail(status: Int, code: String, message: String): Nothing = throw Failure(status, code, message)

    private companion object {
        const val ACCESS_TTL_MILLIS = 60 * 60 * 1000L
        const val INVITE_TTL_MILLIS = 7 * 24 * 60 * 60 * 1000L
    }
}
