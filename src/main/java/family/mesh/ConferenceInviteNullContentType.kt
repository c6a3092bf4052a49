package family.mesh

// Default content type for the invite list items: none.
object ConferenceInviteNullContentType : Function1<Any?, Void?> {
    /**
     * Returns null for every item, so all invite rows share one content type.
     */
    override fun invoke(it: Any?): Void? = null
}
