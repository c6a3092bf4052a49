package family.mesh

import family.mesh.ui.MainViewModel

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Calls MainViewModel.rejoinConference on the receiver. Any other receiver type throws
 * ClassCastException.
 */
internal class RejoinConferenceAction(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, MainViewModel::class.java, "rejoinConference", "rejoinConference()V", 0), Function0<Unit> {
    override fun invoke() {
        this.callRejoinConference()
    }

    public fun callRejoinConference() {
        (this.receiver as MainViewModel).rejoinConference()
    }
}
