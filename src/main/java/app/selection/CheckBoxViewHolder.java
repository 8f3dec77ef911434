package app.selection;

import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;

/**
 * A view holder for an item layout that contains a check box with id R.id.check_box.
 */
public class CheckBoxViewHolder extends RecyclerView.ViewHolder {
    public CheckBox checkBox;

    public CheckBoxViewHolder(View itemView) {
        super(itemView);
        checkBox = itemView.findViewById(R.id.check_box);
        // Fails at construction so a wrong layout shows up here rather than as a null checkBox
        // during binding.
        if (checkBox == null) {
            throw new UnsupportedOperationException(
                "Layout should contain a check box with id R.id.check_box");
        }
    }
}
