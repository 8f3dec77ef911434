/*
 * RecyclerView adapter for the call search list. It draws a flat list of rows, and each row's
 * getType() picks one of three view types: 1 for section headers, 2 for contact-number rows drawn
 * by ContactViewHolder, and 3 for the searching or empty state row. setItems can swap in a list by
 * reference, so the fragment and the adapter share and change the same rows. setRecentCalls turns
 * call-log entries into rows with no repeated numbers under a recent-calls header.
 * setSearchResults lays out the recents and directory sections followed by a searching marker,
 * which removeSearchingState later drops.
 */
package com.cisco.jabber.telephony.call;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.search.SearchItemStateView;
import com.cisco.jabber.contact.search.StateSearchItem;
import com.cisco.jabber.contact.search.StateViewHolder;
import com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryCallProtocolType;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.IMConfigDelegate;
import com.cisco.jabber.service.contact.profile.ContactPhones;
import com.cisco.jabber.service.contact.profile.Phone;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.widget.update.ContactFinder;

import app.compat.AccessibilityUtils;
import app.callhistory.CallHistoryFilter.CallLogEntry;
import app.search.ui.HeaderItem;
import app.search.ui.HeaderViewHolder;
import app.search.ui.RowItem;

import keypad.GroupHolder;

import java.util.ArrayList;
import java.util.List;

public class ContactSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ContactFinder {

    /**
     * Implemented by the list's owner to place a call when a contact row is tapped. The number is
     * the text shown in that row.
     */
    public interface CallListener {
        void onCallNumber(Contact contact, String number);
    }

    private final Context context;

    private IMConfigDelegate configDelegate;

    private CallListener listener;

    private List<RowItem> items = new ArrayList<RowItem>();
    private List<GroupHolder> recentContacts = new ArrayList<GroupHolder>();
    private List<GroupHolder> directoryContacts = new ArrayList<GroupHolder>();
    /**
     * A single state row reused across calls. Its state decides whether removeSearchingState
     * removes it.
     */
    private final StateSearchItem stateItem;

    /**
     * Kept so the observer registered on attach can be removed on detach.
     */
    private RecyclerView.AdapterDataObserver dataObserver;

    public ContactSearchAdapter(Context context, IMConfigDelegate configDelegate, CallListener listener) {
        this.context = context;
        this.configDelegate = configDelegate;
        this.listener = listener;
        this.stateItem = new StateSearchItem();
    }

    /**
     * Turns call-log entries into one row per distinct dialed number, in log order, keeping the
     * first accepted one. The contact comes from the first remote participant, renamed to the
     * entry's display name and tagged with its phone type. If there is no participant, the contact
     * comes from a buddy-list lookup by number. Entries with the P2P protocol, and entries with no
     * contact found, are dropped. Example: numbers ' 100', '100' and '200' give rows for '100' and
     * '200' when contacts are found.
     */
    private List<GroupHolder> buildRecentContacts(Context context, List<CallLogEntry> data) {
        List<GroupHolder> result = new ArrayList<GroupHolder>();
        for (CallLogEntry entry : data) {
            GroupHolder holder = new GroupHolder();
            holder.setNumber(entry.dialedNumber.trim());
            if (!entry.remoteParticipants.isEmpty() && entry.remoteParticipants.get(0) != null) {
                holder.setContact(entry.remoteParticipants.get(0));
                holder.getContact().setDisplayName(entry.getDisplayName());
                int phoneStringRes = JabberUtils.getPhoneTypeStringRes(holder.getContact(), holder.getNumber());

                // A type resource of 0 means no known type, stored as an empty string so the row
                // hides its type line.
                holder.setNumberType(phoneStringRes != 0 ? context.getString(phoneStringRes) : "");

            } else {
                Contact buddyContact = JcfServiceManager.getInstance().getContactManager().getBuddyListDelegate()
                        .findContactByPhoneNumber(entry.dialedNumber.trim(), entry.dialedNumber.trim());
                holder.setContact(buddyContact);
            }

            // Repeats are checked only against rows already accepted, so a number whose earlier
            // entry was dropped can still be added by a later entry.
            boolean callLogContainsNumber = containsNumber(holder.getNumber().trim(), result);

            if (!callLogContainsNumber && entry.protocolType != CommunicationHistoryCallProtocolType.HISTORY_CALLPROTOCOL_TYPE_P2P) {
                if (null != holder.getContact()) {
                    Logger.log(Logger.LoggerModule.TELEPHONY, this, "filterLogtoContact",
                            " Add-DisplayName = " + holder.getContact().getDisplayName() +
                                    "  Number = " + holder.getNumber() +
                                    "  numberType = " + holder.getNumberType());
                    result.add(holder);
                }

            }

        }
        return result;
    }

