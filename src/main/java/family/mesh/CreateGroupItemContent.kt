/*
 * Renders one create-group member row for a lazy list from the item scope and index. After
 * recording whether scope and index changed, it either skips to the group end or casts
 * items[index] to MemberSummary. It then reads whether that member is selected and hands the
 * checked value, the selection state and the member to MemberCardContent to fill the card.
 */
package family.mesh

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import family.mesh.network.MemberSummary

/**
 * Draws one create-group member row and reads its checked state from selectedUserIds.
 */
class CreateGroupItemContent(
    private val items: List<Any>,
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
        var dirty = changed
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Track whether the item scope or index changed since the last composition.
        if (changed and 0x6 == 0) {
            // changed is fixed at 0, so both checks always run and each sets one bit for scope and
            // one for index.
            dirty = dirty or (if (composer.changed(scope)) 0x4 else 0x2)
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // dirty and 0x93 never equals 0x92 here, so the first argument is true and the second is
        // 0.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Throws ClassCastException if the item at this index is not a MemberSummary.
            val member = items[index] as MemberSummary
            composer.startReplaceGroup(-446960410)
            sourceInformation(composer, "CN(member)*1304@57849L11,1304@57807L71,1304@57880L801,1304@57780L901:MainActivity.kt#h9guyx")
            // This value goes to MemberCardContent, which shows it as given.
            val checked: Boolean = createGroupSelected(selectedUserIds).contains(member.userId)
            Card(
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
                content = { MemberCardContent(checked, selectedUserIds, member)(this) },
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
