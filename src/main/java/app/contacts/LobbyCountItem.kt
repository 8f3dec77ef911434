/*
 * Row item holding a mutable lobby count, with a fixed title and type code, plus a shared instance
 * whose count starts at zero.
 */
package app.contacts

class LobbyCountItem(var count: Int) : TitledItem {
    override fun getTitle(): String = "\u0001"
    override fun getType(): Int = 4

    companion object {
        private val EMPTY = LobbyCountItem(0)
        @JvmStatic
        val emptyInstance: LobbyCountItem
            get() = EMPTY
    }
}
