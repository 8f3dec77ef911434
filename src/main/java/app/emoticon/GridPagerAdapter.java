package app.emoticon;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

/**
 * Pager adapter that splits the items of several groups into grid pages.
 */
public abstract class GridPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    private PageSplitter splitter;

    private int currentPage;

    public interface PageChangeListener {

        void onPageChanged(int position);
    }

    private ViewPager pager;

    private PageChangeListener pageListener;

    /**
     * Keyed by adapter position. Pages stay cached after destroyItem and are reused when they come
     * back.
     */
    private SparseArray<View> viewCache = new SparseArray<>();

    /**
     * Destroy a grid page
     * @param container The containing View from which the page will be removed.
     * @param position The page position to be removed.
     * @param object
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
    }

    /**
     * Return the items sublist on specified page
     * @param items
     * @param currentPosition group of the page
     * @param offset adapter position of the page
     * @param <E> items type
     * @return the items sublist on specified page
     */
    public <E> List<E> pageSublist(List<E> items, int currentPosition, int offset) {

        // Converts the adapter position into a page index within the group; returns null past the
        // group's last page.
        return PageSplitter.subPage(items, splitter.indexInGroup(offset), getPageSize(currentPosition));
    }

    /**
     * Split the items set in current group as pages
     * @return pages in each group
     */
    private int[] computeGroupPageCounts() {

        // One page count per group; a group with no items gets 0 pages and no tab pages.
        final int[] result = new int[getGroupCount()];
        for(int i=0; i < getGroupCount(); i++) {
            final int size = getItemCount(i);
            final int pageSize = getPageSize(i);
            final int pageCount = PageSplitter.pageCountFor(size, pageSize);
            result[i] = pageCount;
        }
        return result;
    }

    /**
     * Return the number of groups
     * @return
     */
    public abstract int getGroupCount();

    public abstract int getItemCount(int position);

    public int getGroupSize(int group) {

        return splitter.groupSize(group);
    }

    public int getOffsetInGroup(int position) {

        return splitter.indexInGroup(position);
    }

    public int getGroupSizeAt(int position) {

        return splitter.groupSizeAt(position);
    }

    public abstract View createTabView(Context context, int position);

    public abstract int getPageSize(int position);

    public abstract View createPage(ViewGroup container, int position, int offset);

    public abstract void bindPage(View rootView, int position, int offset);

    public int getPositionOf(int group, int indexInGroup) {
        return splitter.positionOf(group, indexInGroup);
    }

    public int getGroupStart(int group) {
        return splitter.groupStart(group);
    }

    /**
     * The splitter must exist before setAdapter, since getCount reads it. Page counts are fixed
     * here, so item counts changed later are not reflected until attach runs again.
     */
    public void attach(ViewPager pager) {
        this.pager = pager;
        splitter = new PageSplitter(computeGroupPageCounts());
        pager.setAdapter(this);
        pager.addOnPageChangeListener(this);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Create page for specified position
     * @param container The containing View in which the page will be shown.
     * @param position The page position to be instantiated.
     * @return
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View view = viewCache.get(position);
        int group = splitter.groupOf(position);
        // The tag holds the group index, which the click handlers read back. A cached page is
        // rebuilt if its position now falls in another group.
        if(view == null || ((Integer)view.getTag()).intValue() != group) {
            view = createPage(container, group, position);
            view.setTag(group);
            viewCache.put(position, view);
        }
        // Rebinds on every instantiation, so reused pages show the current items.
        bindPage(view, group, position);
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return splitter.getTotalCount();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        int group = splitter.groupOf(position);
        // The listener hears only group changes, not every page change within a group.
        if(currentPage != group) {
            currentPage = group;
            if (pageListener != null) {
                pageListener.onPageChanged(group);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public ViewPager getPager() {
        return pager;
    }

    public void setPageListener(PageChangeListener globalListener) {
        this.pageListener = globalListener;
    }
}
