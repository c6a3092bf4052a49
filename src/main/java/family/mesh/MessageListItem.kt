/*
 * Renders one chat message from items as a bubble inside a lazy list, chosen by the index the list
 * passes in. Whether the sender matches ownUserId decides the row alignment, bubble colour, corner
 * shape and border. A long press hands the message, the shared selection state and the edit text
 * to MessageLongPressAction. The bubble's content, voice playback and attachment opening are left
 * to MessageBody.
 */
package family.mesh

import android.content.Context

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import family.mesh.data.DisplayMessage

class MessageListItem(
    private val items: List<DisplayMessage>,
    private val ownUserId: String?,
    private val selectedMessage: MutableState<DisplayMessage?>,
    private val editText: MutableState<String>,
    private val context: Context,
    private val onPlayVoice: (DisplayMessage) -> Unit,
    private val playingVoiceId: String?,
    private val onOpenAttachment: (DisplayMessage) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this lookup throws.
        val message = items[index]
        // With a null ownUserId, a message counts as own only if its sender id is also null.
        val isOwn = message.senderUserId == ownUserId
        
        val cardColor = when {
            // The SOS check comes first, so an SOS message sent by the user still gets the error
            // colour rather than the own colour.
            message.kind.name == "SOS" -> MaterialTheme.colorScheme.errorContainer
            isOwn -> MaterialTheme.colorScheme.primaryContainer
            else -> MaterialTheme.colorScheme.surface
        }
        androidx.compose.foundation.layout.Row(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            horizontalArrangement = if (isOwn) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            androidx.compose.material3.Card(
                modifier = androidx.compose.ui.Modifier
                    .widthIn(max = 350.dp)
                    .combinedClickable(
                        onLongClick = remember(message) { MessageLongPressAction(message, selectedMessage, editText) },
                        onClick = {}
                    ),
                shape = if (isOwn) RoundedCornerShape(22.dp, 22.dp, 6.dp, 22.dp) else RoundedCornerShape(22.dp, 22.dp, 22.dp, 6.dp),
                colors = CardDefaults.cardColors(containerColor = cardColor),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                border = if (isOwn) null else BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            ) {
                MessageBody(message, context, isOwn, onPlayVoice, playingVoiceId, onOpenAttachment)
            }
        }
    }
}
