/*
 * Lists the still-invited participants of one conversation in at most five cells. With more than
 * five contacts, four contacts are shown and cell 4 becomes a "more" item. The adapter listens for
 * participant and photo events. Because the participant callbacks compare against
 * this.conversation's URI, fillFromConversation must store a conversation before those events
 * arrive. Each add or removal is turned into notifications for this capped layout, and photo
 * updates are posted through a Handler.
 */
package app.startchat;

import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.im.startchat.ToItemView;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversation;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageParticipantVector;
import com.cisco.jabber.service.im.InstantMessageManager;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.Logger;

import com.cisco.jabber.service.contact.delegate.ContactPhotoListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the invited participants of a conversation
 */

public class InviteeAdapter extends RecyclerView.Adapter<InviteeAdapter.InviteeViewHolder> implements InstantMessageManager.ParticipantListener, ContactPhotoListener {


    public static class InviteeViewHolder extends RecyclerView.ViewHolder {
        public InviteeViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Every invited contact in order; only the first one to five are shown.
     */
    private final List<Contact> contacts = new ArrayList<>();
    InstantMessageConversation conversation;
    /**
     * Built with the constructing thread's Looper, so posted notifications run on that thread.
     */
    private final Handler handler = new Handler();

    // Number of contact items shown; with more than five contacts the fifth slot is the "more" item
    private int visibleItemCount() {
        int size = contacts.size();
        return size > 5 ? 4 : size;
    }

    /**
     * Matches by URI with TextUtils.equals, so two null URIs match; returns the first match or -1.
     */
    private int indexOfContact(Contact contact) {
        for (int i = 0; i < contacts.size(); i++) {
            if (TextUtils.equals(contacts.get(i).getUri(), contact.getUri())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The notification depends on the size after each removal. For example, with six contacts,
     * removing index 1 leaves five: cell 1 is removed, the contact now at index 3 is inserted, and
     * cell 4 turns from "more" into the fifth contact. Removing a contact at index 4 or higher
     * while more than five remain changes nothing visible.
     */
    private void removeContacts(List<Contact> list) {
        for (Contact c : list) {
            int index = indexOfContact(c);
            if (index != -1) {
                contacts.remove(index);
                int size = contacts.size();
                if (size < 5) {
                    notifyItemRemoved(index);
                } else if (size == 5) {
                    if (index >= 4) {
                        notifyItemChanged(4);
                    } else {
                        notifyItemRemoved(index);
                        notifyItemInserted(3);
                        notifyItemChanged(4);
                    }
                } else {
                    if (index < 4) {
                        notifyItemRemoved(index);
                        notifyItemInserted(3);
                    }
                }
            }
        }
    }

    /**
     * Posting defers the change to a later pass of the looper instead of running it inside the
     * photo callback.
     */
    private void notifyItemChangedDelayed(final int position) {
        Logger.debug(Logger.LoggerModule.IM,  this, "postItemChanged","position: %d",position);
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyItemChanged(position);
            }
        });
    }

    @Override
    public void onParticipantsAdded(List<Contact> adds, InstantMessageConversation conversation) {
        if (TextUtils.equals(this.conversation.getUri(), conversation.getUri())) {
            int oldSize = contacts.size();
            contacts.addAll(adds);
            // Old size 5 means cell 4 turns into "more". Below 5, only cells up to the cap are
            // inserted; for example, 3 contacts plus 4 inserts 2 cells at position 3. Above 5,
            // nothing visible changes.
            if (oldSize == 5) {
                notifyItemChanged(4);
            } else if (oldSize < 5){
                notifyItemRangeInserted(oldSize, Math.min(adds.size(), 5 - oldSize));
            }
            Logger.debug(Logger.LoggerModule.IM, this, "onInviteeAdded", "adds : %s", adds);
        }
    }

    @Override
    public int getItemCount() {
        return Math.min(contacts.size(), 5);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is a layout resource id, which onCreateViewHolder inflates directly.
        if (contacts.size() > 5 && position == 4) {
            return R.layout.chat_waiting_item_more;
        } else {
            return R.layout.start_chat_to_item;
        }
    }

    @Override
    public void onPhotoRetrieved(String uri, String s) {
        // Looks only at cells that show a contact, never at the "more" cell, and refreshes the
        // first one whose contact key equals uri.
        int visibleCount = visibleItemCount();
        for (int i = 0; i < visibleCount; i++) {
            Contact c = contacts.get(i);
            if (TextUtils.equals(ContactUtils.getContactKey(c), uri)) {
                notifyItemChangedDelayed(i);
                break;
            }
        }
    }

    @Override
    public void onParticipantsChanged(List<Contact> acceptedParticipants, List<Contact> declinedParticipants, InstantMessageConversation conversation) {
        // Both accepted and declined participants leave the invitee list.
        if (TextUtils.equals(this.conversation.getUri(), conversation.getUri())) {
            removeContacts(acceptedParticipants);
            removeContacts(declinedParticipants);
            Logger.debug(Logger.LoggerModule.IM, this, "onInviteeRemoved", "accepts : %s ; declines : %s", acceptedParticipants, declinedParticipants);
        }
    }


    public void fillFromConversation(InstantMessageConversation conversation) {
        // A null conversation empties the list but keeps the previously stored conversation.
        contacts.clear();
        if (conversation != null) {
            this.conversation = conversation;
            InstantMessageParticipantVector vector = conversation.getInvitedParticipants();
            if (vector != null) {
                for (int i = 0; i < vector.size(); i++) {
                    contacts.add(vector.get(i).getContact());
                }
            }
            notifyDataSetChanged();
        }
        notifyDataSetChanged();
        Logger.debug(Logger.LoggerModule.IM, this, "fill", "vector : %s", contacts);

    }

    @Override
    public void onBindViewHolder(InviteeViewHolder holder, int position) {
        // The "more" cell gets no binding and no click handler; contact cells open the
        // conversation's chat.
        if (holder.getItemViewType() == R.layout.start_chat_to_item) {
            ((ToItemView)holder.itemView).bind(contacts.get(position));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (conversation != null) {
                        ChatUtils.startChatByUri(v.getContext(), conversation.getUri());
                    }
                }
            });
        }
    }

    @Override
    public InviteeAdapter.InviteeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View ret =
                LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new InviteeViewHolder(ret);
    }

}
