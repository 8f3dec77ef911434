package app.search.ui;

import android.view.View;
import android.widget.TextView;

import com.cisco.im.intune.R;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A header view that shows a section title in the search results.
 */

public class HeaderViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleView;

    public HeaderViewHolder(View view) {
        super(view);
        titleView = (TextView) view.findViewById(R.id.title);
        //Let's find the section title
    }

    public void bind(HeaderItem headerItem) {
        // getTitleRes returns a string resource id, so the resource overload of setText is used,
        // not the CharSequence one.
        titleView.setText(headerItem.getTitleRes());
    }
}
