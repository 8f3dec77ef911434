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
 * <p>
 * The callers name the same three operations in several ways; the aliases below all lead to
 * notifyPresence, notifyPhoto and bindWithPayloads.
 */
public final class AdapterPayloadDispatcher {

    /** Payload for a presence change. */
    static final class PresencePayload {
        static final PresencePayload INSTANCE = new PresencePayload();

        private PresencePayload() {
        }
    }

    /** Payload for a photo change. */
    static final class PhotoPayload {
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

    public static void notifyContactChanged(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, String contactUri) {
        notifyPresence(recyclerView, adapter, contactUri);
    }

    public static void notifyPresenceChanged(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, String contactUri) {
        notifyPresence(recyclerView, adapter, contactUri);
    }

    public static void dispatch(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, String contactUri) {
        notifyPresence(recyclerView, adapter, contactUri);
    }

    public static void dispatchPresence(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, String contactUri) {
        notifyPresence(recyclerView, adapter, contactUri);
    }

    public static void dispatchPresenceChanged(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, String contactUri) {
        notifyPresence(recyclerView, adapter, contactUri);
    }

    public static void dispatchContact(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, String contactUri) {
        notifyPresence(recyclerView, adapter, contactUri);
    }

    public static void dispatchContactChanged(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, String contactUri) {
        notifyPresence(recyclerView, adapter, contactUri);
    }

    public static void dispatchUri(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, String contactUri) {
        notifyPresence(recyclerView, adapter, contactUri);
    }

    public static void dispatchContactUri(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, String contactUri) {
        notifyPresence(recyclerView, adapter, contactUri);
    }

    public static void onPresenceChanged(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, String contactUri) {
        notifyPresence(recyclerView, adapter, contactUri);
    }

    // ---- photo of one contact changed ----

    /**
     * Sends a photo payload (the contact URI and the new photo file) to every row on screen that
     * shows that contact.
     */
    public static void notifyPhoto(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, String contactUri, String photoPath) {
        notifyMatchingRows(recyclerView, adapter, contactUri, new PhotoPayload(contactUri, photoPath));
    }

    public static void notifyPhotoChanged(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, String contactUri, String photoPath) {
        notifyPhoto(recyclerView, adapter, contactUri, photoPath);
    }

    public static void notifyAvatarChanged(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, String contactUri, String photoPath) {
        notifyPhoto(recyclerView, adapter, contactUri, photoPath);
    }

    public static void notifyNumberChanged(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, String contactUri, String photoPath) {
        notifyPhoto(recyclerView, adapter, contactUri, photoPath);
    }

    public static void notifyPresenceText(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, String contactUri, String photoPath) {
        notifyPhoto(recyclerView, adapter, contactUri, photoPath);
    }

    public static void dispatch(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, String contactUri, String photoPath) {
        notifyPhoto(recyclerView, adapter, contactUri, photoPath);
    }

    public static void dispatchPayload(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, String contactUri, String photoPath) {
        notifyPhoto(recyclerView, adapter, contactUri, photoPath);
    }

    public static void dispatchPhotoChanged(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, String contactUri, String photoPath) {
        notifyPhoto(recyclerView, adapter, contactUri, photoPath);
    }

    public static void dispatchStatus(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, String contactUri, String photoPath) {
        notifyPhoto(recyclerView, adapter, contactUri, photoPath);
    }

    public static void dispatchText(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, String contactUri, String photoPath) {
        notifyPhoto(recyclerView, adapter, contactUri, photoPath);
    }

    public static void dispatchIdentifierChanged(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, String contactUri, String photoPath) {
        notifyPhoto(recyclerView, adapter, contactUri, photoPath);
    }

    public static void dispatchName(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, String contactUri, String photoPath) {
        notifyPhoto(recyclerView, adapter, contactUri, photoPath);
    }

    public static void onPhotoChanged(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, String contactUri, String photoPath) {
        notifyPhoto(recyclerView, adapter, contactUri, photoPath);
    }

    // ---- binding a row ----

    /**
     * Called from onBindViewHolder(holder, position, payloads): without payloads the row gets a
     * full bind; otherwise each payload is applied to the holder.
     */
    public static <VH extends RecyclerView.ViewHolder> void bindWithPayloads(RecyclerView.Adapter<VH> adapter, VH holder,
                                                                              int position, List<Object> payloads) {
        if (payloads == null || payloads.isEmpty()) {
            adapter.onBindViewHolder(holder, position);
            return;
        }
        for (Object payload : payloads) {
            dispatch(holder, payload);
        }
    }

    public static <VH extends RecyclerView.ViewHolder> void dispatch(RecyclerView.Adapter<VH> adapter, VH holder,
                                                                      int position, List<Object> payloads) {
        bindWithPayloads(adapter, holder, position, payloads);
    }

    public static <VH extends RecyclerView.ViewHolder> void dispatchBind(RecyclerView.Adapter<VH> adapter, VH holder,
                                                                          int position, List<Object> payloads) {
        bindWithPayloads(adapter, holder, position, payloads);
    }

    public static <VH extends RecyclerView.ViewHolder> void dispatchPayloads(RecyclerView.Adapter<VH> adapter, VH holder,
                                                                              int position, List<Object> payloads) {
        bindWithPayloads(adapter, holder, position, payloads);
    }

    public static <VH extends RecyclerView.ViewHolder> void onBindWithPayloads(RecyclerView.Adapter<VH> adapter, VH holder,
                                                                                int position, List<Object> payloads) {
        bindWithPayloads(adapter, holder, position, payloads);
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
        int count = recyclerView.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = recyclerView.getChildAt(i);
            int position = recyclerView.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position >= adapter.getItemCount()) {
                continue;
            }
            Contact contact = contactAt(recyclerView, adapter, child, position);
            if (contact != null && contactUri.equalsIgnoreCase(contact.getUri())) {
                adapter.notifyItemChanged(position, payload);
            }
        }
    }

    private static Contact contactAt(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, View child, int position) {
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
