/*
 * Tracks, per conversation URI, contacts whose tip waits on a two-minute timer, and tells
 * registered listeners when a timer fires. schedulePending posts a delayed runnable and files it
 * under the URI; when it runs, the contact leaves the pending set and each listener gets
 * onContactChanged. A participant change in a conversation cancels the timers of each contact
 * removed or added there. cancelPending and removePending cancel all timers for a URI.
 */
package com.cisco.jabber.im.chat;

import android.os.Handler;
import android.text.TextUtils;

import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversation;
import com.cisco.jabber.service.im.InstantMessageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PendingContactTipManager implements InstantMessageManager.ParticipantListener {

    /**
     * Created with the constructing thread's looper, so every timer callback runs on that thread.
     */
    Handler handler = new Handler();
    List<PendingTip> pendingTips = new ArrayList<PendingTip>();

    List<PendingTipListener> listeners = new ArrayList<PendingTipListener>();

    public void schedulePending(final Contact contact, final String uri) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                removeContactFromPending(contact, uri);
                notifyListeners(contact, uri);
            }
        };

        // 2 * 60 * 1000 gives 120000 ms, a two-minute wait.
        long delay = 2 * 60 * 1000;

        handler.postDelayed(runnable, delay);

        PendingTip pendingTip = findPending(uri);

        // At most one PendingTip exists per URI: the first schedule creates it, and later
        // schedules add the contact to it.
        if (pendingTip == null) {
            pendingTip = new PendingTip(contact, runnable, uri);
            pendingTips.add(pendingTip);
        } else {
            pendingTip.addRunnable(contact, runnable);
        }

    }

    public void removePending(InstantMessageConversation conversation) {
        cancelPending(conversation.getUri());
    }

    public void cancelPending(String uri) {
        PendingTip pendingTip = findPending(uri);

        if (pendingTip != null) {
            pendingTip.cancelAll();
            pendingTips.remove(pendingTip);
        }
    }

    /**
     * True only when a tip exists for the URI and one of its contacts has the same contact URI as
     * the one given.
     */
    public boolean hasPending(String uri, Contact contact) {
        PendingTip pendingTip = findPending(uri);
        if (pendingTip != null) {
            return pendingTip.containsContact(contact);
        }

        return false;
    }

    @Override
    public void onParticipantsAdded(List<Contact> participantsAdded, InstantMessageConversation instantMessageConversation) {

    }

    @Override
    public void onParticipantsChanged(List<Contact> participantsRemoved, List<Contact> participantsAdded, InstantMessageConversation instantMessageConversation) {
        if(instantMessageConversation == null) {
            return;
        }

        PendingTip pendingTip = findPending(instantMessageConversation.getUri());

        if (pendingTip != null) {
            // Cancelled contacts are dropped without calling the listeners, so a contact is
            // announced only when its two minutes pass untouched.
            pendingTip.removeContacts(participantsRemoved);
            pendingTip.removeContacts(participantsAdded);
        }
    }


    public static interface PendingTipListener {
        void onContactChanged(Contact contact, String conversationUri);
    }

    public void addListener(PendingTipListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PendingTipListener listener) {
        listeners.remove(listener);
    }

    /**
     * Walks the live list, so a listener must not add or remove listeners from inside
     * onContactChanged.
     */
    public void notifyListeners(Contact contact, String uri) {
        for (PendingTipListener listener : listeners) {
            listener.onContactChanged(contact, uri);
        }

    }

    /**
     * Removes the map entry without cancelling anything; the scheduled runnable calls this after
     * it has already fired.
     */
    public void removeContactFromPending(Contact contact, String uri) {
        PendingTip pendingTip = findPending(uri);
        if(pendingTip != null) {
            pendingTip.removeContact(contact);
        }

    }

    public PendingTip findPending(String uri) {
        // Returns the first tip whose URI matches, or null for an empty list or no match.
        if (pendingTips != null && pendingTips.size() > 0) {
            for (PendingTip pendingTip : pendingTips) {
                if (TextUtils.equals(uri, pendingTip.getUri())) {
                    return pendingTip;
                }
            }
        }

        return null;
    }

    /**
     * Holds one runnable per contact for a single conversation URI; removal and lookup match
     * contacts by getUri rather than by Contact equality.
     */
    private class PendingTip {
        private String uri;
        private Map<Contact, Runnable> runnables = new HashMap<Contact, Runnable>();


        public String getUri() {
            return uri;
        }


        public PendingTip(Contact contact, Runnable runnable, String uri) {
            runnables.put(contact, runnable);
            this.uri = uri;
        }

        public void addRunnable(Contact contact, Runnable runnable) {
            if(!ContactUtils.containsContact(new ArrayList<Contact>(runnables.keySet()), contact)) {
                runnables.put(contact, runnable);
            }
        }

        /**
         * Removes every still-posted callback from the handler before clearing the map, so none of
         * this URI's timers can fire later.
         */
        public void cancelAll() {
            Collection<Runnable> values = runnables.values();

            for (Runnable value : values) {
                handler.removeCallbacks(value);
            }

            uri = null;
            runnables.clear();
        }

        /**
         * The loop stops right after removing the matched key, so iteration never continues over
         * the changed key set.
         */
        public void removeRunnable(Contact contact) {
            Set<Contact> contacts = runnables.keySet();
            for (Contact c : contacts) {
                if(TextUtils.equals(c.getUri(), contact.getUri())) {
                    Runnable runnable = runnables.get(c);
                    handler.removeCallbacks(runnable);
                    runnables.remove(c);
                    break;
                }
            }
        }


        public void removeContacts(List<Contact> contacts) {
            for (Contact contact : contacts) {
                removeRunnable(contact);
            }
        }

        public boolean containsContact(Contact contact) {
            Set<Contact> contacts = runnables.keySet();
            for (Contact c : contacts) {
                if(TextUtils.equals(c.getUri(), contact.getUri())) {
                    return true;
                }
            }

            return false;
        }


        @Override
        public boolean equals(Object o) {
            if(o == null || !(o instanceof PendingTip)) {
                return false;
            }

            PendingTip pendingTip = (PendingTip) o;

            return TextUtils.equals(uri, pendingTip.getUri());
        }

        @Override
        public int hashCode() {
            return uri.hashCode();
        }

        public void removeContact(Contact contact) {
            Set<Contact> contacts = runnables.keySet();
            for (Contact c : contacts) {
                if (TextUtils.equals(c.getUri(), contact.getUri())) {
                    runnables.remove(c);
                    break;
                }
            }
        }
    }

}
