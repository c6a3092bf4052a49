/*
 * Maps any item to a null key, so no item gets its own key.
 */
package family.mesh

private object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
