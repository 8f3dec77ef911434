/*
 * Divider row item with a fixed title and type code, exposed as one shared instance.
 */
package app.contacts

class DividerItem() : TitledItem {
    override fun getTitle(): String = "\u0006"
    override fun getType(): Int = 6

    companion object {
        private val DIVIDER = DividerItem()
        @JvmStatic
        val dividerInstance: DividerItem get() = DIVIDER
    }
}
