/*
 * Binds one message to the onOpenAttachment callback as a no-argument action passing that message.
 */
package family.mesh

import family.mesh.data.DisplayMessage

internal class OpenAttachmentAction(
    private val onOpenAttachment: (DisplayMessage) -> Unit,
    private val message: DisplayMessage,
) : () -> Unit {
    override fun invoke() {
        onOpenAttachment(message)
    }
}
