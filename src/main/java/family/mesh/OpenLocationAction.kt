/*
 * Opens the captured location in a maps app when invoked; with a null point, invoking does
 * nothing.
 */
package family.mesh

import android.content.Context

import family.mesh.model.LocationPayload

internal class OpenLocationAction(
    private val point: LocationPayload?,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        point?.let { payload ->
            openLocationInMaps(context, payload)
        }
    }
}
