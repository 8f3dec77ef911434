package app.contacts

class DividerItem() : TitledItem {
    override val title: String
        get() = "\u0006"
    override val type: Int
        get() = 6

    companion object {
        /**
         * One shared instance, so every divider row reuses the same object.
         */
        private val DIVIDER = DividerItem()
        @JvmStatic
        val dividerInstance: DividerItem get() = DIVIDER
    }
}
