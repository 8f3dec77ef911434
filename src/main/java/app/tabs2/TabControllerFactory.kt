/*
 * Builds tab controllers. It finds the TabLayout and ViewPager2 in the given view and hands them,
 * with the tab list, to createController. createController currently always returns a
 * ViewPagerTabController.
 */
package app.tabs2

import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.cisco.im.intune.R
import com.google.android.material.tabs.TabLayout
import kotlin.jvm.JvmStatic

object TabControllerFactory {
    @JvmStatic
    fun create(fragment: Fragment, view: View, tabs: List<TabItem>): TabController {
        // Both views must exist in the given layout before the controller is built, because its
        // constructor wires them immediately.
        val tabLayout: TabLayout = view.requireViewById(R.id.tabLayout)
        val viewPager: ViewPager2 = view.requireViewById(R.id.viewpager)
        return createController(fragment, tabLayout, viewPager, tabs)
    }

    fun createController(
        fragment: Fragment,
        tabLayout: TabLayout,
        viewPager: ViewPager2,
        tabs: List<TabItem>
    ): TabController {
        return ViewPagerTabController(fragment, tabLayout, viewPager, tabs)
    }
}
