/*
 * Binds one user id to a removal callback for use as a click handler.
 */
package family.mesh

internal class RemoveMemberAction(
    private val onRemove: (String) -> Unit,
    private val userId: String,
) : () -> Unit {
    override fun invoke() {
        onRemove(userId)
    }
}
