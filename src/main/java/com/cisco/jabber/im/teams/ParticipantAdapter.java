/*
 * Shows a conversation's participants in a RecyclerView as a flat list of typed rows, where view
 * type 1 is a group header built from an IntPairItem and view type 2 is a participant built from
 * an InstantMessageParticipantInfo. The current rows live in a ContactObserverList that is given
 * this adapter, and the adapter serves contacts back by position through the ContactFinder
 * contract. updateParticipants swaps in a new list and uses DiffUtil to send only the changed rows
 * to the RecyclerView. Each participant row binds its name, domain, avatar and status text, sends
 * avatar taps to a call, and sends other taps to the owning fragment.
 */
package com.cisco.jabber.im.teams;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.im.teams.mode.ContactObserverList;
import com.cisco.jabber.im.teams.mode.InstantMessageParticipantInfo;
import com.cisco.jabber.im.teams.mode.IntPairItem;
import com.cisco.jabber.im.teams.mode.TypedItem;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.system.widgets.AvatarLayout;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.widget.update.ContactFinder;

import java.util.List;

import androidx.core.view.ViewCompat;

import app.ui.RecyclerItemCallback;

import com.cisco.jabber.widget.update.ContactBindable;

public class ParticipantAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ContactFinder {
    /**
     * Replaced as a whole by updateParticipants rather than edited in place, so row indexes always
     * refer to the list last handed to DiffUtil.
     */
    private ContactObserverList<TypedItem> participants;
    private RecyclerItemCallback<InstantMessageParticipantInfo> itemListener;
    /**
     * Fragment that supplies the context, resources and item-click callback; the same object is
     * stored in itemListener.
     */
    private TeamsParticipantsFragment fragment;

    ParticipantAdapter(List<TypedItem> participants, TeamsParticipantsFragment fragment) {
        this.participants = new ContactObserverList<>(participants, this);
        this.fragment = fragment;
        this.itemListener = fragment;
    }

    private void clearList() {
        if (participants != null) {
            participants.clear();
        }
    }

