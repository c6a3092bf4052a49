package family.mesh

/**
 * Shared do-nothing handler, reused wherever a click needs no action.
 */
private object NoOpAction : () -> Unit {
    override fun invoke() {}
}
