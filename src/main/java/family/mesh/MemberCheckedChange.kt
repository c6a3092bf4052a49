package family.mesh

import androidx.compose.runtime.MutableState

import family.mesh.network.MemberSummary

/**
 * Checkbox handler for the create-group list. It adds the member's userId when checked and removes
 * its first occurrence when unchecked.
 */
internal class MemberCheckedChange(
    private val member: MemberSummary,
    private val selectedDelegate: MutableState<List<String>>,
) : Function1<Boolean, Unit> {
    override fun invoke(v: Boolean) {
        createGroupSetSelected(selectedDelegate, if (v) createGroupSelected(selectedDelegate) + member.userId else createGroupSelected(selectedDelegate) - member.userId)
    }
}
