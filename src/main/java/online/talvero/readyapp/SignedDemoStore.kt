/*
 * Keeps the demo record (state, used foreground time, boot count) in private shared preferences,
 * signed with HMAC-SHA256 under a random key kept in the app's no-backup storage. Both are scoped
 * by the product id's hash. A fresh install starts a new demo; a record whose signature does not
 * match (changed, or its key gone) is read as an expired demo.
 */
package online.talvero.readyapp

import android.content.Context
import android.provider.Settings
import android.util.Base64
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal data class DemoRecord(
    val state: ReadyAppState,
    val usedMillis: Long,
    val bootCount: Int,
)

internal class SignedDemoStore(context: Context, private val productId: String) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("mn_demo_${productId.hashCode()}", Context.MODE_PRIVATE)
    private val keyFile = File(appContext.noBackupFilesDir, "mn_demo_${productId.hashCode()}.key")

    fun load(): DemoRecord {
        val signature = prefs.getString("signature", null)
            ?: return DemoRecord(ReadyAppState.DEMO, 0L, currentBootCount())
        val used = prefs.getLong("used", 0L)
        val record = runCatching {
            DemoRecord(ReadyAppState.valueOf(prefs.getString("state", null)!!), used, prefs.getInt("boot", 0))
        }.getOrNull()
        val key = if (keyFile.exists()) keyFile.readBytes() else null
        if (record != null && key != null &&
            MessageDigest.isEqual(sign(record, key).toByteArray(), signature.toByteArray())
        ) return record
        return DemoRecord(ReadyAppState.DEMO_EXPIRED, used.coerceAtLeast(0L), currentBootCount())
    }

    fun save(record: DemoRecord) {
        // commit writes synchronously, so the record is persisted when save returns.
        prefs.edit()
            .putString("state", record.state.name)
            .putLong("used", record.usedMillis)
            .putInt("boot", record.bootCount)
            .putString("signature", sign(record, key()))
            .commit()
    }

    /**
     * The number of device boots, 0 where the platform does not count them.
     */
    fun currentBootCount(): Int =
        Settings.Global.getInt(appContext.contentResolver, Settings.Global.BOOT_COUNT, 0)

    private fun sign(record: DemoRecord, key: ByteArray): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        val signed = "$productId|${record.state.name}|${record.usedMillis}|${record.bootCount}"
        return Base64.encodeToString(mac.doFinal(signed.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /**
     * The signing key is created on first save and reused afterward.
     */
    private fun key(): ByteArray {
        if (keyFile.exists()) return keyFile.readBytes()
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        keyFile.parentFile?.mkdirs()
        keyFile.writeBytes(key)
        return key
    }
}
