/*
 * Feeds a chat room's participants, minus the current user, to a RecyclerView as contact rows
 * sorted by display name. buildContactList reads the conversation's room info and returns a new
 * list. updateContacts swaps that list in, diffing against the old one by URI, or doing a full
 * refresh when the old list is empty. Row clicks go to the listener passed in, and the adapter
 * also serves as the ContactFinder for payload binding. While attached, a data observer announces
 * the item count for accessibility after full refreshes.
 */
package app.chat.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.chatroom.ChatRoomViewModel;
import app.compat.AccessibilityUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.widget.update.ContactFinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.cisco.jabber.widget.update.AdapterPayloadDispatcher;

public class ContactListAdapter extends RecyclerView.Adapter<ContactViewHolder> implements ContactFinder {
    private View.OnClickListener clickListener;
    private com.cisco.jabber.service.im.IMConversation imService;
    /**
     * Captured once in the constructor; buildContactList uses it to drop the current user from the
     * list.
     */
    private Contact selfContact;
    private List<Contact> contacts;
    /**
     * Kept so that the observer registered on attach is the one unregistered on detach.
     */
    private RecyclerView.AdapterDataObserver dataObserver;

    /**
     * Fields are assigned before buildContactList runs because it reads imService and selfContact.
     */
    ContactListAdapter(View.OnClickListener listener, com.cisco.jabber.service.im.IMConversation imService) {
        selfContact = ContactUtils.getCurrentContact();
        clickListener = listener;
        this.imService = imService;
        contacts = buildContactList();
    }

    @Override
    public Contact getContact(int pos){
        return contacts.get(pos);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    /**
     * Builds a fresh list and leaves the adapter's current contents alone; callers hand the result
     * to updateContacts. A null conversation yields an empty list.
     */
    public List<Contact> buildContactList(){
        if(imService == null){
            return new ArrayList<>();
        }
        ChatRoomViewModel roomInfo = imService.getRoomInfo();
        // Roles are concatenated as admins, then moderators, then members; the sort below sets the
        // final order.
        final List<Contact> contacts = new ArrayList<>(roomInfo.getAdminUsers());
        contacts.addAll(roomInfo.getModerators());
        contacts.addAll(roomInfo.getMembers());

        if(selfContact != null){
            // Only the first entry carrying the user's URI is removed.
            int selfIndex = ContactUtils.indexOfContactUri(selfContact.getUri(), contacts);
            if(selfIndex != -1){
                contacts.remove(selfIndex);
            }
        }
        // Case-insensitive by display name. Collections.sort is stable, so for "bob" and "Bob" the
        // entry from the earlier role list stays first.
        Collections.sort(contacts, new Comparator<Contact>() {
            @Override
            public int compare(Contact o1, Contact o2) {
                return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
            }
        });
        return contacts;
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // For accessibility, announce the total number of items
        // whenever the data set changes.
        registerAdapterDataObserver(dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                AccessibilityUtils.announceItemCount(recyclerView, getItemCount());
            }
        });
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView){
        super.onDetachedFromRecyclerView(recyclerView);
        if(dataObserver != null){
            unregisterAdapterDataObserver(dataObserver);
        }
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        holder.bind(getContact(position), false, clickListener);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position, List<Object> payloads) {
        // Payload-aware binding is handed to the shared dispatcher, with this adapter as the
        // ContactFinder.
        AdapterPayloadDispatcher.bindWithPayloads(this, holder, position, payloads);
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_contact_pchat_room_info, parent, false);
        return new ContactViewHolder(view);
    }

    public void updateContacts(final List<Contact> newContacts){
        // With no old rows there is nothing to diff, so the list is swapped in with a full
        // refresh, which also triggers the accessibility announcement.
        if(contacts.size() == 0){
            contacts = new ArrayList<>(newContacts);
            notifyDataSetChanged();
        } else{
            // The diff reads the old contacts field, so it must be computed before the field is
            // replaced. Example: old [A, B] and new [B, C], matched by URI, give a removal of A
            // and an insertion of C.
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getNewListSize() {
                    return newContacts.size();
                }

                @Override
                public int getOldListSize() {
                    return contacts.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    return TextUtils.equals(contacts.get(oldItemPosition).getUri(), newContacts.get(newItemPosition)
                            .getUri());
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    final Contact newContact = newContacts.get(newItemPosition);
                    final Contact oldContact = contacts.get(oldItemPosition);
                    // Contents are judged by URI alone, so rows matched by URI are never marked
                    // changed by this diff.
                    return TextUtils.equals(newContact.getUri(), oldContact.getUri());
                }
            });
            // Replaced before dispatch so the adapter already reports the new list when the
            // RecyclerView reacts to the updates.
            contacts = new ArrayList<>(newContacts);
            result.dispatchUpdatesTo(this);
        }
    }
}
