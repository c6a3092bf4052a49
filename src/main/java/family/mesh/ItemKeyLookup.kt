package family.mesh

class ItemKeyLookup(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    /**
     * Index must be within items, or the list access throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
