/*
 * Drives the call participant RecyclerView from a SortedList of TitledItem. Each item's getType
 * picks one of six row kinds, and that kind chooses the layout and the view holder. A full bind
 * calls each holder's bind. A partial bind turns the integer change codes in the payload list into
 * flags and refreshes only the affected part of the row, while payloads of any other class go to
 * AdapterPayloadDispatcher. setItems must supply the list before the RecyclerView asks for the
 * count, since every lookup reads it.
 */
package com.cisco.jabber.telephony.call.participants;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.widget.update.ContactFinder;

import java.util.List;

import com.cisco.jabber.widget.update.AdapterPayloadDispatcher;
import app.compat.AccessibilityUtils;
import app.contacts.BasicViewHolder;
import app.contacts.LobbyCountItem;
import app.contacts.LobbyHeaderViewHolder;
import contacts.LobbyParticipantViewHolder;
import app.contacts.TitledItem;
import app.ui.RecyclerItemCallback;

class ParticipantAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ContactFinder {

    /**
     * Codes returned by TitledItem.getType. The same value selects the layout in getLayoutResId
     * and the holder in onCreateViewHolder, so a new type needs a case in both.
     */
    static class ViewType {
        static final int IN_CALL = 1, INVITED_TITLE = 2, INVITED_ITEM = 3, LOBBY_TITLE = 4, LOBBY = 5, LOBBY_EMPTY = 6;
    } // ViewType

    ParticipantAdapter(RecyclerItemCallback<TitledItem> listener) {
        this.listener = listener;
    } // ParticipantAdapter

    private SortedList<TitledItem> items;
    private RecyclerItemCallback<TitledItem> listener;
    private RecyclerView.AdapterDataObserver dataObserver;

    /**
     * Any type outside the six codes maps to -1.
     */
    private int getLayoutResId(int viewTypeId) {
        switch (viewTypeId) {
            case ViewType.IN_CALL:
                return R.layout.call_participant_list_item;
            case ViewType.INVITED_TITLE:
                return R.layout.call_invited_participant_list_title;
            case ViewType.INVITED_ITEM:
                return R.layout.call_invited_participant_list_item;
            case ViewType.LOBBY_TITLE:
                return R.layout.call_lobby_list_title;
            case ViewType.LOBBY:
                return R.layout.call_lobby_item;
            case ViewType.LOBBY_EMPTY:
                return R.layout.call_participant_empy_item;
            default:
                return -1;
        }
    } // getLayoutResId

    @Override
    public Contact getContact(int position) {
        // Only participant rows carry a contact. IN_CALL and LOBBY read the ParticipantData field,
        // and INVITED_ITEM asks the InvitedParticipantData. Title rows, empty rows and items of an
        // unexpected class give null.
        TitledItem participantData = getItem(position);
        Contact contact = null;
        int viewTypeId = getItemViewType(position);
        switch (viewTypeId) {
            case ViewType.IN_CALL:
            case ViewType.LOBBY:
                if (participantData instanceof ParticipantData) {
                    contact = ((ParticipantData) participantData).contact;
                }
                break;

            case ViewType.INVITED_ITEM:
                if (participantData instanceof InvitedParticipantData) {
                    contact = ((InvitedParticipantData) participantData).getContact();
                }
                break;
        }

        return contact;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes whenever rows are inserted or removed above it.
        return position;
    } // getItemId

    @Override
    public int getItemCount() {
        return items.size();
    } // getItemCount

    @Override
    public int getItemViewType(int position) {
        // The row kind comes from the item itself, so one list mixes headers, participants and
        // placeholders.
        return items.get(position).getType();
    } // getItemViewType

