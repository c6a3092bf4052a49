/*
 * Keeps the signed-in session, auth tokens, relay choice, sync cursor and emergency location owner
 * in a Preferences DataStore, and exposes them as a flow of SessionSnapshot. Every read and write
 * goes through the shared store from the sessionDataStore extension. Until ensureDeviceId has
 * stored an id, the flow makes up a new random device id on each emission. clearAuthentication
 * drops the account data and sync cursor but keeps the device id, relay settings and emergency
 * location owner.
 */
package family.mesh.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import dagger.hilt.android.qualifiers.ApplicationContext
import family.mesh.model.AuthTokens
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Keyed by files directory; computeIfAbsent yields at most one DataStore per file, since DataStore
 * treats two active instances over the same file as an error.
 */
private val sessionDataStores = ConcurrentHashMap<File, DataStore<Preferences>>()

/** One store per app files directory, so an app graph built over another context keeps its own session. */
internal val Context.sessionDataStore: DataStore<Preferences>
    get() = applicationContext.let { app ->
        sessionDataStores.computeIfAbsent(app.filesDir) { PreferenceDataStoreFactory.create { app.preferencesDataStoreFile("session") } }
    }

@Singleton
class SessionStore @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * These strings are the stored key names; renaming one leaves the value saved under the old
     * name unread.
     */
    private object Keys {
        val userId = stringPreferencesKey("user_id")
        val deviceId = stringPreferencesKey("device_id")
        val familyId = stringPreferencesKey("family_id")
        val displayName = stringPreferencesKey("display_name")
        val access = stringPreferencesKey("access_token")
        val refresh = stringPreferencesKey("refresh_token")
        val expires = longPreferencesKey("access_expires")
        val relay = booleanPreferencesKey("internet_relay")
        val relayDevice = stringPreferencesKey("trusted_relay_device")
        val syncCursor = stringPreferencesKey("sync_cursor")
        val emergencyLocationOwner = stringPreferencesKey("emergency_location_owner")
    }

    val session: Flow<SessionSnapshot> = context.sessionDataStore.data.map { p ->
        val access = p[Keys.access]
        val refresh = p[Keys.refresh]
        val userId = p[Keys.userId]
        // A fresh random id is used when none has been stored yet
        val deviceId = p[Keys.deviceId] ?: UUID.randomUUID().toString()
        val familyId = p[Keys.familyId]
        val displayName = p[Keys.displayName]
        // Tokens appear only when both access and refresh are stored; a missing expiry becomes 0L,
        // so a stored access and refresh pair with no expiry yields AuthTokens(access, refresh,
        // 0).
        val tokens = if (access != null && refresh != null) {
            AuthTokens(access, refresh, p[Keys.expires] ?: 0L)
        } else null
        SessionSnapshot(
            userId,
            deviceId,
            familyId,
            displayName,
            tokens,
            p[Keys.relay] ?: false,
            p[Keys.relayDevice],
            p[Keys.emergencyLocationOwner]
        )
    }

    /**
     * Reads the current preferences once; if no id is stored, it generates one, persists it, and
     * returns that same value.
     */
    suspend fun ensureDeviceId(): String {
        val prefs = context.sessionDataStore.data.first()
        prefs[Keys.deviceId]?.let { return it }
        val id = UUID.randomUUID().toString()
        context.sessionDataStore.edit { it[Keys.deviceId] = id }
        return id
    }

    /**
     * A null owner removes the key, so the snapshot reports null again.
     */
    suspend fun setEmergencyLocationOwner(userId: String?) {
        context.sessionDataStore.edit {
            if (userId == null) it.remove(Keys.emergencyLocationOwner)
            else it[Keys.emergencyLocationOwner] = userId
        }
    }

    suspend fun saveAuthenticated(
        userId: String,
        familyId: String?,
        displayName: String,
        tokens: AuthTokens
    ) {
        context.sessionDataStore.edit { p ->
            p[Keys.userId] = userId
            // A null familyId leaves any stored family untouched, unlike setFamily, where null
            // removes it.
            if (familyId != null) p[Keys.familyId] = familyId
            p[Keys.displayName] = displayName
            p[Keys.access] = tokens.accessToken
            p[Keys.refresh] = tokens.refreshToken
            p[Keys.expires] = tokens.expiresAt
        }
    }

    /**
     * Replaces only the three token fields; user, family and name stay as they are.
     */
    suspend fun updateTokens(tokens: AuthTokens) {
        context.sessionDataStore.edit { p ->
            p[Keys.access] = tokens.accessToken
            p[Keys.refresh] = tokens.refreshToken
            p[Keys.expires] = tokens.expiresAt
        }
    }

    suspend fun setFamily(familyId: String?) {
        context.sessionDataStore.edit {
            if (familyId == null) it.remove(Keys.familyId) else it[Keys.familyId] = familyId
        }
    }

    suspend fun configureRelay(enabled: Boolean, deviceId: String?) {
        context.sessionDataStore.edit {
            // The flag and the device are written in one edit, so session collectors see both
            // change together; a null device removes the stored one.
            it[Keys.relay] = enabled
            if (deviceId == null) it.remove(Keys.relayDevice) else it[Keys.relayDevice] = deviceId
        }
    }

    /**
     * A single read of the current value, not a subscription.
     */
    suspend fun syncCursor(): String? =
        context.sessionDataStore.data.first()[Keys.syncCursor]

    suspend fun saveSyncCursor(cursor: String) {
        context.sessionDataStore.edit { it[Keys.syncCursor] = cursor }
    }

    suspend fun clearAuthentication() {
        // All removals happen in one edit, so no session emission shows a half-cleared account;
        // afterwards syncCursor returns null.
        context.sessionDataStore.edit {
            it.remove(Keys.userId)
            it.remove(Keys.familyId)
            it.remove(Keys.displayName)
            it.remove(Keys.access)
            it.remove(Keys.refresh)
            it.remove(Keys.expires)
            it.remove(Keys.syncCursor)
        }
    }
}
