/*
 * Base RecyclerView adapter for a selectable contact list. Subclasses supply items through getItem
 * and getItemCount and use layout ids as view types. Items come in three kinds: Contact rows,
 * SearchItemStateView.State rows, and Integer string-resource headers. Tapping a contact row
 * toggles its membership in the shared ContactList selection model. Selecting a DoNotDisturb
 * contact first asks for confirmation. The selection observer maps inserted or removed contacts
 * back to adapter positions by URI and refreshes those rows. Its owner must pair
 * registerSelectionObserver with unregisterSelectionObserver, and payload rebinds go through
 * AdapterPayloadDispatcher.
 */
package app.search.adapter;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.compat.ViewUtils;
import com.cisco.jabber.widget.update.AdapterPayloadDispatcher;
import com.cisco.jabber.widget.update.ContactBindable;
import app.startup.DialogUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.search.SearchItemStateView;
import com.cisco.jabber.im.teams.TitleViewHolder;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceState;
import com.cisco.jabber.presence.PresenceLocationView;
import com.cisco.jabber.system.widgets.AvatarLayout;
import com.cisco.jabber.utils.ContactUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.widget.update.ContactFinder;

import contacts.ContactList;
import contacts.ObservableList;

import java.util.HashSet;
import java.util.List;

public abstract class ContactListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ContactFinder {
    /**
     * URIs shown checked but disabled: bind marks them checked, and isSelectable rejects them.
     */
    private final HashSet<String> excludedUris;
    private final ContactList selectionModel;
    /**
     * Handler() binds to the constructing thread's Looper, so the adapter must be built on a
     * thread with one; row refreshes are posted there.
     */
    private Handler uiHandler = new Handler();
    private OnItemClickListener itemClickListener;
    String searchQuery;
    /**
     * Read once at construction; later setting changes are not picked up.
     */
    boolean presenceEnabled = ContactUtils.isPresenceEnabled();
    boolean selectionEnabled;
    /**
     * When true, selecting a DoNotDisturb contact shows a confirmation dialog first.
     */
    boolean showBusyWarning = true;

    /**
     * Default selectionEnabled value = true
     * @param selectionModel
     */
    public ContactListAdapter(ContactList selectionModel) {
        // Starts with an empty excluded set and selection enabled.
        this(new HashSet<String>(0),selectionModel, true);
    }

    public ContactListAdapter(HashSet<String> excludedUris, ContactList selectionModel) {
        this(excludedUris, selectionModel, true);
    }

    public ContactListAdapter(HashSet<String> excludedUris, ContactList selectionModel, boolean selectionEnabled) {
        this.excludedUris = excludedUris;
        this.selectionModel = selectionModel;
        this.selectionEnabled = selectionEnabled;
    }

    /**
     * Linear scan comparing URIs, returning the first match or -1; non-Contact rows are skipped.
     */
    private int indexOfContact(Contact contact) {
        for (int i = 0; i < getItemCount(); i++) {
            Object item = getItem(i);

            if (item instanceof Contact && TextUtils.equals(((Contact) item).getUri(), contact.getUri())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The index is fixed at posting time, so the posted refresh redraws whatever row sits at that
     * index when it runs.
     */
    private void refreshItem(final int position) {
        if (position == -1) {
            // Contact not found
            return;
        }

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyItemChanged(position);
            }
        });
    }

    protected abstract Object getItem(int position);

    private void dispatchItemClick(View view, int position, long id) {
        if (null != itemClickListener) {
            itemClickListener.onItemClick(view, position, id);
        }
    }

    @Override
    public Contact getContact(int position) {
        if (position >= 0 && position < getItemCount()) {
            final Object item = getItem(position);
            if (item instanceof Contact) {
                return (Contact)item;
            }
        }
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View contactView = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);

