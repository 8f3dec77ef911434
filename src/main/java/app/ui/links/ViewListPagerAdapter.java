/*
 * Pager adapter over a fixed list of pre-built views. Each page attaches its view to the container
 * and uses that view itself as the page key.
 */
package app.ui.links;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Simple adapter implementation to handler with {@link androidx.viewpager.widget.ViewPager} with Views.
 */
public class ViewListPagerAdapter extends PagerAdapter {
    private final List<View> views;

    public ViewListPagerAdapter(List<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        // A null list gives zero pages.
        return views == null ? 0 : views.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views.get(position));
        // Returning the view itself lets isViewFromObject match by equality and lets destroyItem
        // cast the key back to View.
        return views.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, @NonNull Object object) {
        return view.equals(object);
    }
}
