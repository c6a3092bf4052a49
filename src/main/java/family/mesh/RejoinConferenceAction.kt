/*
 * Calls rejoinConference on the receiver, which must be a MainViewModel or the cast throws.
 */
package family.mesh

import family.mesh.ui.MainViewModel

internal class RejoinConferenceAction(
    private val receiver: Any,
) : Function0<Unit> {
    override fun invoke() {
        this.callRejoinConference()
    }

    public fun callRejoinConference() {
        (this.receiver as MainViewModel).rejoinConference()
    }
}
