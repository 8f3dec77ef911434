/*
 * Holds the views of one contact row and fills them from a ContactItem. bind() stores the item's
 * contact and tags the row with the item and this holder. It then runs the avatar, name, checkbox,
 * presence, move-icon and arrow steps, and rebuilds the accessibility description last.
 * setEditMode and setMoveListener set flags that these steps read, so they take effect on the next
 * bind(). The ContactBindable methods let later photo and presence updates refresh the row without
 * a full rebind.
 */
package com.cisco.jabber.contact.buddylist;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.ContactActionFragment;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.presence.PresenceLocationView;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.delegate.ContactHolder;
import com.cisco.jabber.system.widgets.AvatarLayout;
import com.cisco.jabber.utils.ContactUtils;

import java.util.List;

import app.compat.AccessibilityUtils;
import app.compat.AudioRouteState;
import app.compat.ViewUtils;
import app.startup.DynamicUIUtil;

public class ContactViewHolder extends RecyclerView.ViewHolder implements com.cisco.jabber.widget.update.ContactBindable
{
    public CheckBox checkBox;
    public ImageView moveIcon;

    private Contact contact;
    private boolean editMode;
    private boolean reorderable;
    AvatarLayout avatar;
    TextView displayName;
    PresenceLocationView presenceView;
    ImageView arrowView;

    /**
     * One click listener serves the row, the avatar and the arrow; bind() tags each of them with
     * the ContactItem so the listener can reach the row's data.
     */
    ContactViewHolder(View view, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener)
    {
        super(view);
        bindViews();
        view.setOnClickListener(onClickListener);
        avatar.setOnClickListener(onClickListener);
        arrowView.setOnClickListener(onClickListener);
        view.setOnLongClickListener(onLongClickListener);
    }

    private void setContact(Contact c) {
        contact = c;
    }

    /**
     * In edit mode the spoken row description is cleared; otherwise it joins the shown name with
     * the presence text. Action descriptions are set in both cases, naming call or chat according
     * to the current call mode.
     */
    private void updateContentDescription()
    {
        if (editMode)
        {
            itemView.setContentDescription("");
        }
        else
        {
            itemView.setContentDescription(ContactActionFragment.buildContentDescription(
                    displayName.getText(),
                    ContactUtils.getPresenceDescription(itemView.getContext(), contact)));
        }
        String actionHint = ContactActionFragment.isCallMode() ? itemView.getContext().getString(R.string.profile_call) : itemView.getContext().getString(R.string.profile_chat);
        String countDescription = JabberApplication.getApplication().getString(R.string.start_action_mode);
        AccessibilityUtils.setActionDescriptions(itemView, actionHint, countDescription);
    }

    private static int getMemberCount(ContactItem contactItem)
    {
        // Looks up this item's group in the delegate's member map; a group missing from the map
        // counts as zero members.
        List<ContactHolder> members = JcfServiceManager.getInstance().getContactManager().getBuddyListDelegate().getGroupMembers(true).get(contactItem.groupInfo);
        return members == null ? 0 : members.size();
    }

    private void bindViews()
    {
        checkBox = ViewUtils.findView(itemView, R.id.multiple_choice);
        avatar = ViewUtils.findView(itemView, R.id.contact_avatar);
        displayName = ViewUtils.findView(itemView, R.id.contact_display_name);
        presenceView = ViewUtils.findView(itemView, R.id.presence_location_view);
        arrowView = ViewUtils.findView(itemView, R.id.contact_profile_arrow);
        moveIcon = ViewUtils.findView(itemView, R.id.move_icon);
    }

    /**
     * Reordering is offered only in edit mode, with no active audio route, a writable contact
     * list, a non-directory group and a non-null, non-custom contact; the first failing check
     * returns false.
     */
    private boolean canMove(ContactItem contactItem)
    {
        if (!editMode)
        {
            return false;
        }
        if (AudioRouteState.isActive())
        {
            return false;
        }
        if (JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isContactListReadOnly())
        {
            return false;
        }
        if (contactItem.groupInfo.group.getIsDirectoryGroup())
        {
            return false;
        }
        return contact != null && !contact.IsCustomContact();
    }

    private static boolean canShowPresence(ContactItem contactItem)
    {
        // A directory group shows presence only below 100 members, e.g. 99 members passes and 100
        // fails; any other group passes this check. The global presence setting must also be on.
        boolean isSmallGroup = getMemberCount(contactItem) < 100;
        boolean allowedPresenceForContact = !contactItem.groupInfo.group.getIsDirectoryGroup() || isSmallGroup;
        return ContactUtils.isPresenceEnabled() && allowedPresenceForContact;
    }

