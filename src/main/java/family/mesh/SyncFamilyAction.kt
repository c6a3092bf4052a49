/*
 * Calls syncFamily on the receiver, which must be a MainViewModel or the cast throws.
 */
package family.mesh

import family.mesh.ui.MainViewModel

internal class SyncFamilyAction(
    private val receiver: Any,
) : Function0<Unit> {
    override fun invoke() {
        this.callSyncFamily()
    }

    public fun callSyncFamily() {
        (this.receiver as MainViewModel).syncFamily()
    }
}
