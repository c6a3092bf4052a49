/*
 * Fills a create-group member card with a row holding a checkbox and the member's display name.
 * CreateGroupItemContent builds it with a checked value it has already read from selectedUserIds.
 * The checkbox toggle is a remembered MemberCheckedChange that updates that shared selection. The
 * card scope parameter is not used.
 */
package family.mesh

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import family.mesh.network.MemberSummary

/**
 * CreateGroupItemContent makes a new instance each time it composes the card content.
 */
internal class MemberCardContent(
    private val checked: Boolean,
    private val selectedUserIds: MutableState<List<String>>,
    private val member: MemberSummary,
) {
    @OptIn(InternalComposeApi::class)
    @Composable
    operator fun invoke(
        cardScope: ColumnScope,
    ) {
        val composer: Composer = currentComposer
        val changed = 0
        sourceInformation(composer, "C1305@57914L737:MainActivity.kt#h9guyx")
        // changed is fixed at 0, so changed and 0x11 is 0, never 0x10: the body runs and the
        // second argument is 0.
        if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-870540094, changed, -1, "family.mesh.CreateGroupDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:1305)")
            }
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Recreate the toggle handler only when the selection state or member changes.
                val onCheckedChange = remember(selectedUserIds, member) { MemberCheckedChange(member, selectedUserIds) }
                // The box shows the constructor's checked value, not a live read of
                // selectedUserIds.
                Checkbox(checked = checked, onCheckedChange = onCheckedChange)
                // weight(1f) gives the name the row width left after the checkbox.
                Text(text = member.displayName, modifier = Modifier.weight(1f))
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
