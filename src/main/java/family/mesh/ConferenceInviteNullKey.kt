package family.mesh

// Default content type for the invite list items: none.
object ConferenceInviteNullKey : Function1<Any?, Void?> {
    /**
     * Returns null for every item, so all invite rows share one content type.
     */
    override fun invoke(it: Any?): Void? = null
}
