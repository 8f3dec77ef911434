/*
 * Fills grid cells for the animated emoticon pages, showing each emoticon's icon and, when it has
 * one, a text label. Items are swapped in with setItems, and the caller refreshes the grid. Each
 * label view gets a layout listener that records the largest line count seen in this adapter and
 * pads shorter labels up to it, so the cells line up. The two nested interfaces let a host receive
 * clicks and long clicks on these cells.
 */
package app.emoticon;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cisco.im.intune.R;

import app.ui.emoticons.Emoticon;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the animated emoticon grid pages.
 *
 */
public class EmoticonAdapter extends BaseAdapter {

    /**
     * Replaced wholesale by setItems and read directly by getItem, so a position outside its range
     * throws from List.get.
     */
    private List<Emoticon> items = new ArrayList<>(0);

    /**
     * Highest label line count seen by any label of this adapter. It only grows, so once one label
     * wraps to two lines, every shorter label is set to two.
     */
    private int maxLineCount = 0;

    @Override
    public Emoticon getItem(int position) {
        return items.get(position);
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
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            convertView = layoutInflater.inflate(R.layout.emoticon_animate_item, parent, false);
        }

        final Emoticon emoticon = getItem(position);
        if (emoticon != null) {
            final ImageView iconView = (ImageView) convertView.findViewById(R.id.emoticon_image);
            iconView.setImageResource(emoticon.getIconResource());
            iconView.setContentDescription(emoticon.getName(parent.getContext()));

            final TextView labelView = (TextView) convertView.findViewById(R.id.emoticon_label);
            // Empty or missing labels are hidden with GONE so they take no room. Visibility is set
            // back to VISIBLE because the view may be recycled from a hidden one.
            if (TextUtils.isEmpty(emoticon.getLabel(parent.getContext()))) {
                labelView.setVisibility(View.GONE);
            } else {
                labelView.setVisibility(View.VISIBLE);
                labelView.setText(emoticon.getLabel(parent.getContext()));
                attachLineSync(labelView);
            }

            if (position == 0) {
                convertView.setId(R.id.fte_emoticon_id);
            }
        }
        return convertView;
    }

    private void attachLineSync(TextView target) {
        // The tag marks a label that already has a listener, so a recycled view passed through
        // getView again does not collect duplicates.
        if(target.getTag() == null) {
            LineCountSyncListener listener = new LineCountSyncListener(target);
            target.addOnLayoutChangeListener(listener);
            target.setTag(listener);
        }
    }

    final class LineCountSyncListener implements View.OnLayoutChangeListener {

        private final TextView target;

        LineCountSyncListener(TextView target) {
            this.target = target;
        }

        private void syncLineCount() {
            final int currentLine = target.getLineCount();
            if (currentLine > maxLineCount) {
                maxLineCount = currentLine;
            }
            // Worked case: labels of 1 and 2 lines lay out, and the second raises maxLineCount to
            // 2. The first, at 1 < 2, gets a posted setLines(2), which runs after the current
            // layout pass instead of inside the callback.
            if (maxLineCount > 0 && currentLine < maxLineCount) {
                target.post(new Runnable() {
                    @Override
                    public void run() {
                        target.setLines(maxLineCount);
                    }
                });
            }
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

            syncLineCount();
        }
    }

    public interface EmoticonClickListener {

        void onEmoticonClick(AdapterView<?> parent, View view, int position, long id);
    }

    public interface EmoticonLongClickListener {

        boolean onEmoticonLongClick(AdapterView<?> parent, View view, int position, long id);
    }
}
