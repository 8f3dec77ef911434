/*
 * Spinner adapter that lists the contact groups plus one trailing add-new-group entry. The names
 * come from ContactUtils.getNameList() into a static list shared by all instances, reloaded on
 * construction and on every notifyDataSetChanged. selectedGroup holds the text the fragment
 * passes, its search query. A group is checked and disabled when ContactUtils reports that text as
 * being in it, and every group is disabled when the text is the user's own uri.
 */
package app.group;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.ContactUtils;

import java.util.List;

public class GroupNameAdapter extends BaseAdapter {
    private static final int TYPE_GROUPNAME_WITHCHECKICON = 0;
    private static final int TYPE_ADDGROUP_WITHPLUSICON = 1;
    private final LayoutInflater inflater;
    private final Activity activity;
    /**
     * Static, so a new adapter instance replaces the names that any other instance sees.
     */
    private static List<String> groupNames;
    private String selectedGroup;

    public GroupNameAdapter(final Activity activity, final String selectedGroup) {
        super();
        groupNames = ContactUtils.getNameList();
        this.activity = activity;
        setSelectedGroup(selectedGroup);
        inflater = LayoutInflater.from(activity);
    }

    /**
     * The position just past the names is the add-new-group row; with 3 groups that is position 3.
     */
    public int getItemType(final int position) {
        return position == groupNames.size() ? TYPE_ADDGROUP_WITHPLUSICON : TYPE_GROUPNAME_WITHCHECKICON;
    }

    @Override
    public String getItem(final int position) {
        return position < groupNames.size() ? groupNames.get(position) :
                activity.getResources().getString(R.string.contact_add_new_group);
    }

    /**
     * Only stored; dropdown rows and isEnabled read it on their next call.
     */
    public void setSelectedGroup(final String groupName) {
        selectedGroup = groupName;
    }

    @Override
    public int getCount() {
        return groupNames.size() + 1;
    }

    @Override
    public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
        final int viewType = getItemType(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_contact_add_dropdown_groupname_with_checkicon, parent, false);
        }

        final String groupName = getItem(position);
        final TextView groupNameTv = (TextView) convertView.findViewById(R.id.text_groupname);
        groupNameTv.setText(groupName);
        final ImageView checkicon = (ImageView) convertView.findViewById(R.id.icon_groupcheck);
        switch (viewType) {
            case TYPE_ADDGROUP_WITHPLUSICON:
                groupNameTv.setTextColor(activity.getColor(R.color.text_color_c8));
                checkicon.setVisibility(View.GONE);
                break;
            case TYPE_GROUPNAME_WITHCHECKICON:
                if (ContactUtils.isInGroup(groupName, selectedGroup)) {
                    groupNameTv.setTextColor(activity.getColor(R.color.text_color_c4));
                    checkicon.setVisibility(View.VISIBLE);
                    convertView.setContentDescription(groupName + " " +
                            activity.getResources().getString(R.string.acc_checked) + " " +
                            activity.getResources().getString(R.string.acc_disabled));
                } else if (ContactUtils.isSelfUri(selectedGroup)) {
                    groupNameTv.setTextColor(activity.getColor(R.color.text_color_c4));
                    checkicon.setVisibility(View.GONE);
                    convertView.setContentDescription(groupName + " " +
                            activity.getResources().getString(R.string.acc_disabled));
                } else {
                    groupNameTv.setTextColor(activity.getColor(R.color.text_color_c1));
                    checkicon.setVisibility(View.GONE);
                }
                break;
            default:
        }
        return convertView;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_contact_search_groupname, parent, false);
        }
        final TextView groupNameTv = (TextView) convertView.findViewById(R.id.text);
        final String groupName = getItem(position);
        groupNameTv.setText(groupName);
        return convertView;
    }

    @Override
    public boolean isEnabled(final int position) {
        final String groupName = getItem(position);
        final boolean addToGroup = ContactUtils.isInGroup(groupName, selectedGroup);
        // The add-new-group entry is always enabled; any other group is disabled when the selected
        // text is in it or is the user's own uri.
        return (position == groupNames.size()) || (!addToGroup && !ContactUtils.isSelfUri(selectedGroup));
    }

    @Override
    public void notifyDataSetChanged() {
        groupNames = ContactUtils.getNameList();
        super.notifyDataSetChanged();
    }

}
