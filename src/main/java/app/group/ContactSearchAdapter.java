/*
 * Recycler adapter for contact search results. It mixes three kinds of entries in one list:
 * Integer string-resource ids shown as section headers, Contact rows, and a
 * SearchItemStateView.State row. The view type of each position is the layout id it inflates, so
 * onCreateViewHolder and onBindViewHolder switch on the same values. setResults rebuilds the list,
 * removeSearchingState finishes it when the search stops, and presence or photo payloads are bound
 * through AdapterPayloadDispatcher. An observer added on attach announces the item count for
 * accessibility after each full data change.
 */
package app.group;

import android.graphics.Typeface;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.contact.search.SearchItemStateView;
import com.cisco.jabber.im.teams.TitleViewHolder;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.presence.PresenceLocationView;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.IMConfigDelegate;
import com.cisco.jabber.service.contact.delegate.ContactPhotoManager;
import com.cisco.jabber.system.widgets.AvatarLayout;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.widget.update.ContactFinder;

import java.util.ArrayList;
import java.util.List;

import app.compat.AccessibilityUtils;
import app.compat.ViewUtils;

import com.cisco.jabber.widget.update.AdapterPayloadDispatcher;
import com.cisco.jabber.widget.update.ContactBindable;

public class ContactSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ContactFinder {
    /**
     * Mixed entries, kept in exactly the order setResults built them.
     */
    private final List<Object> items = new ArrayList<>();
    protected IMConfigDelegate imConfig;
    protected ContactPhotoManager contactDelegate;
    private RecyclerView.AdapterDataObserver itemObserver;
    /**
     * Current query, used to bold the matching part of each display name.
     */
    private String searchText = "";
    /**
     * Set by setResults when the directory section has no contacts. It decides whether
     * removeSearchingState shows EMPTY or removes the state row.
     */
    private boolean directoryEmpty;
    private View.OnClickListener itemClickListener;

    /**
     * Row for one contact. It keeps the bound contact so the avatar click, payload updates and the
     * fragment's tap handler can read it.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder implements ContactBindable {
        AvatarLayout avatarView;
        TextView displayNameView;
        PresenceLocationView presenceView;

        private Contact contact;

        public ContactViewHolder(View view) {
            super(view);
            bindViews(view);
        }

        /**
         * Looks up the views of the contact row.
         */
        private void bindViews(View view) {
            avatarView = (AvatarLayout) ViewUtils.requireViewByIdOrThrow(view, R.id.contact_avatar);
            displayNameView = (TextView) ViewUtils.requireViewByIdOrThrow(view, R.id.contact_display_name);
            presenceView = (PresenceLocationView) ViewUtils.requireViewByIdOrThrow(view, R.id.presence_location_view);
        }