    public TitledItem getItem(int position) {
        return items.get(position);
    } // getItem

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // INVITED_TITLE and LOBBY_EMPTY rows have no case and stay as inflated.
        switch (getItemViewType(position)) {
            case ViewType.IN_CALL: {
                ParticipantData participantData = (ParticipantData) getItem(position);
                ((InCallParticipantViewHolder) holder).bind(participantData);
                break;
            }
            case ViewType.INVITED_ITEM: {
                InvitedParticipantData invitedParticipantData = (InvitedParticipantData) getItem(position);
                ((InvitedParticipantViewHolder) holder).bind(invitedParticipantData);
                break;
            }
            case ViewType.LOBBY_TITLE: {
                LobbyCountItem lobbyItem = (LobbyCountItem) getItem(position);
                ((LobbyHeaderViewHolder) holder).bind(lobbyItem);
                break;
            }
            case ViewType.LOBBY: {
                LobbyParticipantData lobbyParticipantData = (LobbyParticipantData) getItem(position);
                ((LobbyParticipantViewHolder) holder).bind(lobbyParticipantData);
                break;
            }
        }
    } // onBindViewHolder

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // RecyclerView passes an empty list when it wants a full bind.
        if (payloads == null || payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }

        boolean needToDispatchFull = false;
        boolean refreshDisplayName = false;
        boolean updateAudioStatus = false;
        boolean updatePresenterStatus = false;
        boolean updateRequestingStatus = false;
        boolean updateLobbyCount = false;
        // integer payloads are the change codes passed by ParticipantSortedList
        for (Object object : payloads) {
            // Several payloads can arrive merged for one row, so the flags collect across the
            // whole list. Example: [0, 2] refreshes both the name and the audio icon. Integers
            // without a case, such as 4, set no flag.
            if (object instanceof Integer) {
                switch ((Integer) object) {
                    case 0:
                        refreshDisplayName = true;
                        break;
                    case 1:
                    case 2:
                        updateAudioStatus = true;
                        break;
                    case 3:
                        updatePresenterStatus = true;
                        break;
                    case 5:
                        updateRequestingStatus = true;
                        break;
                    case 6:
                        updateLobbyCount = true;
                        break;
                }
            } else {
                // Any object that is not an Integer is not a change code, so the row is handed to
                // the shared dispatcher.
                needToDispatchFull = true;
            }
        }

        if (needToDispatchFull) {
            // Runs before the targeted updates below, which still apply to the same holder.
            AdapterPayloadDispatcher.bindWithPayloads(this, holder, position, payloads);
        }

        // The casts hold because onCreateViewHolder built this holder from the same view type.
        switch (getItemViewType(position)) {
            case ViewType.IN_CALL: {
                ParticipantData participantData = (ParticipantData) getItem(position);
                InCallParticipantViewHolder inCallViewHolder = (InCallParticipantViewHolder) holder;
                if (refreshDisplayName) {
                    inCallViewHolder.updateDisplayName(participantData);
                }
                if (updateAudioStatus) {
                    inCallViewHolder.updateAudioStatus(participantData);
                }

                if (updatePresenterStatus) {
                    inCallViewHolder.updatePresenterStatus(participantData);
                }
                break;
            }
            case ViewType.INVITED_ITEM: {
                if (updateRequestingStatus) {
                    InvitedParticipantData invitedParticipantData = (InvitedParticipantData) getItem(position);
                    InvitedParticipantViewHolder inviteViewHolder = (InvitedParticipantViewHolder) holder;
                    inviteViewHolder.updateButtons(invitedParticipantData);
                }
                break;
            }
            case ViewType.LOBBY_TITLE: {
                if (updateLobbyCount) {
                    LobbyCountItem lobbyItem = (LobbyCountItem) getItem(position);
                    ((LobbyHeaderViewHolder) holder).bindCount(lobbyItem);
                }
                break;
            }
            case ViewType.LOBBY: {
                // Lobby rows react only to name changes; other codes leave them as they are.
                if (refreshDisplayName) {
                    LobbyParticipantData lobbyParticipantData = (LobbyParticipantData) getItem(position);
                    ((LobbyParticipantViewHolder) holder).bindName(lobbyParticipantData);
                }
                break;
            }
        }
    } // onBindViewHolder


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the view itself.
        View itemView = inflater.inflate(getLayoutResId(viewType), parent, false);
        switch (viewType) {
            case ViewType.IN_CALL:
                return new InCallParticipantViewHolder(listener, itemView);
            case ViewType.INVITED_TITLE:
                // The invited-list title reuses the plain ParticipantViewHolder, and an empty
                // lobby gets a BasicViewHolder that is never bound.
                return new ParticipantViewHolder(listener, itemView);
            case ViewType.INVITED_ITEM:
                return new InvitedParticipantViewHolder(listener, itemView);
            case ViewType.LOBBY_TITLE:
                return new LobbyHeaderViewHolder(listener, itemView);
            case ViewType.LOBBY:
                return new LobbyParticipantViewHolder(listener, itemView);
            case ViewType.LOBBY_EMPTY:
                return new BasicViewHolder(itemView);
            default:
                // Unknown types produce no holder.
                return null;
        }
    } // onCreateViewHolder

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // A new observer is made on each attach and captures this recyclerView, so the
        // accessibility count goes to the view the adapter is attached to. Only the no-argument
        // onChanged is overridden, so range inserts and removals don't update the count.
        dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                AccessibilityUtils.updateItemCount(recyclerView, getItemCount());
            }
        };
        registerAdapterDataObserver(dataObserver);
    } // onAttachedToRecyclerView

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The null check covers a detach with no earlier attach.
        if (dataObserver != null) {
            unregisterAdapterDataObserver(dataObserver);
        }
    } // onDetachedFromRecyclerView

    /**
     * Keeps a reference to the list, so later changes to it are seen on the next lookup.
     */
    public void setItems(SortedList<TitledItem> items) {
        this.items = items;
    } // setItems
} // class ParticipantAdapter
