package family.mesh

// Default content type for the group member list items: none.
object CreateGroupNullContentType : Function1<Any?, Void?> {
    /**
     * Returns null for every item, so all member rows share one content type.
     */
    override fun invoke(it: Any?): Void? = null
}
