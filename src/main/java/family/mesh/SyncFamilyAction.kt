package family.mesh

import family.mesh.ui.MainViewModel

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * Calls MainViewModel.syncFamily on the receiver. The returned Job is dropped, so callers cannot
 * await or cancel it.
 */
internal class SyncFamilyAction(
    receiver: Any,
) : AdaptedFunctionReference(0, receiver, MainViewModel::class.java, "syncFamily", "syncFamily()Lkotlinx/coroutines/Job;", 8), Function0<Unit> {
    override fun invoke() {
        this.callSyncFamily()
    }

    public fun callSyncFamily() {
        (this.receiver as MainViewModel).syncFamily()
    }
}
