/*
 * Marks the given message as the selected one and copies its body into the edit text, so editing
 * starts from the current wording.
 */
package family.mesh

import androidx.compose.runtime.MutableState

import family.mesh.data.DisplayMessage

internal class EditMessageAction(
    private val message: DisplayMessage,
    private val selectedMessage: MutableState<DisplayMessage?>,
    private val editText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedMessage.value = message
        editText.value = message.body
    }
}
