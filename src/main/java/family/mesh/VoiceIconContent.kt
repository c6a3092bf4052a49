/*
 * Draws the leading icon of a voice message: a small spinner while that message is the one
 * playing, otherwise a play arrow.
 */
package family.mesh

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import family.mesh.data.DisplayMessage

internal class VoiceIconContent(
    private val playingVoiceId: String?,
    private val message: DisplayMessage,
) {
    @Composable
    operator fun invoke() {
        // With playingVoiceId null, the spinner shows only if message.id is also null.
        if (playingVoiceId == message.id) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
        } else {
            // The content description is read by accessibility services, since the icon has no
            // text.
            Icon(Icons.Default.PlayArrow, contentDescription = "Воспроизвести голосовое сообщение")
        }
    }
}
