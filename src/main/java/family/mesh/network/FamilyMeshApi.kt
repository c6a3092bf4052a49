/*
 * Maps each server endpoint to a suspend function that encodes the request body as JSON, sends it
 * through exchange and decodes the answer with a lenient Json. exchange reads the current tokens
 * from SessionStore and, on a 401, refreshes them under a Mutex so callers that fail together
 * share a single refresh. perform does the blocking HttpURLConnection work on the IO dispatcher
 * and turns any status outside 2xx into an ApiException. The data classes after the client are the
 * request and response bodies these functions send and receive.
 */
package family.mesh.network

import family.mesh.BuildConfig
import family.mesh.data.DeviceKeyEntity
import family.mesh.data.SessionStore
import family.mesh.model.AuthTokens
import family.mesh.model.DevicePublicKeys
import family.mesh.model.MeshEnvelope
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * HTTP JSON client of the FamilyMesh server. Every call returns a Result; a server refusal comes
 * back as ApiException carrying the server's ApiError. A 401 on an authorized call refreshes the
 * tokens once through the refresh token and repeats the call.
 */
@Singleton
class FamilyMeshApi @Inject constructor(
    private val sessionStore: SessionStore,
) {
    /**
     * ignoreUnknownKeys lets answers carry fields these classes lack without failing to decode.
     */
    val json = Json { ignoreUnknownKeys = true }

    /**
     * Serializes token refreshes: callers that hit a 401 at the same time queue here, and all but
     * the first find the tokens already replaced and reuse them.
     */
    private val refreshLock = Mutex()

    /**
     * Read on every request: a system property overrides the build-time URL, and trailing slashes
     * are cut, so a base ending in "/api/" becomes ".../api" before "/v1/envelopes" is appended.
     */
    private val baseUrl: String
        get() = (System.getProperty("familymesh.api.base.url") ?: BuildConfig.API_BASE_URL).trimEnd('/')

    /**
     * register and login send no access token, so a 401 from them is thrown at once and never
     * starts a refresh.
     */
    suspend fun register(request: RegisterRequest): Result<AuthResponse> =
        call("POST", "/v1/auth/register", request, authorized = false)

    suspend fun login(request: LoginRequest): Result<AuthResponse> =
        call("POST", "/v1/auth/login", request, authorized = false)

    /**
     * send discards the answer body; the Result fails only when the status is outside 2xx or the
     * request itself fails.
     */
    suspend fun registerPushToken(token: String): Result<Unit> =
        send("POST", "/v1/devices/me/push-token", PushTokenRequest(token))

    suspend fun postEnvelope(envelope: MeshEnvelope): Result<Unit> =
        send("POST", "/v1/envelopes", envelope)

    suspend fun relayEnvelope(relayDeviceId: String, envelope: MeshEnvelope): Result<Unit> =
        send("POST", "/v1/relay/${segment(relayDeviceId)}", envelope)

    /** Envelopes waiting in the device's queue after the cursor (all waiting ones for a null cursor). */
    suspend fun fetchEnvelopes(deviceId: String, cursor: String?): Result<EnvelopePage> =
        call("GET", "/v1/devices/${segment(deviceId)}/envelopes" + (cursor?.let { "?cursor=${segment(it)}" } ?: ""))

    suspend fun ackEnvelopes(deviceId: String, request: AckBatchRequest): Result<Unit> =
        send("POST", "/v1/devices/${segment(deviceId)}/envelopes/ack", request)

    /**
     * Raw bytes go up with the given media type instead of JSON, the hash travels as the
     * X-Content-SHA256 header, and the answer is decoded as an AttachmentReceipt.
     */
    suspend fun uploadAttachment(familyId: String, mediaType: String, sha256: String, bytes: ByteArray): Result<AttachmentReceipt> =
        runCatching {
            val answer = exchange(
                "POST", "/v1/families/${segment(familyId)}/attachments", bytes, mediaType,
                headers = mapOf("X-Content-SHA256" to sha256),
            )
            json.decodeFromString<AttachmentReceipt>(answer.decodeToString())
        }

    /**
     * The answer bytes are returned without decoding; a status outside 2xx fails the Result with
     * an ApiException.
     */
    suspend fun downloadAttachment(objectId: String): Result<ByteArray> =
        runCatching { exchange("GET", "/v1/attachments/${segment(objectId)}", null, null) }

    /**
     * GET calls use the body-less call overload, which always sends the access token.
     */
    suspend fun appUpdateManifest(): Result<AppUpdateManifest> = call("GET", "/v1/app/update-manifest")

    suspend fun iceServers(): Result<IceServersResponse> = call("GET", "/v1/rtc/ice-servers")

    suspend fun createFamily(name: String): Result<FamilyResponse> =
        call("POST", "/v1/families", CreateFamilyRequest(name))

    /** Takes a bare invite token, an invite link or a link with a token query parameter. */
    suspend fun joinFamily(inviteCode: String): Result<FamilyResponse> {
        // Trimming keeps pasted spaces or a trailing newline out of the token.
        val code = inviteCode.trim()
        // With "token=" present, the value runs to the next '&', so ".../join?token=ab12&x=1"
        // gives "ab12"; otherwise the text after the last '/' is used, so ".../invite/ab12" gives
        // "ab12" and a bare "ab12" stays "ab12".
        val token = if ("token=" in code) code.substringAfter("token=").substringBefore('&') else code.substringAfterLast('/')
        return call("POST", "/v1/families/join", JoinFamilyRequest(token))
    }

    /** The family with the caller's role, its members and their devices. */
    suspend fun family(familyId: String): Result<FamilyDetails> = call("GET", "/v1/families/${segment(familyId)}")

    suspend fun createInvite(familyId: String): Result<InviteResponse> =
        call("POST", "/v1/families/${segment(familyId)}/invites", EmptyRequest())

    /** Keys of the family's devices and of the devices of its groups' members. */
    suspend fun deviceKeys(familyId: String): Result<List<DeviceSummary>> =
        call("GET", "/v1/families/${segment(familyId)}/devices")

    suspend fun groups(familyId: String): Result<List<GroupSummary>> =
        call("GET", "/v1/families/${segment(familyId)}/groups")

    suspend fun createGroup(familyId: String, title: String, memberUserIds: List<String>): Result<GroupSummary> =
        call("POST", "/v1/families/${segment(familyId)}/groups", CreateGroupRequest(title, memberUserIds))

    suspend fun addGroupMembers(groupId: String, memberUserIds: List<String>): Result<GroupSummary> =
        call("POST", "/v1/groups/${segment(groupId)}/members", GroupMembersRequest(memberUserIds))

    suspend fun removeGroupMember(groupId: String, userId: String): Result<GroupSummary> =
        call("DELETE", "/v1/groups/${segment(groupId)}/members/${segment(userId)}")

    /**
     * Calls exchange directly because this DELETE has no body to encode and its answer is ignored.
     */
    suspend fun deleteGroup(groupId: String): Result<Unit> = runCatching {
        exchange("DELETE", "/v1/groups/${segment(groupId)}", null, null)
        Unit
    }

    /** Returns the avatar URL the server now gives for the signed-in user. */
    suspend fun uploadAvatar(jpeg: ByteArray): Result<String> = runCatching {
        // The JPEG goes up as image/jpeg, and only the avatarUrl field of the answer is returned.
        json.decodeFromString<AvatarResponse>(exchange("PUT", "/v1/me/avatar", jpeg, "image/jpeg").decodeToString()).avatarUrl
    }

    /**
     * Inline and reified, so T is known at each call site for decodeFromString; an ApiException, a
     * network error or a decoding error all become a failed Result.
     */
    private suspend inline fun <reified T> call(method: String, path: String): Result<T> = runCatching {
        json.decodeFromString<T>(exchange(method, path, null, null).decodeToString())
    }

    /**
     * authorized defaults to true; only register and login pass false.
     */
    private suspend inline fun <reified B, reified T> call(
        method: String,
        path: String,
        body: B,
        authorized: Boolean = true,
    ): Result<T> = runCatching {
        json.decodeFromString<T>(exchange(method, path, encode(body), JSON_TYPE, authorized = authorized).decodeToString())
    }

    private suspend inline fun <reified B> send(method: String, path: String, body: B): Result<Unit> = runCatching {
        exchange(method, path, encode(body), JSON_TYPE)
        Unit
    }

    /**
     * Encodes with the client's own Json and returns the JSON text as UTF-8 bytes.
     */
    private inline fun <reified B> encode(body: B): ByteArray = json.encodeToString(body).encodeToByteArray()

    /**
     * Sends one request and returns the answer's bytes. On a 401 of an authorized call the tokens
     * are refreshed once, unless another call already replaced them, and the request is repeated.
     */
    private suspend fun exchange(
        method: String,
        path: String,
        body: ByteArray?,
        contentType: String?,
        headers: Map<String, String> = emptyMap(),
        authorized: Boolean = true,
    ): ByteArray {
        val url = baseUrl + path
        // Tokens are read once here; their access token is what the refresh step later compares
        // against.
        val tokens = if (authorized) sessionStore.session.first().tokens else null
        // A success returns straight out of the try; only ApiException is caught, so timeouts and
        // other IOExceptions pass up unchanged.
        val failure = try {
            return perform(method, url, body, contentType, headers, tokens?.accessToken)
        } catch (error: ApiException) {
            error
        }
        // Any status other than 401, or a 401 on a call sent without tokens, is rethrown as is.
        if (failure.status != HttpURLConnection.HTTP_UNAUTHORIZED || tokens == null) throw failure
        val fresh = refreshLock.withLock {
            // The session lost its tokens while this call was waiting, so there is nothing to
            // refresh and the call fails as unauthorized.
            val current = sessionStore.session.first().tokens ?: throw ApiException(HttpURLConnection.HTTP_UNAUTHORIZED, ApiError("unauthorized", "Сессия истекла"))
            // Another caller refreshed while this one waited for the lock; its tokens are reused
            // instead of spending the refresh token a second time.
            if (current.accessToken != tokens.accessToken) return@withLock current
            // The refresh goes through perform rather than exchange and carries no access token,
            // so a 401 here is thrown and cannot loop into another refresh.
            val answer = perform("POST", "$baseUrl/v1/auth/refresh", encode(RefreshRequest(current.refreshToken)), JSON_TYPE, emptyMap(), null)
            // The new tokens are stored before the lock is released, so callers still waiting see
            // them in the comparison above.
            json.decodeFromString<AuthTokens>(answer.decodeToString()).also { sessionStore.updateTokens(it) }
        }
        // Second and last attempt: any failure now, another 401 included, goes to the caller.
        return perform(method, url, body, contentType, headers, fresh.accessToken)
    }

    /**
     * Runs on Dispatchers.IO because HttpURLConnection blocks; each request opens its own
     * connection and disconnects it.
     */
    private suspend fun perform(
        method: String,
        url: String,
        body: ByteArray?,
        contentType: String?,
        headers: Map<String, String>,
        accessToken: String?,
    ): ByteArray = withContext(Dispatchers.IO) {
        // A malformed base URL throws here, and the caller receives that exception as a failed
        // Result.
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Applies to connecting and to each read separately, so a silent server ends in a
            // timeout exception after 15 seconds instead of hanging.
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.setRequestProperty("Accept", JSON_TYPE)
            accessToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            // A body is written only when one is given; GETs and the body-less DELETEs send none.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType ?: JSON_TYPE)
                // No streaming mode: in it a 401 answer loses its error body.
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            // Any 2xx status counts as success, and the whole answer is read into memory.
            if (status in 200..299) {
                connection.inputStream.use { it.readBytes() }
            } else {
                // errorStream can be null, which leaves the text empty.
                val text = connection.errorStream?.use { it.readBytes().decodeToString() }.orEmpty()
                // An error body that is not an ApiError becomes code "http_<status>": a 502 with
                // an HTML page gives "http_502" with that page as the message, and an empty body
                // gives the message "HTTP 502".
                val error = runCatching { json.decodeFromString<ApiError>(text) }
                    .getOrElse { ApiError("http_$status", text.ifBlank { "HTTP $status" }) }
                throw ApiException(status, error)
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * URLEncoder encodes spaces as '+', which a path keeps literally, so they are switched to %20:
     * "a b/c" becomes "a%20b%2Fc", and a slash cannot add a path level.
     */
    private fun segment(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    private companion object {
        const val JSON_TYPE = "application/json"
        const val TIMEOUT_MILLIS = 15_000
    }
}

/** A refusal from the server; the message is the server's own ApiError text. */
class ApiException(val status: Int, val error: ApiError) : IOException(error.message)

@Serializable
data class RegisterRequest(
    val identifier: String,
    val password: String,
    val displayName: String,
    val deviceName: String,
    val identity: DevicePublicKeys,
)

@Serializable
data class LoginRequest(
    val identifier: String,
    val password: String,
    val deviceName: String,
    val identity: DevicePublicKeys,
)

@Serializable
data class AuthResponse(val userId: String, val familyId: String?, val displayName: String, val tokens: AuthTokens)

@Serializable
data class RefreshRequest(val refreshToken: String)

@Serializable
data class PushTokenRequest(val token: String)

@Serializable
data class EnvelopePage(val envelopes: List<MeshEnvelope>, val nextCursor: String?)

@Serializable
data class AttachmentReceipt(val objectId: String, val byteCount: Int, val sha256: String)

@Serializable
data class AppUpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val byteCount: Long,
)

@Serializable
data class IceServersResponse(val servers: List<IceServerConfig>)

/**
 * username and credential default to null, so server entries without them still decode.
 */
@Serializable
data class IceServerConfig(val urls: List<String>, val username: String? = null, val credential: String? = null)

/**
 * With no properties it encodes as {}, so createInvite still sends a JSON body.
 */
@Serializable
class EmptyRequest

@Serializable
data class CreateFamilyRequest(val name: String)

@Serializable
data class JoinFamilyRequest(val token: String)

/** role is "OWNER" for the family's creator and "ADULT" for those who joined. */
@Serializable
data class FamilyResponse(val familyId: String, val name: String, val role: String)

@Serializable
data class FamilyDetails(
    val familyId: String,
    val name: String,
    val role: String,
    val members: List<MemberSummary>,
    val devices: List<DeviceSummary>,
)

@Serializable
data class InviteResponse(val token: String, val link: String, val expiresAt: Long)

@Serializable
data class MemberSummary(
    val userId: String,
    val displayName: String,
    val role: String,
    val avatarUrl: String? = null,
    val lastSeenAt: Long? = null,
)

@Serializable
data class DeviceSummary(
    val deviceId: String,
    val userId: String,
    val displayName: String?,
    val encryptionKeysetJson: String,
    val signingKeysetJson: String,
    val fingerprint: String,
    val lastSeenAt: Long? = null,
    val revokedAt: Long? = null,
) {
    /**
     * name defaults to the server's displayName but can be overridden; trustedAt comes from the
     * caller, while revokedAt is copied from the server's answer.
     */
    fun toDeviceKey(trustedAt: Long?, name: String? = displayName) = DeviceKeyEntity(
        deviceId = deviceId,
        userId = userId,
        encryptionKeysetJson = encryptionKeysetJson,
        signingKeysetJson = signingKeysetJson,
        fingerprint = fingerprint,
        trustedAt = trustedAt,
        revokedAt = revokedAt,
        displayName = name,
    )
}

@Serializable
data class CreateGroupRequest(val title: String, val memberUserIds: List<String>)

@Serializable
data class GroupMembersRequest(val memberUserIds: List<String>)

@Serializable
data class GroupSummary(
    val id: String,
    val familyId: String,
    val title: String,
    val createdByUserId: String,
    val memberUserIds: List<String>,
    val memberNames: Map<String, String>,
)

@Serializable
data class AvatarResponse(val avatarUrl: String)
