/*
 * Wraps a call to locate as a no-argument function object. It captures the context, the permission
 * launcher and both state holders, so one value can be handed to any () -> Unit callback.
 */
package family.mesh

import android.content.Context
import android.location.Location
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class LocateAction(
    private val context: Context,
    private val permission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val errorState: MutableState<String?>,
    private val locationState: MutableState<Location?>,
) : () -> Unit {
    override fun invoke() {
        locate(context, permission, errorState, locationState)
    }
}
