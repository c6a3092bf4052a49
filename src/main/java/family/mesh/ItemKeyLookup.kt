package family.mesh

class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Maps a position to its item's key. Index must be within items, or the list access throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
