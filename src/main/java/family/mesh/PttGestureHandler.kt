/*
 * Runs push-to-talk on each press. The record-audio permission is checked when the press begins.
 * If it is granted, the start callback runs, the handler suspends until the finger lifts or the
 * gesture is cancelled, and then the stop callback runs.
 */
package family.mesh

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.core.content.ContextCompat

// Push-to-talk: talking lasts while the press is held; without the microphone permission it is requested instead.
internal class PttGestureHandler(
    private val context: Context,
    private val microphonePermission: ManagedActivityResultLauncher<String, Boolean>,
    private val onPttStart: () -> Unit,
    private val onPttStop: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onPress = {
                val permissionState = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                if (permissionState != PackageManager.PERMISSION_GRANTED) {
                    // This press only asks for the permission; talking does not start on it.
                    microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
                } else {
                    onPttStart()
                    // The result, which tells a normal release from a cancellation, is ignored, so
                    // talking ends either way.
                    tryAwaitRelease()
                    onPttStop()
                }
            },
        )
    }
}
