/*
 * Binds one message to a playback callback, so invoking it plays that message.
 */
package family.mesh

import family.mesh.data.DisplayMessage

internal class PlayVoiceAction(
    private val onPlayVoice: (DisplayMessage) -> Unit,
    private val message: DisplayMessage,
) : () -> Unit {
    override fun invoke() {
        onPlayVoice(message)
    }
}
