/*
 * Keeps an ArrayList whose InstantMessageParticipantInfo elements are wired to the list as their
 * contact-update listener while they are held, and released when they leave it. The add and addAll
 * overrides call setListener(this) on each such element. The remove, removeAll and clear overrides
 * call release(). When a contact update arrives, the list finds the row whose URI matches and asks
 * the optional RecyclerView adapter to rebind only that row.
 */
package com.cisco.jabber.im.teams.mode;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.contacts.ContactUpdateCallback;

import com.cisco.jabber.jcf.contactservicemodule.Contact;

import java.util.ArrayList;
import java.util.Collection;

public class ContactObserverList<E> extends ArrayList<E> implements ContactUpdateCallback {
    /**
     * Null is allowed; row notifications are then skipped, so the list still tracks listeners
     * without any UI attached.
     */
    @Nullable private final RecyclerView.Adapter adapter;

    public ContactObserverList(@NonNull Collection<? extends E> collection, @Nullable RecyclerView.Adapter adapter) {
        super(collection);
        // Elements copied in by super(collection) are registered here so they report updates just
        // as later additions do.
        registerObservers(collection);

        this.adapter = adapter;
    }

    private void registerObservers(Collection<? extends E> collection) {
        for (E item : collection) {
            if (item instanceof InstantMessageParticipantInfo) {
                ((InstantMessageParticipantInfo) item).setListener(this);
            }
        }
    }

    private void unregisterObservers(Collection<?> collection) {
        for (Object item : collection) {
            if (item instanceof InstantMessageParticipantInfo) {
                ((InstantMessageParticipantInfo) item).release();
            }
        }
    }

    private void notifyRowChanged(int position) {
        if (adapter != null) {
            // The "contactName" payload lets the adapter do a partial bind of the row instead of a
            // full rebind.
            adapter.notifyItemChanged(position, "contactName");
        }
    }

    @Override
    protected void removeRange(int fromIndex, int toIndex) {
        // Range removal always throws, so calls such as subList(0, 2).clear() fail rather than
        // dropping elements without calling release() on them.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean add(E item) {
        if (item instanceof InstantMessageParticipantInfo) {
            ((InstantMessageParticipantInfo) item).setListener(this);
        }
        return super.add(item);
    }

    @Override
    public void add(int index, E element) {
        super.add(index, element);
        if (element instanceof InstantMessageParticipantInfo) {
            ((InstantMessageParticipantInfo) element).setListener(this);
        }
    }

    @Override
    public boolean addAll(@NonNull Collection<? extends E> collection) {
        registerObservers(collection);
        return super.addAll(collection);
    }

    @Override
    public boolean addAll(int index, @NonNull Collection<? extends E> collection) {
        registerObservers(collection);
        return super.addAll(index, collection);
    }

    @Override
    public E remove(int index) {
        E ret = super.remove(index);
        if (ret instanceof InstantMessageParticipantInfo) {
            ((InstantMessageParticipantInfo) ret).release();
        }
        return ret;
    }

    @Override
    public boolean remove(@Nullable Object o) {
        if (o instanceof InstantMessageParticipantInfo) {
            ((InstantMessageParticipantInfo) o).release();
        }
        return super.remove(o);
    }

    @Override
    public void clear() {
        unregisterObservers(this);
        super.clear();
    }

    @Override
    public boolean removeAll(@NonNull Collection<?> c) {
        unregisterObservers(c);
        return super.removeAll(c);
    }

    @Override
    public void onContactUpdated(Contact updatedContact) {
        // Stops at the first element whose URI equals the contact's URI, compared with
        // TextUtils.equals so two nulls match; with rows [A, x, x], an update for x notifies only
        // position 1.
        final int count = size();

        for (int i = 0; i < count; i++) {
            E element = get(i);

            if (element instanceof InstantMessageParticipantInfo) {
                String uri = updatedContact.getUri();
                if (TextUtils.equals(uri, ((InstantMessageParticipantInfo) element).getUri())) {
                    notifyRowChanged(i);
                    break;
                }
            }
        }
    }
}
