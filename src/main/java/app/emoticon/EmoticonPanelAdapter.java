/*
 * Backs each grid page of the first emoticon group with a fixed 18 cells. Cells 0 to 16 show the
 * page's emoticons from setItems, and cell 17 always shows the delete emoticon from
 * EmoticonManager. Cells past the page's item count return null and are disabled, so a short last
 * page shows blank cells that cannot be clicked.
 */
package app.emoticon;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cisco.im.intune.R;

import app.ui.emoticons.Emoticon;
import app.ui.emoticons.EmoticonManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the emoticon panel grid; the last cell is the delete key.
 *
 */
public class EmoticonPanelAdapter extends BaseAdapter {

    private List<Emoticon> items = new ArrayList<>(0);

    @Override
    public Emoticon getItem(int position) {
        // Position 17 is checked first so the delete key appears even on a short page; with 6
        // items, for example, cells 6 to 16 return null.
        if (position == 17) {
            return EmoticonManager.getDeleteEmoticon();
        } else if(position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    public void setItems(List<Emoticon> items) {
        this.items = items;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return 18;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView retval = (ImageView) convertView;
        if (retval == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            retval = (ImageView) layoutInflater.inflate(R.layout.imp_chat_emoticon_pannel_item, parent, false);

        }

        Emoticon item = getItem(position);
        if (item != null) {
            retval.setImageResource(item.getImageResource());
            retval.setContentDescription(item.getName(parent.getContext()));
        }
        return retval;
    }

    @Override
    public boolean isEnabled(int position) {

        // Keeps empty cells from producing clicks while the delete cell stays active.
        return position < items.size() || position == 17;
    }

    public interface PanelClickListener {

        void onPanelClick(AdapterView<?> parent, View view, int position, long id);
    }

    public interface PanelLongClickListener {

        boolean onPanelLongClick(AdapterView<?> parent, View view, int position, long id);
    }
}