    @Override
    public Contact getContact(int position) {
        // Returns null for an out-of-range position or a header row, so callers get a contact only
        // for participant rows.
        if (position >= 0 && position < getItemCount()) {
            // view type 1 is a group header
            if (getItemViewType(position) != 1) {
                return ((InstantMessageParticipantInfo) participants.get(position)).getParticipant().getContact();
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return participants.size();
    }

    @Override
    public int getItemViewType(int pos) {
        return participants.get(pos).getType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // 1 = group header, 2 = participant
        switch (viewHolder.getItemViewType()) {
            case 1:
                ParticipantEntryViewHolder entryHolder = (ParticipantEntryViewHolder) viewHolder;
                entryHolder.bind((IntPairItem)participants.get(i));
                break;
            case 2:
                ParticipantViewHolder holder = (ParticipantViewHolder) viewHolder;
                holder.bind((InstantMessageParticipantInfo)participants.get(i));
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch (viewType) {
            case 1: {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.list_item_header, viewGroup, false);
                return new ParticipantEntryViewHolder(view);
            }
            case 2: {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.teams_participant_list_item, viewGroup, false);
                return new ParticipantViewHolder(view, itemListener);
            }
        }
        // Only types 1 and 2 have layouts; any other type gets no holder.
        return null;
    }

    public void reset() {
        clearList();
    }

    /**
     * Both lists are wrapped in ContactObserverList and compared row by row, with the old list
     * still intact during the diff.
     */
    void updateParticipants(List<TypedItem> newParticipants) {
        ContactObserverList<TypedItem> temp = new ContactObserverList<>(newParticipants, this);
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return participants.size();
            }

            @Override
            public int getNewListSize() {
                return temp.size();
            }

            @Override
            public boolean areItemsTheSame(int i, int i1) {
                // Headers match by their first value, the plural resource id, and participants
                // match by URI; TextUtils.equals counts two null URIs as equal.
                TypedItem oldItem = participants.get(i);
                TypedItem newItem = temp.get(i1);
                if (oldItem.getType() == newItem.getType()) {
                    if (oldItem instanceof IntPairItem) {
                        return ((IntPairItem) oldItem).getFirst() == ((IntPairItem) newItem).getFirst();
                    } else if (oldItem instanceof InstantMessageParticipantInfo) {
                        InstantMessageParticipantInfo oldParticipant = (InstantMessageParticipantInfo) oldItem;
                        InstantMessageParticipantInfo newParticipant = (InstantMessageParticipantInfo) newItem;
                        return TextUtils.equals(oldParticipant.getUri(), newParticipant.getUri());
                    }
                }
                return false;
            }

            // DiffUtil calls this only for pairs that areItemsTheSame accepted, so both items have
            // the same type and the casts hold. For example, the moderator header changing its
            // count from 2 to 3 is the same item with different contents, so it is rebound rather
            // than removed and inserted.
            @Override
            public boolean areContentsTheSame(int i, int i1) {
                TypedItem oldItem = participants.get(i);
                TypedItem newItem = temp.get(i1);
                if (oldItem instanceof IntPairItem) {
                    return ((IntPairItem) oldItem).getSecond() == ((IntPairItem) newItem).getSecond();
                } else if (oldItem instanceof InstantMessageParticipantInfo) {
                    InstantMessageParticipantInfo oldParticipant = (InstantMessageParticipantInfo) oldItem;
                    InstantMessageParticipantInfo newParticipant = (InstantMessageParticipantInfo) newItem;
                    return TextUtils.equals(oldParticipant.getDisplayName(), newParticipant.getDisplayName());
                }
                return false;
            }
        });
        // The old list is cleared only after calculateDiff has read it, then replaced before
        // dispatch so that rebinds read the new rows.
        clearList();
        participants = temp;
        result.dispatchUpdatesTo(this);
    }

    public class ParticipantViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ContactBindable {

        private InstantMessageParticipantInfo participantInfo;
        /**
         * Tapping the avatar starts a call to the contact; tapping anywhere else on the row goes
         * to itemListener.
         */
        final AvatarLayout avatar;
        final TeamsParticipantTextView primaryText;
        final TextView secondText;
        private final RecyclerItemCallback<InstantMessageParticipantInfo> itemListener;

        ParticipantViewHolder(View view, RecyclerItemCallback<InstantMessageParticipantInfo> itemListener) {
            super(view);
            this.itemListener = itemListener;
            itemView.setOnClickListener(this);
            avatar = (AvatarLayout) ViewCompat.requireViewById(view, R.id.contact_avatar);
            primaryText = (TeamsParticipantTextView) ViewCompat.requireViewById(view, R.id.primary_text);
            secondText = (TextView) ViewCompat.requireViewById(view, R.id.second_text);
            avatar.setOnClickListener(this);
        }

        /**
         * Uses the contact's external domain when it has one, otherwise the domain of its email
         * address, and passes whether the external contact mismatches so the text view can mark
         * it.
         */
        private void bindContact(Contact contact, String displayName) {
            boolean hasExternalDomain = JabberUtils.isExternalContactMismatch(contact);
            String domain = TextUtils.isEmpty(contact.getExternalDomain())
                    ? JabberUtils.getEmailDomain(contact.getEmailAddress())
                    : contact.getExternalDomain();
            primaryText.setParticipant(displayName, domain, hasExternalDomain);
        }

        @Override
        public void bindAvatar(String displayName, String avatarPath) {
            if (participantInfo == null) {
                return;
            }
            avatar.setAvatarWithName(participantInfo.getInfoContact(), participantInfo.getDisplayName());
        }

        @Override
        public void bindPresence() {
            // Status text is shown when present; otherwise it is made INVISIBLE rather than GONE,
            // so the row keeps its layout space.
            if (participantInfo == null) {
                return;
            }
            avatar.updatePresence(participantInfo.getInfoContact());
            String text = com.cisco.jabber.utils.ContactUtils.getStatusText(fragment.getContext(), participantInfo.getInfoContact());
            if (!TextUtils.isEmpty(text)) {
                secondText.setVisibility(View.VISIBLE);
                secondText.setText(text);
            } else {
                secondText.setVisibility(View.INVISIBLE);
            }
        }

        public void bind(InstantMessageParticipantInfo participant) {
            // A participant without a display name falls back to a placeholder string resource.
            String displayName = !TextUtils.isEmpty(participant.getDisplayName()) ? participant.getDisplayName() : fragment.getResources().getString(R.string.teams_chat_title_undefined);
            // Stored before bindAvatar and bindPresence run, because both return early while
            // participantInfo is null.
            participantInfo = participant;
            Contact contact = participant.getInfoContact();
            if (contact != null) {
                bindAvatar(null, null);
                bindContact(contact, displayName);
            } else {
                avatar.setAvatarFromName(displayName);
                primaryText.setText(displayName);
            }
            bindPresence();
        }

        @Override
        public void onClick(View view) {
            if (view == avatar) {
                // Relies on bind having run first, since participantInfo is read without a null
                // check.
                ContactUtils.callContact(view.getContext(), participantInfo.getInfoContact());
            } else if (itemListener != null) {
                // The parent RecyclerView is passed with this holder and its participant to the
                // fragment's onItemAction.
                itemListener.onItemAction((RecyclerView)(itemView.getParent()), this, participantInfo);
            }
        }

        @Override
        public Contact getContact() {
            return participantInfo == null ? null : participantInfo.getInfoContact();
        }
    }
}
