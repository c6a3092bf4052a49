package family.mesh

class ItemContentTypeLookup(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    /**
     * Maps a list position to its item's content type; index must be in range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