    /**
     * Linear search by exact string match. The caller trims the number the same way it was stored,
     * so ' 100' and '100' match.
     */
    private boolean containsNumber(String number, List<GroupHolder> holders) {

        boolean flag = false;
        if (!holders.isEmpty()) {
            for (int j = 0; j < holders.size(); j++) {
                if (number.equals(holders.get(j).getNumber())) {
                    return true;
                }
            }
        }

        return flag;
    }

    @Override
    public Contact getContact(final int position) {

        RowItem item = getItem(position);
        if (item != null && item instanceof GroupHolder) {
            return ((GroupHolder) item).getContact();
        }

        return null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    /**
     * Appends the shared state row in the EMPTY state. Calling it twice adds the same object
     * twice.
     */
    public void addEmptyState() {
        this.stateItem.setState(SearchItemStateView.State.EMPTY);
        this.items.add(stateItem);
        notifyDataSetChanged();
    }

    /**
     * Keeps the given list itself, not a copy, so later changes the caller makes show up here
     * after a notify.
     */
    public void setItems(List<RowItem> items) {
        this.items = items;
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        Logger.log(Logger.LoggerModule.CONTACT, this, this.getClass().getName() + ":onAttachedToRecyclerView", null);

        // On every full data change, the new row count is announced for accessibility.
        registerAdapterDataObserver(dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                AccessibilityUtils.announceItemCount(recyclerView, getItemCount());
            }
        });

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 1:
                ((HeaderViewHolder) holder).bind((HeaderItem) items.get(position));
                break;
            case 2:
                ((ContactViewHolder) holder).bind((GroupHolder) items.get(position), configDelegate.isPresenceEnabled(), context, listener);
                break;
            case 3:
                ((StateViewHolder) holder).bind((StateSearchItem) items.get(position));
                break;
            default:
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.search_item_group, parent, false);
                return new HeaderViewHolder(view);
            case 2:
                View view2 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_contact_search_buddylist, parent, false);
                return new ContactViewHolder(view2);
            case 3:
                View view3 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.search_item_state, parent, false);
                return new StateViewHolder(view3);
            default:
                return null;
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (dataObserver != null) {
            unregisterAdapterDataObserver(dataObserver);
        }
    }

    public RowItem getItem(int position) {
        return items.get(position);
    }

    public boolean isDirectoryEmpty() {
        return this.directoryContacts == null || this.directoryContacts.isEmpty();
    }

    public void removeSearchingState() {
        if (this.stateItem.getState() == SearchItemStateView.State.SEARCHING) {
            this.items.remove(this.stateItem);
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces all rows with a header followed by the recent-call rows. The header is added even
     * when the log yields no rows.
     */
    public void setRecentCalls(List<CallLogEntry> recentList) {
        items.clear();
        items.add(new HeaderItem(R.string.recent_placed_calls));
        items.addAll(this.buildRecentContacts(context, recentList));
        notifyDataSetChanged();
    }

    /**
     * The directory header is added whenever either list has entries, so it can appear with zero
     * directory rows under it. The state row goes last in the SEARCHING state.
     */
    public void setSearchResults(List<GroupHolder> recipients, List<GroupHolder> contacts) {
        items.clear();
        // These clear the lists passed in by the previous call, because the fields still point to
        // those same lists.
        recentContacts.clear();
        directoryContacts.clear();

        this.recentContacts = recipients;
        if (!JabberUtils.isListEmpty(recentContacts)) {
            items.add(new HeaderItem(R.string.search_item_group_recents));
            items.addAll(recentContacts);
        }

        this.directoryContacts = contacts;
        if (recentContacts.size() > 0 || directoryContacts.size() > 0) {
            items.add(new HeaderItem(R.string.search_item_group_directory));
            items.addAll(directoryContacts);
        }

        this.stateItem.setState(SearchItemStateView.State.SEARCHING);
        items.add(stateItem);
        notifyDataSetChanged();
    }

    /**
     * Expands each contact into one row per phone number and skips P2P entries. A null contact
     * list, or a contact with a null phone list, adds no rows. Example: a contact with a work
     * number, a mobile number and a P2P entry gives two rows.
     */
    public List<GroupHolder> buildPhoneItems(Context context, List<Contact> contacts) {
        List<GroupHolder> entries = new ArrayList<GroupHolder>();
        if (contacts != null) {
            for (Contact contact : contacts) {
                List<Phone> phones = ContactPhones.getPhonesWithP2pIfAvailable(contact, true);
                if (phones != null) {
                    for (int i = 0; i < phones.size(); i++) {
                        GroupHolder entry = new GroupHolder(phones.get(i).number,
                                context.getString(phones.get(i).stringId),
                                contact
                        );
                        if (!phones.get(i).isP2p()) {
                            entries.add(entry);
                        }
                    }
                }
            }
        }

        return entries;
    }
}
