/*
 * Turns the profile screen into an editor in which only editable phone and info entries get rows,
 * and those rows show an edit field instead of plain text. Each row adds itself to editables when
 * bound. saveEdits later walks that list and calls back into ProfilePresenter to store each field,
 * after first saving the email field if it is visible. setPresenter must run before
 * setContactDetails or setSubtitle, because both read presenter2. The edit actions inherited from
 * the profile view are hidden here.
 */
package com.cisco.jabber.contact.profile;

import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.contact.profile.Info;
import com.cisco.jabber.service.contact.profile.Phone;

import java.util.ArrayList;
import java.util.List;

public class EditProfileView extends MyProfileView {
    /**
     * Implemented by rows that can write their current text back through the presenter.
     */
    public interface Saveable {
        void saveTo(ProfilePresenter p);
    }

    public class EditPhoneItem extends PhoneItem implements Saveable {
        /**
         * Set in bind and handed back to the presenter so it knows which phone entry the new text
         * belongs to.
         */
        Phone phone;

        public EditPhoneItem(ViewGroup parent, Phone t) {
            super(parent, t);
        }

        public void saveTo(ProfilePresenter p) {
            // The presenter receives the bound Phone paired with the row's current display text.
            p.savePhone(phone, getDisplayText());
        }

        @Override
        public void setShowDivider(boolean show) {
            // When shown, the left icon gets the call description and is deactivated; when hidden
            // it is INVISIBLE rather than GONE, so it still takes up its space and rows stay
            // aligned.
            if (show) {
                leftIcon.setVisibility(View.VISIBLE);
                leftIcon.setContentDescription(itemView.getResources().getString(R.string.profile_call));
                leftIcon.setActivated(false);
            } else {
                leftIcon.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void bind(Phone t) {
            phone = t;
            text.setVisibility(View.GONE);
            rightIcon.setVisibility(View.GONE);
            editText.setVisibility(View.VISIBLE);
            editText.setText(t.number);
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
            editText.setHint(t.stringId);
            secondTitle.setVisibility(View.GONE);
            // Each call to bind appends the row, so a row bound twice is saved twice by saveEdits.
            editables.add(this);
        }
    }

    /**
     * Filled in bind order by the rows' bind methods and read by saveEdits; nothing in this class
     * removes entries.
     */
    private List<Saveable> editables = new ArrayList<Saveable>();

    public class EditInfoItem extends InfoItem implements Saveable {
        Info info;

        public EditInfoItem(ViewGroup parent, Info t) {
            super(parent, t);
        }

        public void saveTo(ProfilePresenter p) {
            p.saveInfo(info, getDisplayText());
        }

        @Override
        public void setShowDivider(boolean b) {
            super.setShowDivider(b);
        }

        public void bind(Info t) {
            // Only an editable entry gets the edit field and joins editables; any other entry is
            // shown as text and never saved.
            if (t.editable) {
                info = t;
                leftIcon.setContentDescription(itemView.getResources().getString(R.string.profile_item_info));
                rightIcon.setVisibility(View.GONE);
                text.setVisibility(View.GONE);
                editText.setVisibility(View.VISIBLE);
                editText.setText(t.value);
                editText.setHint(t.stringId);
                secondTitle.setVisibility(View.GONE);
                editables.add(this);
            } else {
                bindText(t);
            }
            bindIcon(info.type);

        }
    }

    EditProfileView(View root, ProfileListener presenter) {
        super(root, presenter);
    }

    @Override
    public ItemHolder createInfoHolder(ViewGroup parent, Info t) {
        // Entries that are not editable get a null holder instead of a row.
        if (t.editable) {
            return new EditInfoItem(parent, t);
        } else {
            return null;
        }
    }

    @Override
    public ItemHolder createPhoneHolder(ViewGroup parent, Phone t) {
        if (t.editable) {
            return new EditPhoneItem(parent, t);
        } else {
            return null;
        }
    }

    /**
     * The email is saved first, then every row in bind order.
     */
    public void saveEdits(ProfilePresenter p) {
        saveEmailIfVisible(p);
        for (Saveable item : editables)
            item.saveTo(p);
    }

    /**
     * The email is saved only while its edit field is visible, which setSubtitle decides.
     */
    public void saveEmailIfVisible(ProfilePresenter p) {
        if (editItemText.getVisibility() == View.VISIBLE)
            p.saveEmail(editItemText.getText().toString());
    }

    @Override
    public void setHeaderName(String formattedName) {
        toolbarTitle.setText(R.string.profile_edit_title);
        headName.setText(formattedName);
        // Disabling the name field keeps the name read-only while the other fields are edited.
        headName.setEnabled(false);
    }

    /**
     * Separate from the inherited presenter, which is a ProfileListener; this one answers
     * isEditable and isCallable.
     */
    private ProfilePresenter presenter2;

    public void setPresenter(ProfilePresenter p) {
        this.presenter2 = p;
    }

    @Override
    public void setStatusMessage(String status) {
        super.setStatusMessage(status);
        headTitle.setEnabled(false);
    }

    @Override
    public void setContactDetails(final Contact contact) {
        headAvatar.setAvatar(contact);
        // isEditable forwards to the delegate's isSyncedEnabled; only then is the avatar edit
        // button shown, and it reports clicks through the listener's onEditClick.
        if (presenter2.isEditable()) {
            headAvatarEdit.setVisibility(View.VISIBLE);
            headAvatarEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.onEditClick();
                }
            });
        } else
            headAvatarEdit.setVisibility(View.GONE);
    }

    @Override
    public void refreshEditActions() {
        // Both refreshEditActions and showEditActions hide the actions, so the editor shows none
        // whichever branch ProfilePresenter.refreshActions takes.
        hideActions();
    }

    @Override
    public void showEditActions() {
        hideActions();
    }

    /**
     * The email row becomes the editable email field, shown only for a non-empty value when
     * presenter2.isCallable() holds.
     */
    public void setSubtitle(String email) {
        if (TextUtils.isEmpty(email)) {
            itemContainer.setVisibility(View.GONE);
        } else {
            if (presenter2.isCallable()) {
                itemContainer.setVisibility(View.VISIBLE);
                itemLeftIcon.setVisibility(View.VISIBLE);
                itemText.setVisibility(View.GONE);
                editItemText.setVisibility(View.VISIBLE);
                editItemText.setText(email);
            } else {
                itemContainer.setVisibility(View.GONE);
            }
        }
    }
}
