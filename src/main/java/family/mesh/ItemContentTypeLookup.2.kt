package family.mesh

private class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Maps a position to its item's content type; index must lie within items.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
