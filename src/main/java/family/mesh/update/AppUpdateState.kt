/*
 * Immutable snapshot of an app update: its manifest, download progress, install-permission wait
 * and any error.
 */
package family.mesh.update

import family.mesh.network.AppUpdateManifest

data class AppUpdateState(
    val manifest: AppUpdateManifest,
    val downloading: Boolean = false,
    val progressPercent: Int? = null,
    val awaitingInstallPermission: Boolean = false,
    val error: String? = null,
)
