/*
 * A callable that does nothing, for places that require a handler.
 */
package family.mesh

internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
