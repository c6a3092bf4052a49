package family.mesh.voice

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Caches the encrypted bytes of direct attachments in the app cache directory,
 * one file per object id, named by the SHA-256 hex digest of that id.
 */
@Singleton
class DirectAttachmentStore @Inject constructor(@ApplicationContext context: Context) {
    private val directory = File(context.cacheDir, "direct-attachments").apply { mkdirs() }

    fun put(objectId: String, encrypted: ByteArray) {
        // Only prefixed ids are cached; any other id throws IllegalArgumentException.
        require(objectId.startsWith(DIRECT_PREFIX))
        val target = fileFor(objectId)
        // Write then rename so an interrupted receive never looks complete.
        val temporary = File(directory, target.name + ".upload")
        FileOutputStream(temporary).use { it.write(encrypted) }
        // renameTo reports failure by returning false; the fallback copies with overwrite, and any
        // error becomes IllegalStateException.
        if (!temporary.renameTo(target)) {
            runCatching { temporary.copyTo(target, overwrite = true); temporary.delete() }
                .getOrElse { throw IllegalStateException("Cannot cache direct attachment") }
        }
    }

    /**
     * Unprefixed ids and missing files yield null instead of throwing.
     */
    fun get(objectId: String): ByteArray? = objectId.takeIf { it.startsWith(DIRECT_PREFIX) }
        ?.let(::fileFor)
        ?.takeIf(File::isFile)
        ?.readBytes()

    private fun fileFor(objectId: String): File {
        // Hashing yields a 64-character hex name, so ids containing '/' cannot escape the
        // directory.
        val digest = MessageDigest.getInstance("SHA-256").digest(objectId.encodeToByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(directory, digest)
    }

    companion object {
        const val DIRECT_PREFIX = "direct:"
    }
}