        /**
         * Set the click listener which opens the contact's profile from the avatar.
         */
        private void setupClickListener() {
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull final View view) {
                    Contact contact = ContactViewHolder.this.contact;
                    ContactUtils.openProfile(view.getContext(), contact);
                }
            });
        }

        /**
         * Bolds the part of the display name that matches the query, using
         * JabberUtils.highlightMatch.
         */
        private void bindDisplayName(final String searchText) {
            final CharSequence displayName = JabberUtils.highlightMatch(contact.getDisplayName(), searchText, new StyleSpan(Typeface.BOLD));
            displayNameView.setText(displayName);
        }

        @Override
        public Contact getContact() {
            return contact;
        }

        @Override
        public void bindAvatar(final String location, final String sizeDescription) {
            avatarView.setAvatar(contact);
        }

        @Override
        public void bindPresence() {
            avatarView.updatePresence(contact);
            if (JcfServiceManager.getInstance().getConfigManager().getImDelegate().isPresenceEnabled()) {
                presenceView.setVisibility(View.VISIBLE);
                presenceView.updateFromContact(contact);
            } else {
                presenceView.setVisibility(View.GONE);
            }
        }

        /**
         * A null contact is stored but leaves the row's views and listeners as they were.
         */
        public void bind(final Contact contact, final String searchText, final View.OnClickListener itemClickListener) {
            this.contact = contact;

            if (this.contact == null) {
                return;
            }

            itemView.setOnClickListener(itemClickListener);
            setupClickListener();
            bindAvatar(null, null);
            bindDisplayName(searchText);
            bindPresence();
        }
    }

    public class SearchStateViewHolder extends RecyclerView.ViewHolder {
        SearchStateViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The click listener given here is set on every contact row in bind.
     */
    ContactSearchAdapter(View.OnClickListener itemClickListener) {
        super();
        imConfig = JcfServiceManager.getInstance().getConfigManager().getImDelegate();
        contactDelegate = JcfServiceManager.getInstance().getContactManager().getContactPhotoManager();
        this.itemClickListener = itemClickListener;
    }

    private Object getItem(int position) {
        return items.get(position);
    }

    @Nullable
    @Override
    public Contact getContact(final int position) {
        if (position < 0 || position >= getItemCount()) {
            return null;
        }

        final Object item = items.get(position);
        return item instanceof Contact ? (Contact) item : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public int getItemViewType(final int position) {
        final Object item = getItem(position);
        return item instanceof Integer ? R.layout.list_item_header :
                item instanceof Contact ? R.layout.item_contact_list_contact :
                        R.layout.search_item_state;
    }

    /**
     * A full refresh, which also triggers the accessibility announcement.
     */
    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * First Contact in list order, so a recent contact comes before a directory one. Returns null
     * when the list holds no contacts.
     */
    public Contact firstContact() {
        for (Object obj : items) {
            if (obj instanceof Contact) {
                return (Contact) obj;
            }
        }
        return null;
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        registerAdapterDataObserver(itemObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                AccessibilityUtils.announceItemCount(recyclerView, getItemCount());
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        switch (viewType) {
            case R.layout.list_item_header:
                return new TitleViewHolder(view);

            case R.layout.item_contact_list_contact:
                return new ContactViewHolder(view);

            case R.layout.search_item_state:
                return new SearchStateViewHolder(view);

            default:
                return null;
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull final RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (itemObserver != null) {
            unregisterAdapterDataObserver(itemObserver);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int i, @NonNull final List<Object> payloads) {
        AdapterPayloadDispatcher.bindWithPayloads(this, viewHolder, i, payloads);
    }

    /**
     * Full bind. The cast of each item matches the view type that getItemViewType chose for the
     * same position.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int position) {
        // a header string resource, a contact or a search state
        switch (viewHolder.getItemViewType()) {
            case R.layout.list_item_header:
                final int resId = (int) getItem(position);
                ((TitleViewHolder) viewHolder).setTitle(viewHolder.itemView.getResources()
                        .getString(resId));
                break;

            case R.layout.item_contact_list_contact:
                ((ContactViewHolder) viewHolder).bind((Contact) getItem(position), searchText, itemClickListener);
                break;

            case R.layout.search_item_state:
                ((SearchItemStateView) viewHolder.itemView).setState((SearchItemStateView.State) getItem(position));
                break;
        }
    }

    /**
     * Counts only Contact entries and skips headers and the state row. For example, [Recent, r1,
     * Directory, d1, SEARCHING] gives 2. The fragment resolves the done action to the only contact
     * when this returns 1.
     */
    public int countContacts() {
        int count = 0;
        for (Object obj : items) {
            if (obj instanceof Contact) {
                count++;
            }
        }
        return count;
    }

    /**
     * Headers and state rows count too, so this is false as soon as setResults has run, even with
     * zero contacts.
     */
    public boolean isEmpty() {
        return items.size() == 0;
    }

    /**
     * Rebuilds the list. The recent header appears only when there are recent contacts, and the
     * directory header always appears. A too-many-results header is added when the two lists
     * together hold 40 or more contacts, followed by a SEARCHING row. For example, 2 recent and 1
     * directory contact give [recent header, r1, r2, directory header, d1, SEARCHING].
     */
    public void setResults(List<Contact> recentContacts, List<Contact> directoryContacts) {
        items.clear();
        int size = 0;
        if (recentContacts != null && !recentContacts.isEmpty()) {
            items.add(R.string.contact_search_contactlist_recent);
            items.addAll(recentContacts);
            size += recentContacts.size();
        }
        items.add(R.string.contact_search_directory);
        if (directoryContacts != null && !directoryContacts.isEmpty()) {
            items.addAll(directoryContacts);
            size += directoryContacts.size();
        }
        if (size >= 40) {
            items.add(R.string.contact_search_too_many_results);
        }

        // only add the state item if the list isn't empty
        if (!items.isEmpty()) {
            items.add(SearchItemStateView.State.SEARCHING);
        }

        directoryEmpty = (directoryContacts == null || directoryContacts.isEmpty());
        notifyDataSetChanged();
    }

    /**
     * Clears the directory flag as well as the items.
     */
    public void reset() {
        directoryEmpty = false;
        clearItems();
    }

    /**
     * Works on the last entry, which after setResults is the state row.
     */
    public void removeSearchingState() {
        if (!items.isEmpty()) {
            final int index = items.size() - 1;
            // With no directory results the SEARCHING state becomes EMPTY,
            // otherwise the state item is removed.
            if (directoryEmpty) {
                items.set(index, SearchItemStateView.State.EMPTY);
                notifyItemChanged(index);
            } else {
                items.remove(index);
                notifyItemRemoved(index);
            }
        }
    }

    /**
     * Only stored; rows pick up the new query on their next bind.
     */
    public void setQuery(final String text) {
        searchText = text;
    }
}