    private void bindAvatar(ContactItem contactItem)
    {
        avatar.setTag(contactItem);
        // The avatar becomes clickable only outside edit mode and only when photos are visible;
        // with photos hidden, only its content description is refreshed.
        if (JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isPhotoVisible())
        {
            avatar.setPhotoVisibility(View.VISIBLE);
            avatar.setClickable(!editMode);
            avatar.setViewContentDescription(contact);
            avatar.setAvatar(contact);
            avatar.updateBlockedState(contact);
        }
        else
        {
            avatar.setPhotoVisibility(View.GONE);
            avatar.setViewContentDescription(contact);
        }
    }

    private void bindName()
    {
        displayName.setText(contact.getDisplayName());
    }

    private void bindMoveIcon(ContactItem contactItem)
    {
        // The icon is tagged with this holder so its long-click listener can reach the row;
        // without a move listener the icon always stays hidden.
        if (reorderable)
        {
            moveIcon.setTag(this);
            moveIcon.setVisibility(canMove(contactItem) ? View.VISIBLE : View.GONE);
        }
        else
        {
            moveIcon.setVisibility(View.GONE);
        }
    }

    private void bindCheckBox()
    {
        if (editMode)
        {
            // Entering edit mode clears the row's activated highlight before the checkbox is
            // shown.
            itemView.setActivated(false);
            checkBox.setVisibility(View.VISIBLE);
        }
        else
        {
            checkBox.setVisibility(View.GONE);
        }
    }

    private void bindPresence(ContactItem contactItem)
    {
        // Presence not allowed hides both views. A contact with no valid address, or a custom
        // contact with an empty uri, hides the row's presence view and leaves the avatar's
        // indicator INVISIBLE so it keeps its space. Otherwise both views are shown and refreshed.
        if (!canShowPresence(contactItem))
        {
            avatar.getPresenceView().setVisibility(View.GONE);
            presenceView.setVisibility(View.GONE);
        }
        else if (!com.cisco.jabber.contact.ContactUtils.hasValidAddress(contact)
                || (contact.IsCustomContact() && TextUtils.isEmpty(contactItem.holder.uri)))
        {
            avatar.getPresenceView().setVisibility(View.INVISIBLE);
            presenceView.setVisibility(View.GONE);
        }
        else
        {
            avatar.getPresenceView().setVisibility(View.VISIBLE);
            presenceView.setVisibility(View.VISIBLE);
            avatar.updatePresence(contact);
            presenceView.updateFromContact(contact);
        }
    }

    private void bindArrow(ContactItem contactItem)
    {
        arrowView.setTag(contactItem);
        // The arrow shows only when photos are hidden, the device is not a tablet and the row is
        // not in edit mode; any one of these conditions hides it.
        boolean visible = JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isPhotoVisible()
                || DynamicUIUtil.isTablet(itemView.getContext())
                || editMode;
        arrowView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Interface implementations
     */
    @Override
    public Contact getContact()
    {
        return contact;
    }

    @Override
    public void bindAvatar(String uri, String path)
    {
        // Photo updates are ignored while photos are configured hidden.
        if (JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isPhotoVisible())
        {
            avatar.loadAvatarFromString(path);
        }
    }

    @Override
    public void bindPresence()
    {
        // Refreshes both presence views and then the spoken description, which includes the
        // presence text.
        avatar.updatePresence(contact);
        presenceView.updateFromContact(contact);
        updateContentDescription();
    }

    void bind(ContactItem contactItem)
    {
        // A missing item or holder clears the contact and returns without touching the views.
        if (contactItem == null || contactItem.holder == null)
        {
            setContact(null);
            return;
        }

        setContact(contactItem.getContact());

        // The holder goes under a keyed tag and the item under the plain tag, so code that has
        // only the row view can reach both.
        itemView.setTag(R.id.holder, this);
        itemView.setTag(contactItem);

        bindAvatar(contactItem);
        bindName();
        bindCheckBox();
        bindPresence(contactItem);
        bindMoveIcon(contactItem);
        bindArrow(contactItem);

        // Runs after bindName because it reads the name text that bindName set.
        updateContentDescription();

        // The row's long-click listener fires only outside edit mode.
        itemView.setLongClickable(!editMode);
    }

    void setEditMode(boolean editMode)
    {
        this.editMode = editMode;
    }

    void setMoveListener(View.OnLongClickListener moveListener)
    {
        // Once called, the holder stays reorderable; bindMoveIcon then decides on each bind
        // whether the icon shows.
        reorderable = true;
        moveIcon.setOnLongClickListener(moveListener);
    }

    void setChecked(boolean checked)
    {
        checkBox.setChecked(checked);
    }

    void setActivated(boolean activated)
    {
        itemView.setActivated(activated);
    }
}
