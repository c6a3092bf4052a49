package family.mesh.network

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Whether background receiving is on. Kept in plain preferences so the widget can read and flip it
 * without the dependency graph; off until the user turns it on.
 */
object BackgroundModeStore {
    private const val PREFERENCES = "familymesh_background_mode"
    private const val KEY_ONLINE = "online"

    fun isOnline(context: Context): Boolean =
        preferences(context).getBoolean(KEY_ONLINE, false)

    /** The mode now and after each change, whoever writes it. */
    fun online(context: Context): Flow<Boolean> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> if (key == KEY_ONLINE) trySend(isOnline(context)) }
        preferences(context).registerOnSharedPreferenceChangeListener(listener)
        send(isOnline(context))
        awaitClose { preferences(context).unregisterOnSharedPreferenceChangeListener(listener) }
    }

    fun setOnline(context: Context, online: Boolean) {
        preferences(context).edit().putBoolean(KEY_ONLINE, online).apply()
    }

    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
