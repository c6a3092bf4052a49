/*
 * Draws one row of a group's member list. The row reads the user id at the given index and shows
 * that member's name from the group summary. It adds a close button only when management is
 * allowed, and that button passes the id to the removal callback.
 */
package family.mesh

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import family.mesh.network.GroupSummary

class GroupMemberItemContent(
    private val items: List<String>,
    private val group: GroupSummary,
    private val canManage: Boolean,
    private val onRemove: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val userId = items[index]
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        ) {
            // Ids with no entry in memberNames show a fixed fallback label rather than an empty
            // row.
            val name = group.memberNames[userId] ?: "Участник"
            Text(
                text = name,
                modifier = Modifier.weight(1f),
            )
            // The group's creator can never be removed.
            if (canManage && userId != group.createdByUserId) {
                // Keyed on the callback and the id, so the click action is rebuilt only when one
                // of them changes.
                val onClick = remember(onRemove, userId) { RemoveMemberAction(onRemove, userId) }
                IconButton(onClick = onClick) {
                    Icon(imageVector = Icons.Default.Close, contentDescription = null)
                }
            }
        }
    }
}
