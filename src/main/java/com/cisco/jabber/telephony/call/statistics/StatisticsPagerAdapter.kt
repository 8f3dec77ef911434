/*
 * Supplies ViewPager2 pages of CallStatisticsFragment, one per media index: one page when
 * audioOnly is set, two otherwise. resolveMediaIndex turns a page position into a media index and
 * pins it to 1 for audio-only calls. attachTabs links a TabLayout whose tab titles come from
 * getPageTitle.
 */
package com.cisco.jabber.telephony.call.statistics

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.cisco.im.intune.R
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class StatisticsPagerAdapter(
    fm: FragmentManager,
    private val audioOnly: Boolean,
    private val activity: FragmentActivity
) : FragmentStateAdapter(fm, activity.lifecycle) {

    override fun createFragment(position: Int): Fragment {
        val mediaIndex = resolveMediaIndex(position)
        return CallStatisticsFragment.newInstance(mediaIndex)
    }

    companion object {}

    override fun getItemCount(): Int = if (audioOnly) {
        1
    } else {
        2
    }

    /**
     * Media index 1 gets the audio tab title and any other index gets the video title, so an
     * audio-only single page is titled audio.
     */
    fun getPageTitle(position: Int): CharSequence? {
        return if (resolveMediaIndex(position) == 1) {
            activity.resources.getString(R.string.call_statistics_tab_audio)
        } else {
            activity.resources.getString(R.string.call_statistics_tab_video)
        }
    }

    fun resolveMediaIndex(position: Int): Int {
        return if (audioOnly) {
            1
        } else {
            position
        }
    }

    fun attachTabs(
        viewPager: ViewPager2,
        layout: TabLayout?
    ) {
        // A null layout attaches no tabs; otherwise the mediator is attached at once and labels
        // each tab by position.
        layout?.let { tabLayout ->
            TabLayoutMediator(
                tabLayout,
                viewPager
            ) { tab, position ->
                tab.text = getPageTitle(position)
            }.attach()
        }
    }
}
