/*
 * Keeps the tab selection and the pager's current group in step in both directions. When the pager
 * moves into another group, that group's tab is selected. When a tab is tapped, the pager moves to
 * the first page of that tab's group.
 */
package app.emoticon;

import com.google.android.material.tabs.TabLayout;

/**
 * Keeps the tab selection and the pager's current group in step.
 */
public class TabPagerSync implements GridPagerAdapter.PageChangeListener, TabLayout.OnTabSelectedListener {

    private TabLayout tabLayout;

    private GridPagerAdapter pager;

    private boolean suppressTabSelect;

    public TabPagerSync(GridPagerAdapter pager) {
        this.pager = pager;
        this.pager.setPageListener(this);
    }

    @Override
    public void onPageChanged(int page) {

        // The flag marks this selection as pager-driven, so onTabSelected does not jump the pager
        // back to the group's first page.
        if (tabLayout != null && tabLayout.getSelectedTabPosition() != page) {
            suppressTabSelect = true;
            tabLayout.getTabAt(page).select();
        }
    }

    public void attachTabLayout(TabLayout tabLayout) {

        this.tabLayout = tabLayout;
        // Tabs are added before the selection listener is registered, so selections made while the
        // tabs are being added do not move the pager.
        for (int i = 0; i < pager.getGroupCount(); i++) {
            tabLayout.addTab(tabLayout.newTab().setCustomView(pager.createTabView(this.tabLayout.getContext(), i)));
        }
        tabLayout.addOnTabSelectedListener(this);
    }

    public int getSelectedPosition() {

        return tabLayout.getSelectedTabPosition();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

        if (pager != null && !isSuppressed()) {
            int offset = pager.getGroupStart(tab.getPosition());
            if (pager.getPager() != null) {
                pager.getPager().setCurrentItem(offset);
            }
        }
        // Cleared after every selection, so only the one pager-driven selection is skipped.
        suppressTabSelect = false;
    }

    public boolean isSuppressed() {
        return suppressTabSelect;
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
