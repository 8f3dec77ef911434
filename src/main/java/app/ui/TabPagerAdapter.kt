/*
 * Feeds a ViewPager2 with fragments registered by class, and can label a TabLayout from a parallel
 * list of titles. Each page is created lazily through the FragmentManager's FragmentFactory, with
 * its stored Bundle as arguments. addFragment appends to fragmentClasses and titles together,
 * which keeps their indices aligned so that page i and tab i match. Pages should be added before
 * attachTo hands the adapter to the pager, because nothing here notifies the adapter of changes.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class TabPagerAdapter(
    private val context: Context, private val fragmentManager: FragmentManager, lifecycle: Lifecycle
) : FragmentStateAdapter(fragmentManager, lifecycle) {

    /**
     * Entry i describes the page at position i, in step with titles.
     */
    private val fragmentClasses: MutableList<FragmentClass> = mutableListOf()

    constructor(fragment: Fragment) :
        this(fragment.requireContext(), fragment.childFragmentManager, fragment.lifecycle)

    constructor(fragmentActivity: FragmentActivity) :
        this(fragmentActivity, fragmentActivity.supportFragmentManager, fragmentActivity.lifecycle)

    private val titles: MutableList<String> = mutableListOf()

    override fun getItemCount(): Int = fragmentClasses.size

    override fun createFragment(position: Int): Fragment {
        val fragmentClass = fragmentClasses[position]
        val name = fragmentClass.f.name
        val args = fragmentClass.bundle
        // Using the factory means that new pages go through the same construction path the
        // FragmentManager uses for restored fragments.
        val fragment = fragmentManager.fragmentFactory.instantiate(context.classLoader, name)
        fragment.arguments = args
        return fragment
    }

    @JvmOverloads
    fun addFragment(f: Class<out Fragment>, args: Bundle? = null, title: String = "") {
        fragmentClasses.add(FragmentClass(f, args))
        titles.add(title)
    }

    // ViewPager2's FragmentStateAdapter tags its fragments as "f" + item id
    fun getFragmentAt(i: Int): Fragment? = fragmentManager.findFragmentByTag("f" + getItemId(i))

    private fun setTabText(self: TabPagerAdapter, tab: TabLayout.Tab, i: Int) {
        // TabLayoutMediator calls this for each tab; index i relies on titles being as long as
        // fragmentClasses, which addFragment maintains.
        tab.text = self.titles[i]
    }

    fun attachTo(viewPager: ViewPager2, tabs: TabLayout?) {
        viewPager.adapter = this
        // With a null TabLayout only the pager is wired, and the titles go unused.
        if (tabs != null) {
            TabLayoutMediator(tabs, viewPager) { tab, i -> setTabText(this, tab, i) }.attach()
        }
    }

    data class FragmentClass(val f: Class<out Fragment>, val bundle: Bundle?)
}
