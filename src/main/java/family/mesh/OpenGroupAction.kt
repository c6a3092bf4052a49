/*
 * Binds one group summary to the view model as a no-argument action that calls openGroup.
 */
package family.mesh

import family.mesh.network.GroupSummary
import family.mesh.ui.MainViewModel

internal class OpenGroupAction(
    private val viewModel: MainViewModel,
    private val group: GroupSummary,
) : () -> Unit {
    override fun invoke() {
        viewModel.openGroup(group)
    }
}
