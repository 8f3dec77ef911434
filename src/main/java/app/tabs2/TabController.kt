/*
 * Base class for tab controllers. It shows or hides the tab strip and leaves creating fragments
 * and selecting tabs to subclasses.
 */
package app.tabs2

import androidx.fragment.app.Fragment
import app.compat.ViewUtils
import com.google.android.material.tabs.TabLayout

abstract class TabController(private val tabLayout: TabLayout) {

    fun setTabsEnabled(enabled: Boolean) {
        ViewUtils.setVisibleOrGone(tabLayout, enabled);
    }

    abstract fun createFragment(position: Int): Fragment?

    abstract fun selectTab(position: Int)
}
