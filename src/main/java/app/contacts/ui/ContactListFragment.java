/*
 * Renders the contacts held by the buddy-list delegate as an indexed RecyclerView list and manages
 * the contacts-permission flow around it. Whenever the delegate reports the list loaded or
 * changed, or on start if it is already loaded, refreshContactList rebuilds the index from every
 * ContactHolder and resets the adapter wholesale. Without contacts permission the import button is
 * shown and the add button hidden. Granting the permission through the registered launcher
 * reverses that and offers a snackbar that leads to sign-in. Row clicks open a profile, and in
 * dual pane a payload-only rebind marks the selected row as activated.
 */
package app.contacts.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.Navigator;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.contact.profile.ProfileActivity;
import com.cisco.jabber.contact.profile.ProfileFragment;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.delegate.ContactHolder;
import com.cisco.jabber.system.widgets.AvatarLayout;
import com.cisco.jabber.utils.PermissionUtils;
import com.cisco.jabber.widget.indexlist.IndexAdapter;
import com.cisco.jabber.widget.indexlist.IndexItem;
import com.cisco.jabber.widget.indexlist.IndexList;
import com.cisco.jabber.widget.indexlist.ItemViewHolder;
import com.cisco.jabber.widget.update.ContactFinder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import app.compat.AccessibilityUtils;
import app.compat.ActivityFinder;
import app.startup.DynamicUIUtil;

import com.cisco.jabber.widget.update.AdapterPayloadDispatcher;
import com.cisco.jabber.widget.update.ContactBindable;

import java.util.Collection;
import java.util.List;

import kotlin.Unit;

public class ContactListFragment extends ContactListFragmentBase {

    /**
     * Created with the fragment rather than the view, so the same adapter and its items are
     * reattached each time onCreateView runs.
     */
    ContactListAdapter adapter = new ContactListAdapter();
    /**
     * The last contact tapped in a row. The single-choice payload rebind compares each row against
     * it to set the activated state, so while it is null no row is activated.
     */
    private Contact selectedContact;
    private View addContactsTip;
    private Button importButton;
    /**
     * Kept apart from the base class's adapterDataObserver. The adapter registers this one when it
     * attaches to a RecyclerView and uses it only to announce the item count for accessibility.
     */
    private RecyclerView.AdapterDataObserver adapterDataObserver2;
    private FloatingActionButton addContactFab;

    /**
     * Feeds each holder into an IndexList keyed by its display name and returns the IndexList
     * itself as the item list, so the adapter gets whatever layout IndexList builds. An empty
     * collection gives an empty list. Every holder must carry a non-null contact, because its
     * display name is read here.
     */
    private List<IndexItem<ContactHolder>> buildIndexedContacts(final Collection<ContactHolder> contacts) {

        final IndexList<ContactHolder> indexList = new IndexList<>();

        for (ContactHolder contact : contacts) {
            indexList.addItem(contact, contact.contact.getDisplayName());
        }
        return indexList;
    }

    @Override
    public void onPhotoRetrieved(String value, String uri) {
        // Passes both the RecyclerView and the adapter to the dispatcher. The adapter implements
        // ContactFinder, so rows can be matched to the contact whose photo arrived.
        AdapterPayloadDispatcher.notifyPhoto(recyclerView, adapter, value, uri);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_contactlist_phoneonly, container, false);
        ConstraintLayout loading_hint_area = root.findViewById(R.id.contact_loading_hint_area);
        // hide loading hint.
        loading_hint_area.setVisibility(View.GONE);

        // recyclerView is the base-class field. It and its adapter must be set here, before
        // onStart, because the base onStart registers its empty-view observer on
        // recyclerView.getAdapter().
        recyclerView = root.findViewById(R.id.filter_list_view);
        recyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
        importButton = root.findViewById(R.id.import_contacts);
        addContactsTip = root.findViewById(R.id.add_contacts_tip);
        recyclerView.setAdapter(adapter);
        addContactFab = root.findViewById(R.id.fab_phoneonly_contact);
        // A static method reference is enough here, because opening the add-contact screen needs
        // only the clicked view's context.
        addContactFab.setOnClickListener(
            ContactListFragment::openContactSettings
        );
        // Sets the starting state of the three views; onContactPermissionResult changes the same
        // views later. Without permission the tip is GONE, the import button VISIBLE and the
        // button hidden; with permission it is the reverse.
        if (getContext() != null) {
            if (!PermissionUtils.hasPermissions(requireContext(), PermissionUtils.contactsPermissions)) {
                addContactsTip.setVisibility(View.GONE);
                importButton.setVisibility(View.VISIBLE);
                addContactFab.hide();
            } else {
                addContactsTip.setVisibility(View.VISIBLE);
                importButton.setVisibility(View.GONE);
                addContactFab.show();
            }
        }

