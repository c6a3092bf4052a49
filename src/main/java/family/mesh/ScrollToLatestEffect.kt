/*
 * Scrolls the list, with animation, to the last message when run as an effect.
 */
package family.mesh

import androidx.compose.foundation.lazy.LazyListState

import family.mesh.data.DisplayMessage

import kotlinx.coroutines.CoroutineScope

internal class ScrollToLatestEffect(
    private val messages: List<DisplayMessage>,
    private val listState: LazyListState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Skips an empty list, whose lastIndex would be -1.
        if (messages.isNotEmpty()) {
            listState.animateScrollToItem(index = messages.lastIndex)
        }
    }
}