        switch (viewType) {
            case R.layout.list_item_contact:
                return new ContactViewHolder(contactView);
            case R.layout.search_item_state:
                return new StateViewHolder(contactView);
            case R.layout.list_item_header:
                return new TitleViewHolder(contactView);
            default:
                throw new IllegalArgumentException("unknown viewType = " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The item is cast according to the view type, so getItemViewType must agree with the
        // item's class; an Integer item is a string resource id.
        Object item = getItem(position);

        switch (holder.getItemViewType()) {
            case R.layout.list_item_contact:
                ((ContactViewHolder) holder).bind((Contact) item);
                break;
            case R.layout.search_item_state:
                ((SearchItemStateView) holder.itemView).setState((SearchItemStateView.State) item);
                break;
            case R.layout.list_item_header:
                TitleViewHolder titleHolder = (TitleViewHolder)holder;
                titleHolder.setTitle(holder.itemView.getResources().getString((Integer) item));
                break;
            default:
                throw new IllegalArgumentException("unknown viewType = " + holder.getItemViewType());
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        AdapterPayloadDispatcher.bindWithPayloads(this, holder, position, payloads);
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder implements ContactBindable {
        public CheckBox checkBox;
        public AvatarLayout avatar;
        PresenceLocationView presenceLocation;
        public TextView displayName;
        private Contact contact;

        ContactViewHolder(View itemView) {
            super(itemView);
            // The inflated layout must contain each of these ids, or construction throws.
            checkBox = (CheckBox) ViewUtils.requireViewByIdOrThrow(itemView, R.id.check_box);
            avatar = (AvatarLayout) ViewUtils.requireViewByIdOrThrow(itemView, R.id.avatar);
            displayName = (TextView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.display_name);
            presenceLocation = (PresenceLocationView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.presence_location);

            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the profile for the item at the holder's current position; that item
                    // is cast to Contact.
                    com.cisco.jabber.contact.ContactUtils.openProfile(itemView.getContext(), (Contact) getAdapter().getItem(getPosition()));
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked();
                }
            });
        }
        /**
         * The checkbox is toggled first, and the selection model follows its new state before the
         * click listener is told.
         */
        private void toggleSelection(Contact contact) {

            checkBox.toggle();

            if (checkBox.isChecked()) {
                selectionModel.addIfAbsent(contact);
            } else {
                selectionModel.remove(contact);
            }

            dispatchItemClick(itemView, getPosition(), getItemId());
        }

        /**
         * Selectable only when not blocked and not excluded, and also when selection is enabled,
         * presence is off, or the contact is special. E.g. with selection disabled and presence
         * on, only special contacts qualify.
         */
        private boolean isSelectable(Contact contact) {
            boolean isSelectable = selectionEnabled || !presenceEnabled || ContactUtils.isSpecialContact(contact);
            return !contact.getBlocked() && !excludedUris.contains(contact.getUri()) && isSelectable;
        }

        private void setItemEnabled(boolean isEnabled) {
            itemView.setEnabled(isEnabled);
            checkBox.setEnabled(isEnabled);
            displayName.setEnabled(isEnabled);
            presenceLocation.setEnabled(isEnabled);
        }

        /**
         * The warning appears only when selecting an unchecked DoNotDisturb contact with
         * showBusyWarning on; in that case the toggle runs only from the dialog's button, and
         * unchecking never warns.
         */
        private void onItemClicked() {
            final Contact contact = (Contact) getItem(getPosition());

            if (checkBox.isChecked() || !showBusyWarning ||
                PresenceState.DoNotDisturb != contact.getPresence().getState()) {
                toggleSelection(contact);
            } else {
                String title = itemView.getResources().getString(R.string.start_chat_notification_busy_title);
                String message = itemView.getResources().getString(R.string.start_chat_notification_busy_message,
                                                                   contact.getDisplayName());
                DialogUtils.showDismissableMessage(itemView.getContext(), title, message,
                                                   R.string.start_chat_notification_busy_ok,
                                                   new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        toggleSelection(contact);
                    }
                });
            }
        }

        @Override
        public Contact getContact() {
            return contact;
        }

        @Override
        public void bindAvatar(String updateType, String updatedContactUri) {
            // The parameters are ignored, and the avatar is redrawn from the bound contact.
            avatar.setAvatar(contact);
        }

        @Override
        public void bindPresence() {
            // Without presence, the avatar's presence indicator is INVISIBLE, keeping its space,
            // while the location view is GONE.
            if(presenceEnabled) {
                avatar.updatePresenceVisibility(contact, View.VISIBLE);
                presenceLocation.setVisibility(View.VISIBLE);
                presenceLocation.updateFromContact(contact);
            } else {
                avatar.updatePresenceVisibility(contact, View.INVISIBLE);
                presenceLocation.setVisibility(View.GONE);
            }
        }

        public void bind(Contact contact) {
            // The contact is stored before the null check, so getContact reports null for a null
            // item while the views keep their old content.
            this.contact = contact;
            if (contact == null) return;

            bindAvatar(null, null);
            bindPresence();

            displayName.setText(JabberUtils.highlightMatch(contact.getDisplayName(), searchQuery, new StyleSpan(Typeface.BOLD)));

            // Checked when excluded or already in the selection model.
            checkBox.setChecked(excludedUris.contains(contact.getUri()) || selectionModel.contains(contact));
            setItemEnabled(isSelectable(contact));
        }

        final ContactListAdapter getAdapter() {
            return ContactListAdapter.this;
        }
    }

    public class StateViewHolder extends RecyclerView.ViewHolder {
        public StateViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position, long id);
    }

    /**
     * The list's own positions are ignored and recomputed by URI, because selection order differs
     * from adapter order; onChanged redraws everything immediately, without posting.
     */
    private final ObservableList.ListObserver<Contact> selectionObserver = new ObservableList.ListObserver<Contact>() {
        @Override
        public void onItemInserted(int position, Contact item) {
            refreshItem(indexOfContact(item));
        }

        @Override
        public void onItemRemoved(int position, Contact item) {
            refreshItem(indexOfContact(item));
        }

        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    public void registerSelectionObserver() {
        selectionModel.registerObserver(selectionObserver);
    }
    public void unregisterSelectionObserver() {
        selectionModel.unregisterObserver(selectionObserver);
    }
}
