/*
 * Renders one conference invite row for a lazy list from the item scope and index. It records
 * whether scope and index changed, then either runs the body or skips to the group end. The body
 * casts items[index] to DeviceKeyEntity, takes the name from a matching entry in state.members,
 * and writes checkbox toggles back through conferenceInviteSetSelected.
 */
package family.mesh

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import family.mesh.data.DeviceKeyEntity
import family.mesh.network.MemberSummary
import family.mesh.ui.MainUiState

/**
 * Draws one conference invite row: a card with a checkbox and a display name. Selection is read
 * from and written to selectedUserIds.
 */
class ConferenceInviteItemContent(
    private val items: List<Any>,
    private val state: MainUiState,
    private val selectedUserIds: MutableState<List<String>>,
) {
    @OptIn(InternalComposeApi::class)
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val composer: Composer = currentComposer
        val changed = 0
        // changed is fixed at 0, so both checks below always run: scope sets 0x4 if it changed,
        // else 0x2, and index sets 0x20 if it changed, else 0x10.
        var dirty = changed
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Track whether the item scope or index changed since the last composition.
        if (changed and 0x6 == 0) {
            dirty = dirty or (if (composer.changed(scope)) 0x4 else 0x2)
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // dirty and 0x93 can only be 0, 0x2, 0x10 or 0x12, never 0x92, so the first argument is
        // true and the second is 0.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Throws ClassCastException if the item at this index is not a DeviceKeyEntity.
            val device = items[index] as DeviceKeyEntity
            // The endReplaceGroup call below must close this group on every path through the body.
            composer.startReplaceGroup(1113397127)
            sourceInformation(composer, "CN(device)*1407@62845L11,1407@62803L71,1407@62876L1027,1407@62776L1127:MainActivity.kt#h9guyx")
            // Read once per composition; the toggle handler reads the selection again rather than
            // using this value.
            val checked: Boolean = conferenceInviteSelected(selectedUserIds).contains(device.userId)
            val member: MemberSummary? = state.members.firstOrNull({ m -> m.userId == device.userId })
            // The name falls back from the member's displayName to the device's displayName to a
            // fixed literal, so it is never null.
            val displayName: String = member?.displayName ?: device.displayName ?: "\u0420\u043e\u0434\u0441\u0442\u0432\u0435\u043d\u043d\u0438\u043a"
            Card(
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
            ) {
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Checking appends device.userId and unchecking removes its first occurrence,
                    // e.g. [a, b] becomes [a, b, c] when c is checked and [b] when a is unchecked.
                    Checkbox(checked = checked, onCheckedChange = { v ->
                        conferenceInviteSetSelected(selectedUserIds, if (v) conferenceInviteSelected(selectedUserIds) + device.userId else conferenceInviteSelected(selectedUserIds) - device.userId)
                    })
                    Text(text = displayName, modifier = Modifier.weight(1f))
                }
            }
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Keeps this group's previous output without running the body.
            composer.skipToGroupEnd()
        }
    }
}
