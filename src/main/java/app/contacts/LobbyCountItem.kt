package app.contacts

class LobbyCountItem(var count: Int) : TitledItem {
    override val title: String
        get() = "\u0001"
    override val type: Int
        get() = 4

    companion object {
        /**
         * A shared instance whose count is 0.
         */
        private val EMPTY = LobbyCountItem(0)
        @JvmStatic
        val emptyInstance: LobbyCountItem
            get() = EMPTY
    }
}
