/*
 * Checkbox handler for a create-group member: checking appends member.userId to the current
 * selection, and unchecking removes its first occurrence, with each change written through
 * createGroupSetSelected.
 */
package family.mesh

import androidx.compose.runtime.MutableState

import family.mesh.network.MemberSummary

internal class MemberCheckedChange(
    private val member: MemberSummary,
    private val selectedUserIds: MutableState<List<String>>,
) : Function1<Boolean, Unit> {
    override fun invoke(v: Boolean) {
        createGroupSetSelected(selectedUserIds, if (v) createGroupSelected(selectedUserIds) + member.userId else createGroupSelected(selectedUserIds) - member.userId)
    }
}
