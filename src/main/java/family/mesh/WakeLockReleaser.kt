/*
 * Releases the wake lock on disposal, but only if the lock is non-null and currently held.
 */
package family.mesh

import android.os.PowerManager

import androidx.compose.runtime.DisposableEffectResult

class WakeLockReleaser(
    private val lock: PowerManager.WakeLock?,
) : DisposableEffectResult {
    override fun dispose() {
        if (lock?.isHeld == true) lock.release()
    }
}
