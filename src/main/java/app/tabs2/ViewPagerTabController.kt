/*
 * Links a TabLayout to a ViewPager2 through a TabPagerAdapter. The constructor adds one fragment
 * class per tab item, sets the adapter and attaches a mediator. Selecting a tab and getting
 * fragments both go through the pager and adapter.
 */
package app.tabs2

import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import app.ui.TabPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class ViewPagerTabController(
    fragment: Fragment,
    private val tabLayoutInstance: TabLayout,
    private val viewPager: ViewPager2,
    tabs: List<TabItem>
) : TabController(tabLayoutInstance) {

    private val adapter = TabPagerAdapter(fragment)

    init {
        // Set up fragments
        tabs.forEach { adapter.addFragment(it.fragmentClass) }

        // Set up viewPager
        viewPager.adapter = adapter

        // Titles are read by position from the same list used to add fragments, so tab i gets the
        // title of page i.
        val tabLayoutMediator = TabLayoutMediator(tabLayoutInstance, viewPager) { tab, position ->
            tab.text = tabs[position].title
        }
        // Attach runs after the adapter is set, so the mediator can build tabs from the adapter's
        // pages.
        tabLayoutMediator.attach()
    }

    override fun createFragment(position: Int): Fragment? {
        return adapter.getFragmentAt(position);
    }

    override fun selectTab(position: Int) {
        // Passing true animates the scroll to the page.
        viewPager.setCurrentItem(position, true)
    }
}
