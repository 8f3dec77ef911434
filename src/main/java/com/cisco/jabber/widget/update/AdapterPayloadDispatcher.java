/*
 * Lets a contact list redraw only the presence or avatar of on-screen rows that show a changed
 * contact. notifyPresence and notifyPhoto scan the attached child views, find each row's contact
 * through the adapter or the holder, and call notifyItemChanged with a payload. RecyclerView later
 * passes the collected payloads to onBindViewHolder, where bindWithPayloads hands each one to
 * dispatch for the ContactBindable holder.
 */
package com.cisco.jabber.widget.update;

import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.jabber.jcf.contactservicemodule.Contact;

import java.util.List;

/**
 * Partial row updates for contact lists. A presence or photo change is sent as a payload to the
 * rows on screen that show that contact (adapter.notifyItemChanged(position, payload)); when the
 * row is bound with payloads, each payload is applied to the ContactBindable holder. A bind
 * without payloads is a full bind.
 */
public final class AdapterPayloadDispatcher {

    /** Payload for a presence change. */
    static final class PresencePayload {
        /**
         * A presence change carries no data, so one shared instance serves every notification;
         * dispatch tests the payload's type, not the instance.
         */
        static final PresencePayload INSTANCE = new PresencePayload();

        private PresencePayload() {
        }
    }

    /** Payload for a photo change. */
    static final class PhotoPayload {
        /**
         * The payload carries both values so dispatch needs no lookup to call bindAvatar.
         */
        final String contactUri;
        final String photoPath;

        PhotoPayload(String contactUri, String photoPath) {
            this.contactUri = contactUri;
            this.photoPath = photoPath;
        }
    }

    private AdapterPayloadDispatcher() {
    }

    // ---- presence of one contact changed ----

    /**
     * Sends a presence payload to every row on screen that shows the contact with this URI
     * (compared ignoring case). Nothing happens without a list, an adapter or a URI.
     */
    public static void notifyPresence(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, String contactUri) {
        notifyMatchingRows(recyclerView, adapter, contactUri, PresencePayload.INSTANCE);
    }

    // ---- photo of one contact changed ----

    /**
     * Sends a photo payload (the contact URI and the new photo file) to every row on screen that
     * shows that contact.
     */
    public static void notifyPhoto(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, String contactUri, String photoPath) {
        notifyMatchingRows(recyclerView, adapter, contactUri, new PhotoPayload(contactUri, photoPath));
    }

    // ---- binding a row ----

    /**
     * Called from onBindViewHolder(holder, position, payloads): without payloads the row gets a
     * full bind; otherwise each payload is applied to the holder.
     */
    public static <VH extends RecyclerView.ViewHolder> void bindWithPayloads(RecyclerView.Adapter<VH> adapter, VH holder,
                                                                              int position, List<Object> payloads) {
        // Call this only from the three-argument onBindViewHolder: the full bind goes to the
        // two-argument one, so calling this from there would recurse.
        if (payloads == null || payloads.isEmpty()) {
            adapter.onBindViewHolder(holder, position);
            return;
        }
        // Several notifications before one bind arrive as several payloads; two presence changes,
        // for example, call bindPresence twice.
        for (Object payload : payloads) {
            dispatch(holder, payload);
        }
    }

    /**
     * Applies one payload to a row. Payloads this class did not make, and holders that are not
     * ContactBindable, are left alone.
     */
    public static void dispatch(RecyclerView.ViewHolder holder, Object payload) {
        if (!(holder instanceof ContactBindable)) {
            return;
        }
        ContactBindable bindable = (ContactBindable) holder;
        if (payload instanceof PresencePayload) {
            bindable.bindPresence();
        } else if (payload instanceof PhotoPayload) {
            PhotoPayload photo = (PhotoPayload) payload;
            bindable.bindAvatar(photo.contactUri, photo.photoPath);
        }
    }

    // ---- helpers ----

    private static void notifyMatchingRows(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter,
                                           String contactUri, Object payload) {
        if (recyclerView == null || adapter == null || TextUtils.isEmpty(contactUri)) {
            return;
        }
        // Only attached children are scanned; rows off screen pick up the change at their next
        // full bind.
        int count = recyclerView.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = recyclerView.getChildAt(i);
            int position = recyclerView.getChildAdapterPosition(child);
            // NO_POSITION marks a row whose item was removed or is not yet laid out, and the count
            // check skips positions left over after the data shrank.
            if (position == RecyclerView.NO_POSITION || position >= adapter.getItemCount()) {
                continue;
            }
            Contact contact = contactAt(recyclerView, adapter, child, position);
            // The URI comparison ignores case, so "ABC" matches "abc", while a contact with a null
            // URI never matches. When several rows show the same contact, each of them is
            // notified.
            if (contact != null && contactUri.equalsIgnoreCase(contact.getUri())) {
                adapter.notifyItemChanged(position, payload);
            }
        }
    }

    private static Contact contactAt(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, View child, int position) {
        // An adapter that is a ContactFinder answers from its data; otherwise the holder reports
        // the contact it was last bound to, and rows with neither are skipped.
        if (adapter instanceof ContactFinder) {
            return ((ContactFinder) adapter).getContact(position);
        }
        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
        if (holder instanceof ContactBindable) {
            return ((ContactBindable) holder).getContact();
        }
        return null;
    }
}