        // Only reachable while the import button is visible, which means the permission was
        // missing when the view was created or was denied after that.
        importButton.setOnClickListener(this::onImportContactsClick);

        return root;
    }

    private static void openContactSettings(final View view) {
        Navigator.showAddContact(view.getContext());
    }

    private void onImportContactsClick(final View view) {
        this.permissionLauncher.launch(PermissionUtils.contactsPermissions);
    }

    /**
     * Registered during field initialisation, as the fragment is constructed, because
     * activity-result launchers must be registered before the fragment is STARTED. The helper
     * reports a single Boolean for the requested contacts permissions.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher = PermissionUtils.registerFragmentPermissionLauncher(this, this::onContactPermissionResult);
    /**
     * Returns Unit because the callback is a Kotlin function type. On grant it repeats the
     * permitted branch of onCreateView and shows an indefinite snackbar with an OK action. On
     * denial it shows only a long snackbar and leaves the import button in place for another try.
     */
    private Unit onContactPermissionResult(Boolean granted) {
        if (granted) {
            addContactsTip.setVisibility(View.VISIBLE);
            importButton.setVisibility(View.GONE);
            Snackbar snackbar = ActivityFinder.makeSnackbar(getActivity(), getView(), R.string.contact_list_sign_in_to_load, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(getString(R.string.ok), v -> this.onSignInSnackbarAction(snackbar, v));
            snackbar.show();
            addContactFab.show();
        } else {
            ActivityFinder.showSnackbar(getActivity(), getView(), R.string.permission_contact_not_granted, Snackbar.LENGTH_LONG);
        }
        return Unit.INSTANCE;
    }

    /**
     * The snackbar is LENGTH_INDEFINITE, so it must be dismissed here or it would stay on screen.
     * The code then navigates home, passing 5 as the menu argument.
     */
    private void onSignInSnackbarAction(final Snackbar snackbar, final View view) {
        snackbar.dismiss();
        Navigator.showHomeWithMenu(getContext(), 5);
    }

    /**
     * Replaces every item and calls notifyDataSetChanged instead of diffing, so every row rebinds.
     * This fires onChanged on both observers, which updates the empty view and the accessibility
     * item-count announcement.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void refreshContactList() {
        // build Contact Index list data.
        final Collection<ContactHolder> contacts = buddyListDelegate.getContactHolders();
        final List<IndexItem<ContactHolder>> indexedItems = buildIndexedContacts(contacts);
        adapter.setItems(indexedItems, null);
        adapter.notifyDataSetChanged();
    }

    /**
     * Both list callbacks arrive only while the base has registered this fragment as a listener,
     * from onStart to onStop. Each one rebuilds the whole list after the base logs.
     */
    @Override
    public void onContactListLoaded() {
        super.onContactListLoaded();
        refreshContactList();
    }

    @Override
    public void onContactListChanged() {
        super.onContactListChanged();
        refreshContactList();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Handles a list that finished loading while the fragment was stopped, when the loaded
        // callback would have been missed. Because this runs after super.onStart, the base
        // empty-view observer is already registered and sees the change.
        if (buddyListDelegate.isContactListLoaded()) {
            refreshContactList();
        }
    }

    /**
     * An inner class, so clicks can write the fragment's selectedContact and reach its adapter and
     * navigate. Row and avatar clicks both come to this holder's onClick, which tells them apart
     * by view id.
     */
    class ContactViewHolder extends ItemViewHolder<ContactHolder> implements ContactBindable, View.OnClickListener {
        AvatarLayout avatarView;
        TextView displayNameView;
        private Contact contact;

        ContactViewHolder(View view) {
            super(view);
            avatarView = view.findViewById(R.id.contact_avatar);
            displayNameView = view.findViewById(R.id.contact_display_name);
            view.setOnClickListener(this);
            avatarView.setOnClickListener(this);
            avatarView.setNeedShowPresence(false);
            // Must follow setOnClickListener, which makes a view clickable. On tablet layouts the
            // avatar is left non-clickable, so a tap on it is handled by the row instead.
            avatarView.setClickable(!DynamicUIUtil.isTabletView(view));
        }

        private void setContact(final Contact contact) {
            this.contact = contact;
        }

        @Override
        public Contact getContact() {
            return contact;
        }

        @Override
        public void bindAvatar(String buddyURI, String photoUri) {
            // Does nothing when config hides photos, which matches bind hiding the photo view.
            // Otherwise it retags the avatar so avatar clicks resolve to this holder's current
            // contact.
            if (JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isPhotoVisible()) {
                avatarView.loadAvatarUrl(ContactListFragment.this, photoUri);
                avatarView.setTag(contact);
            }
        }

        /**
         * Left empty because the constructor turns presence display off for this avatar.
         */
        @Override
        public void bindPresence() {

        }

        /**
         * Stores the contact first, so later photo updates and row clicks use the row's current
         * contact. A null contact gets an empty name. The row's content description is copied from
         * the text just set, so accessibility reads the display name.
         */
        @Override
        protected void bind(final ContactHolder item, @Nullable CharSequence payload) {
            setContact(item.contact);
            displayNameView.setText(item.contact == null ? "" : item.contact.getDisplayName());
            if (JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isPhotoVisible()) {
                avatarView.setPhotoVisibility(View.VISIBLE);
                avatarView.loadAvatar(ContactListFragment.this, item.contact);
                avatarView.updateBlockedState(item.contact);
                avatarView.setTag(item.contact);
            } else {
                avatarView.setPhotoVisibility(View.GONE);
                avatarView.setViewContentDescription(item.contact);
            }
            this.itemView.setContentDescription(displayNameView.getText());
        }

        @Override
        public void onClick(View v) {
            // Avatar clicks read the contact from the tag set in bind or bindAvatar. If no tag was
            // set, the click does nothing.
            if (v.getId() == R.id.contact_avatar) {
                Contact contact = (Contact) v.getTag();

                if (contact != null) {
                    ContactUtils.openProfile(v.getContext(), contact);
                }

            } else if (v.getId() == R.id.contact_list_item_container) {

                // The selection is recorded before navigating, so the payload rebind below marks
                // the right row.
                selectedContact = contact;
                navigate(ContactUtils.createProfileBundle(contact), ProfileFragment.class, ProfileActivity.class);
                if (DynamicUIUtil.isDualPane(v.getContext())) {
                    // Rebinds every row with the single-choice payload. onBindViewHolder
                    // recognises that string and only moves the activated highlight, leaving row
                    // content as it is.
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount(), "key_refresh_single_choice");
                }
            }
        }
    }

    /**
     * Implements ContactFinder, so photo dispatching can map positions to contacts through
     * getContact.
     */
    private class ContactListAdapter extends IndexAdapter<ContactHolder, ContactViewHolder> implements ContactFinder {
        /**
         * Compares by URI when both sides have one, otherwise by GUID. For example, URIs "a" and
         * "b" give false even when the GUIDs match. If either URI is empty the GUIDs decide, and
         * two null GUIDs count as equal under TextUtils.equals.
         */
        private boolean isSameContact(ContactHolder a, Contact b) {
            if (a == null || a.contact == null || b == null) {
                return false;
            }
            if (!TextUtils.isEmpty(a.contact.getUri()) && !TextUtils.isEmpty(b.getUri())) {
                return TextUtils.equals(a.contact.getUri(), b.getUri());
            } else {
                return TextUtils.equals(a.contact.getGuid(), b.getGuid());
            }
        }

        @Override
        public Contact getContact(int index) {
            // Returns null for a missing item or for a holder whose contact is null.
            return getItemAt(index) != null ? getItemAt(index).contact : null;
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // A new observer is made on each attach and overwrites the field, and detaching
            // unregisters whatever the field holds at that moment. It reacts only to full changes,
            // such as the ones refreshContactList causes.
            adapterDataObserver2 = new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    AccessibilityUtils.announceItemCount(
                            recyclerView,
                            getItemCount());
                }
            };
            this.registerAdapterDataObserver(adapterDataObserver2);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
            // With no payload the row is bound normally. Otherwise only the first payload is
            // examined, and any first payload other than the single-choice key leaves the row
            // untouched here.
            if (payloads.isEmpty()) {
                super.onBindViewHolder(holder, position, payloads);
            } else {
                if (TextUtils.equals(payloads.get(0).toString(), "key_refresh_single_choice")) {
                    // Changes only the activated state, without rebinding content, so the
                    // highlight follows selectedContact.
                    holder.itemView.setActivated(isSameContact(getItemAt(position), selectedContact));
                }
            }
        }

        @Override
        public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
            if (adapterDataObserver2 != null) {
                this.unregisterAdapterDataObserver(adapterDataObserver2);
            }
        }

        @Override
        public ContactViewHolder createItemViewHolder(ViewGroup parent, int itemType) {
            // Inflates with the fragment's context; requireContext throws if the fragment is
            // detached.
            LayoutInflater inf = LayoutInflater.from(requireContext());
            View view = inf.inflate(R.layout.item_contact_list_contact, parent, false);
            return new ContactViewHolder(view);
        }
    }
}
