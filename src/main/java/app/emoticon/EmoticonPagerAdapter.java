/*
 * Supplies the emoticon picker's ViewPager, with one tab per emoticon group whose emoticons the
 * GridPagerAdapter base splits across grid pages. Pages of group 0 use EmoticonPanelAdapter with
 * 17 emoticons per page, and every other group uses EmoticonAdapter with 8. createPage picks the
 * layout and adapter by group, and bindPage casts back to the same adapter type, so the two
 * branches must stay in step. Item clicks and long clicks from every page come back here and are
 * routed by the grid's group tag to the panel or emoticon listeners the host set.
 */
package app.emoticon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.cisco.im.intune.R;

import app.ui.emoticons.Emoticon;
import app.ui.emoticons.EmoticonGroup;
import app.ui.emoticons.EmoticonManager;

import java.util.List;

/**
 * Pager adapter showing one tab per emoticon group; the first group uses the panel grid.
 */
public class EmoticonPagerAdapter extends GridPagerAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private EmoticonPanelAdapter.PanelClickListener panelClickListener;

    private EmoticonAdapter.EmoticonClickListener emoticonClickListener;

    private EmoticonPanelAdapter.PanelLongClickListener panelLongClickListener;

    private EmoticonAdapter.EmoticonLongClickListener emoticonLongClickListener;

    /**
     * Groups in tab order; an index into this list is the group number used by the page and count
     * methods below.
     */
    private List<EmoticonGroup> tabs;

    public EmoticonPagerAdapter(List<EmoticonGroup> tabs) {
        this.tabs = tabs;
    }

    /**
     * position is the group and offset the global page position. pageSublist turns offset into the
     * page index within the group and slices that group's emoticons.
     */
    private List<Emoticon> getPageItems(int position, int offset) {
        final EmoticonGroup emoticonGroup = tabs.get(position);
        return pageSublist(emoticonGroup.getEmoticons(), position, offset);
    }

    @Override
    public void bindPage(View page, int position, int offset) {
        final GridView gridView = (GridView) page;
        final List<Emoticon> items = getPageItems(position, offset);

        if(position == 0) {
            final EmoticonPanelAdapter adapter = (EmoticonPanelAdapter) gridView.getAdapter();
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        } else {
            final EmoticonAdapter adapter = (EmoticonAdapter) gridView.getAdapter();
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public int getGroupCount() {

        return tabs.size();
    }

    @Override
    public int getItemCount(int group) {

        // Together with getPageSize this fixes how many pages a group gets: 20 emoticons at 8 per
        // page give 3 pages holding 8, 8 and 4.
        return tabs.get(group).getEmoticonCount();
    }

    @Override
    public View createTabView(Context context, int position) {
        if (context != null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(context);
            ImageView tabView = (ImageView) layoutInflater.inflate(R.layout.emoticon_tab_item_view, null);
            tabView.setImageResource(tabIcon(position));
            if (position == 1) {
                tabView.setId(R.id.fte_emoticon_tab_id);
            }
            tabView.setContentDescription(tabDescription(position));
            return tabView;
        } else {
            return null;
        }
    }

    @Override
    public int getPageSize(int group) {
        // 17 matches the panel adapter, where cell 17 of its 18 cells is the delete key. Changing
        // one without the other misaligns the pages and the delete cell.
        if (group == 0) {
            return 17;
        }
        return 8;
    }

    @Override
    public View createPage(ViewGroup parent, int group, int offset) {
        GridView gridView;
        if (group == 0) {
            gridView = (GridView) LayoutInflater.from(parent.getContext()).inflate(R.layout.emoticons_grid, parent, false);
            EmoticonPanelAdapter adapter = new EmoticonPanelAdapter();
            gridView.setAdapter(adapter);
        } else {
            gridView = (GridView) LayoutInflater.from(parent.getContext()).inflate(R.layout.emoticons_grid_animate, parent, false);
            EmoticonAdapter adapter = new EmoticonAdapter();
            gridView.setAdapter(adapter);
        }
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        return gridView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof GridView) {
            // The grid's tag is the group number set in GridPagerAdapter.instantiateItem. A tag of
            // 0 routes to the panel listener and any other group to the emoticon listener, and a
            // click with no matching listener is dropped.
            if(((Integer) parent.getTag()).intValue() == 0) {
                if (panelClickListener != null) {
                    panelClickListener.onPanelClick(parent, view, position, id);
                }
            } else {
                if(emoticonClickListener != null) {
                    emoticonClickListener.onEmoticonClick(parent, view, position, id);
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof GridView) {
            if (((Integer) parent.getTag()).intValue() == 0) {
                if (panelLongClickListener != null) {
                    return panelLongClickListener.onPanelLongClick(parent, view, position, id);
                }
            } else {
                if(emoticonLongClickListener != null) {
                    return emoticonLongClickListener.onEmoticonLongClick(parent, view, position, id);
                }
            }
        }
        // Returning false leaves the long click unconsumed when the parent is not a grid or no
        // matching listener is set.
        return false;
    }

    /**
     * Indexes EmoticonManager's group list rather than tabs, so it labels the right tab only while
     * that list has the same order as tabs.
     */
    public CharSequence tabDescription(int position) {
        return EmoticonManager.getGroups().get(position).getLabel();
    }

    public int tabIcon(int position) {
        return EmoticonManager.getGroups().get(position).getIconResource();
    }

    public void setEmoticonClickListener(EmoticonAdapter.EmoticonClickListener emoticonClickListener) {
        this.emoticonClickListener = emoticonClickListener;
    }

    public void setPanelClickListener(EmoticonPanelAdapter.PanelClickListener listener)
    {
        this.panelClickListener = listener;
    }

    public void setPanelLongClickListener(EmoticonPanelAdapter.PanelLongClickListener listener) {
        this.panelLongClickListener = listener;
    }

}
