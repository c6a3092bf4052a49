/*
 * Checks a remote manifest for a newer APK at most once every six hours unless forced, caches it
 * in shared preferences and publishes an update state through a StateFlow. downloadAndInstall
 * reuses an already verified file or enqueues a DownloadManager download, polls it into progress
 * updates, checks size and SHA-256, then hands the APK to the system installer through a
 * FileProvider URI. Without install permission, the state is marked as awaiting permission and the
 * settings screen opens, and resumeInstallationIfReady continues later. All work runs on one IO
 * scope, and checkJob and downloadJob keep at most one check and one download active.
 */
package family.mesh.update

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import dagger.hilt.android.qualifiers.ApplicationContext
import family.mesh.BuildConfig
import family.mesh.network.AppUpdateManifest
import family.mesh.network.FamilyMeshApi
import java.io.File
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

@Singleton
class AppUpdateManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: FamilyMeshApi,
) {
    /**
     * SupervisorJob keeps one failed check or download from cancelling the scope, so later
     * launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    private val _state = MutableStateFlow<AppUpdateState?>(null)
    val state: StateFlow<AppUpdateState?> = _state.asStateFlow()

    private var checkJob: Job? = null
    private var downloadJob: Job? = null

    fun checkForUpdate(force: Boolean = false) {
        // The cached manifest is published even when the interval skips the network check. It is
        // published only into an empty state, so download progress is never overwritten here.
        val cached = cachedManifest()?.takeIf(::isNewer)
        if (cached != null && _state.value == null) {
            _state.value = AppUpdateState(manifest = cached)
        }
        if (checkJob?.isActive == true) return
        val now = System.currentTimeMillis()
        // Example: a check at 10:00 and an unforced call at 15:00 give 5 h < 6 h, so the call
        // returns. A missing timestamp reads as 0, so the first call always checks.
        if (!force && now - preferences.getLong(KEY_LAST_CHECK, 0L) < CHECK_INTERVAL_MILLIS) return

        checkJob = scope.launch {
            // Only the success branch is handled, so a failed request leaves the last-check time
            // unchanged and the next call tries again.
            api.appUpdateManifest()
                .onSuccess { manifest ->
                    preferences.edit()
                        .putLong(KEY_LAST_CHECK, System.currentTimeMillis())
                        .putString(KEY_MANIFEST, api.json.encodeToString(manifest))
                        .apply()
                    // This replaces whatever state is current, including an active download state,
                    // with a fresh state, or with null when isNewer rejects the manifest.
                    _state.value = manifest.takeIf(::isNewer)?.let(::AppUpdateState)
                }
        }
    }

    fun dismiss() {
        _state.value = null
    }

    fun downloadAndInstall() {
        if (downloadJob?.isActive == true) return
        // Every later state in this coroutine is copied from this snapshot, so changes made
        // meanwhile, such as dismiss, get overwritten.
        val current = _state.value ?: return
        downloadJob = scope.launch {
            val dir = requireNotNull(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))
            val target = File(dir, "FamilyMesh-${current.manifest.versionName}.apk")
            // A previous file whose size and hash match is installed without downloading again.
            if (target.exists() && verify(target, current.manifest)) {
                _state.value = current.copy(downloading = false, progressPercent = 100, error = null)
                launchInstaller(target, current.manifest)
                return@launch
            }
            // A partial or mismatched file is removed so the download can reuse the same name.
            target.delete()
            _state.value = current.copy(downloading = true, progressPercent = 0, error = null)

            val downloadManager = context.getSystemService(DownloadManager::class.java)
            val request = DownloadManager.Request(Uri.parse(current.manifest.apkUrl))
                .setTitle("FamilyMesh ${current.manifest.versionName}")
                .setDescription("Загрузка обновления")
                .setMimeType(APK_MIME)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(false)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, target.name)
            val downloadId = downloadManager.enqueue(request)

            // The loop ends only on success or failure; a missing download row is reported as
            // failure by query.
            while (true) {
                val status = downloadManager.query(downloadId)
                when (status.status) {
                    DownloadManager.STATUS_SUCCESSFUL -> break
                    DownloadManager.STATUS_FAILED -> {
                        _state.value = current.copy(error = "Не удалось скачать обновление")
                        return@launch
                    }
                    else -> _state.value = current.copy(downloading = true, progressPercent = status.progressPercent)
                }
                delay(750)
            }

            // A download reported as successful is still rejected unless its size and hash match
            // the manifest.
            if (verify(target, current.manifest)) {
                _state.value = current.copy(downloading = false, progressPercent = 100, error = null)
                launchInstaller(target, current.manifest)
            } else {
                target.delete()
                _state.value = current.copy(error = "Проверка загруженного APK не пройдена")
            }
        }
    }

    fun resumeInstallationIfReady() {
        val pending = _state.value ?: return
        // Nothing happens unless launchInstaller parked the state as awaiting permission and the
        // permission has now been granted.
        if (!pending.awaitingInstallPermission || !canInstallPackages()) return
        val target = File(
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            "FamilyMesh-${pending.manifest.versionName}.apk",
        )
        scope.launch {
            // The file is checked again before installing. On a mismatch, the state stays as it
            // was.
            if (verify(target, pending.manifest)) launchInstaller(target, pending.manifest)
        }
    }

    /**
     * The Main dispatcher is used because activities are started from here.
     */
    private suspend fun launchInstaller(apk: File, manifest: AppUpdateManifest) = withContext(Dispatchers.Main) {
        if (!canInstallPackages()) {
            // A new state is built rather than copied, so downloading is false and progress is 100
            // whatever came before.
            _state.value = AppUpdateState(
                manifest = manifest,
                progressPercent = 100,
                awaitingInstallPermission = true,
                error = "Разрешите FamilyMesh устанавливать обновления и вернитесь в приложение",
            )
            context.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            return@withContext
        }
        // The authority is the package name plus ".files". The read grant lets the installer open
        // the content URI.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", apk)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, APK_MIME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    /**
     * This returns whether the user allowed this app to install unknown packages.
     */
    private fun canInstallPackages(): Boolean = context.packageManager.canRequestPackageInstalls()

    /**
     * Any decoding error yields null, so an unreadable cached value is simply ignored.
     */
    private fun cachedManifest(): AppUpdateManifest? =
        preferences.getString(KEY_MANIFEST, null)?.let { encoded ->
            runCatching { api.json.decodeFromString<AppUpdateManifest>(encoded) }.getOrNull()
        }

    // Accept only newer builds served from the update host with a well-formed SHA-256.
    private fun isNewer(manifest: AppUpdateManifest): Boolean = manifest.versionCode > BuildConfig.VERSION_CODE &&
        manifest.apkUrl.startsWith("https://updates.example/") &&
        manifest.sha256.matches(Regex("[0-9a-fA-F]{64}"))

    /**
     * This member extension calls the DownloadManager.query(Query) overload through the parameter
     * type, not itself.
     */
    private fun DownloadManager.query(downloadId: Long): DownloadStatus =
        query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
            if (!cursor.moveToFirst()) {
                return DownloadStatus(DownloadManager.STATUS_FAILED, null)
            }
            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            // Example: 3,000,000 of 12,000,000 bytes gives 25. A total of 0 or below gives null.
            val percent = if (total > 0) (downloaded * 100 / total).toInt().coerceIn(0, 100) else null
            return DownloadStatus(status, percent)
        }

    private fun verify(file: File, manifest: AppUpdateManifest): Boolean {
        // The cheap size comparison runs first, so a file of the wrong length is never hashed.
        if (!file.isFile || file.length() != manifest.byteCount) return false
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, 64 characters in all. The comparison ignores
        // case because the manifest hash may be uppercase.
        val actual = digest.digest().joinToString(separator = "") { "%02x".format(it) }
        return actual.equals(manifest.sha256, ignoreCase = true)
    }

    /**
     * status holds a DownloadManager STATUS_ constant.
     */
    private data class DownloadStatus(
        val status: Int,
        val progressPercent: Int?,
    )

    companion object {
        private const val PREFERENCES = "familymesh_updates"
        private const val KEY_LAST_CHECK = "last_check"
        private const val KEY_MANIFEST = "manifest"
        private const val APK_MIME = "application/vnd.android.package-archive"
        /**
         * 6 × 60 × 60 × 1,000 = 21,600,000 ms.
         */
        private const val CHECK_INTERVAL_MILLIS = 6 * 60 * 60 * 1_000L
    }
}
