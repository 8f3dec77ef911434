/*
 * A sorted list of participant rows that ties observer lifetime to list membership. add and addAll
 * attach contact and participant observers to each ParticipantData; remove, removeItemAt,
 * removeByParticipantId and clear detach them and keep running counts. Contact and participant
 * callbacks find the item, set an integer change code through notifyListener and call
 * updateItemAt, so the adapter receives a payload naming what to redraw. onParticipantHeld does
 * not update at once: it gathers items into a set that a Handler flushes as one batch after a
 * second. clear also drops that pending batch.
 */
package com.cisco.jabber.telephony.call.participants;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.SortedList;

import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.Logger.LoggerModule;

import java.util.HashSet;
import java.util.Set;

import app.contacts.ContactUpdateCallback;
import app.contacts.ParticipantDataHolder;
import app.contacts.ParticipantStateCallback;
import app.contacts.TitledItem;
import events.EventDispatcher;

class ParticipantSortedList extends SortedList<TitledItem>
        implements ContactUpdateCallback,
        ParticipantStateCallback {

    private ParticipantListCallback listener;

    /**
     * Lifetime totals that are only logged and printed by toString; unlike observedCount they
     * never decrease.
     */
    private int addObserverCount = 0;
    private int removeObserverCount = 0;
    /**
     * Items currently observed; lobbyObservedCount counts the LobbyParticipantData among them.
     */
    private int observedCount = 0;
    private int lobbyObservedCount = 0;

    /**
     * Items waiting for the delayed batch. ParticipantData equality by participantId keeps one
     * entry per participant, however many events arrive.
     */
    private Set<ParticipantData> pendingUpdates = new HashSet<>(10);

    @SuppressLint("HandlerLeak")
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Message 1 is the only one used; onParticipantHeld sends it.
            if (message.what == 1) {
                // All pending changes go out in one batch of callbacks. Items removed in the
                // meantime give a negative index and are skipped. Each update carries code 1,
                // which the adapter treats as an audio status change.
                beginBatchedUpdates();
                for (ParticipantData participantData : pendingUpdates) {
                    int pos = indexOf(participantData);
                    if (pos >= 0) {
                        listener.setPayload(1);
                        updateItemAt(pos, participantData);
                    }
                }
                endBatchedUpdates();
                pendingUpdates.clear();
            }
        }
    };


    ParticipantSortedList(@NonNull Class<TitledItem> titledItemClass, @NonNull ParticipantListCallback listener) {
        super(titledItemClass, listener);
        this.listener = listener;
    }

    private void addObserver(@NonNull ParticipantData participantData) {
        // Passes this list as both the contact callback and the participant state callback, so
        // every change comes back here.
        participantData.addStatusObserver(selfObserver, this);
        observedCount++;
        if (participantData instanceof LobbyParticipantData) {
            lobbyObservedCount++;
        }
        Logger.log(LoggerModule.TELEPHONY, "ParticipantSortedList", "addObserver",
                "add observer for " + participantData.uri + ", " + ++addObserverCount);
    } // addObserver

    private void removeObserver(@NonNull ParticipantData participantData) {
        participantData.removeObservers();
        // Decrements mirror addObserver, so the counts stay balanced only if each removed item was
        // added through this list.
        observedCount--;
        if (participantData instanceof LobbyParticipantData) {
            lobbyObservedCount--;
        }
        Logger.log(LoggerModule.TELEPHONY, "ParticipantSortedList", "removeObservers",
                "remove observer for " + participantData.uri + ", " + ++removeObserverCount);
    } // removeObserver

    private ContactUpdateCallback selfObserver = this;

    @Override
    public void onContactUpdated(@NonNull Contact contact) {
        String identity = ContactUtils.getContactKey(contact);
        Logger.log(LoggerModule.TELEPHONY, "ParticipantSortedList", "onDisplayNameChanged",
                "display name change, identity is " + identity);
        // Every row whose contact key matches is updated, so a contact shown twice updates both
        // rows.
        for (int i = 0; i < size(); i++) {
            TitledItem item = get(i);
            if (item instanceof ParticipantData) {
                ParticipantData participantData = (ParticipantData) item;
                if (TextUtils.equals(ContactUtils.getContactKey(participantData.contact), identity)) {
                    // The code must be set before updateItemAt, whose change delivers it to the
                    // adapter; 0 means refresh the name.
                    notifyListener(0);
                    // initDisplayName also rebuilds the sort key, so updateItemAt may move the row
                    // to its new sorted place.
                    participantData.initDisplayName();
                    updateItemAt(i, participantData);
                }
            }
        }
    } // onContactUpdated

    @Override
    public void onParticipantAdded(@NonNull ParticipantData participantData) {
        int pos = indexOf(participantData);
        Logger.log(LoggerModule.TELEPHONY, "ParticipantSortedList", "onPresentingChanged",
                "index: " + pos + ", participantUri: " + participantData.uri);
        // A negative index means the item is not in the list, and the event is dropped.
        if (pos >= 0) {
            notifyListener(4);
            updateItemAt(pos, participantData);
        }
    } // onParticipantAdded

    @Override
    public void onParticipantRemoved(@NonNull ParticipantData participantData) {
        int pos = indexOf(participantData);
        Logger.log(LoggerModule.TELEPHONY, "ParticipantSortedList", "onIsHostRoleChanged",
                "index: " + pos + ", participantUri: " + participantData.uri);
        if (pos >= 0) {
            notifyListener(0);
            // Rebuilds only the sort key, which reads the current host role, so the row may move
            // between groups. Code 0 makes the adapter redraw the name. The event posted
            // afterwards carries the updated data to other listeners.
            participantData.initSortName();
            updateItemAt(pos, participantData);
            EventDispatcher.getInstance().post(new ParticipantDataHolder(participantData));
        }
    } // onParticipantRemoved

    @Override
    public void onParticipantMuted(@NonNull ParticipantData participantData) {
        int pos = indexOf(participantData);
        Logger.log(LoggerModule.TELEPHONY, "ParticipantSortedList", "onPresentingChanged",
                "index: " + pos + ", participantUri: " + participantData.uri);
        if (pos >= 0) {
            // Code 3 makes the adapter refresh the presenter label.
            notifyListener(3);
            updateItemAt(pos, participantData);
        }
    } // onParticipantMuted

    @Override
    public void onParticipantHeld(@NonNull ParticipantData participantData) {
        int pos = indexOf(participantData);
        Logger.log(LoggerModule.TELEPHONY, "ParticipantSortedList", "onActiveSpeakerChanged",
                "index: " + pos + ", participantUri: " + participantData.uri);
        // pos is only logged here; whether the item is still listed is checked when the batch
        // runs. Example: three events for two participants within one second schedule one message
        // and produce two updates.
        pendingUpdates.add(participantData);
        // Only the first event in a window schedules the message; later ones just join the set.
        if (!updateHandler.hasMessages(1)) {
            updateHandler.sendEmptyMessageDelayed(1, 1000);
        }
    } // onParticipantHeld

    @Override
    public void onParticipantUnheld(@NonNull ParticipantData participantData) {
        int pos = indexOf(participantData);
        Logger.log(LoggerModule.TELEPHONY, "ParticipantSortedList", "onAudioMutedChanged",
                "index: " + pos + ", participantUri: " + participantData.uri);
        if (pos >= 0) {
            // Code 2 makes the adapter refresh the audio icon.
            notifyListener(2);
            updateItemAt(pos, participantData);
        }
    } // onParticipantUnheld

    @Override
    public int add(TitledItem item) {
        // Observers are attached before the item is inserted. Items that are not ParticipantData,
        // such as headers, are inserted without observers.
        if (item instanceof ParticipantData) {
            addObserver((ParticipantData) item);
        }
        return super.add(item);
    } // add

    @Override
    public void addAll(TitledItem[] items, boolean mayModifyInput) {
        // Each ParticipantData in the array gets observers, then the whole array is inserted in
        // one call.
        for (TitledItem item : items) {
            if (item instanceof ParticipantData) {
                addObserver((ParticipantData) item);
            }
        }
        super.addAll(items, mayModifyInput);
    } // addAll

    @Override
    public boolean remove(TitledItem item) {
        if (item instanceof ParticipantData) {
            removeObserver((ParticipantData) item);
        }
        return super.remove(item);
    } // remove

    @Override
    public TitledItem removeItemAt(int index) {
        // The item is removed first so that the returned object is the one whose observers are
        // released.
        TitledItem item = super.removeItemAt(index);
        if (item instanceof ParticipantData) {
            removeObserver((ParticipantData) item);
        }
        return item;
    } // removeItemAt

    @Override
    public void clear() {
        // Observers are released while items are still listed. removeCallbacksAndMessages(null)
        // then drops every queued message of this handler, and the pending set is emptied, so no
        // delayed batch runs after the clear.
        for (int i = 0; i < size(); i++) {
            TitledItem item = get(i);
            if (item instanceof ParticipantData) {
                removeObserver((ParticipantData) item);
            }
        }
        updateHandler.removeCallbacksAndMessages(null);
        pendingUpdates.clear();
        super.clear();
    } // clear

    /**
     * True when any ParticipantData has a mediaNumber equal to the argument; TextUtils.equals also
     * makes two nulls match.
     */
    public boolean containsMediaNumber(String uri) {
        for (int i = 0; i < size(); i++) {
            TitledItem item = get(i);
            if (item instanceof ParticipantData) {
                ParticipantData participantData = (ParticipantData) item;
                if (TextUtils.equals(participantData.mediaNumber, uri)) {
                    return true;
                }
            }
        }
        return false;
    } // containsMediaNumber

    /**
     * Stores the code on the callback. Call it right before the updateItemAt it describes.
     */
    void notifyListener(Object event) {
        listener.setPayload(event);
    } // notifyListener

    int getObservedCount() {
        return observedCount;
    } // getObservedCount

    int getLobbyObservedCount() {
        return lobbyObservedCount;
    }

    /**
     * Removes only the first match, through removeItemAt, so its observers are detached.
     */
    public boolean removeByParticipantId(String pid) {
        for (int i = 0; i < size(); i++) {
            TitledItem item = get(i);
            if (item instanceof ParticipantData) {
                ParticipantData participantData = (ParticipantData) item;
                if (TextUtils.equals(participantData.participantId, pid)) {
                    removeItemAt(i);
                    return true;
                }
            }
        }
        return false;
    } // removeByParticipantId

    @Override
    @NonNull
    public String toString() {
        return "ParticipantSortedList add observer count is " + addObserverCount + ", remove observer count is " + removeObserverCount;
    } // toString

} // class ParticipantSortedList
