/*
 * Maps an index to the content type that contentType gives items[index].
 */
package family.mesh

class CreateGroupContentTypeAt(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
