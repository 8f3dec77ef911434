/*
 * A fragment that lists the buddy list's contact holders in a RecyclerView, reloaded and sorted by
 * display name on every resume. A tap on a row or its checkbox goes through onItemClicked, which
 * toggles the holder in selectedItems and redraws rows; in single-choice mode it clears the
 * selection first. Subclasses narrow what may be checked through isSelectable and isSingleChoice,
 * and they prune the selection with refreshSelection. Rows that may not be checked are drawn
 * checked and disabled.
 */
package app.picker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.delegate.ContactHolder;
import com.cisco.jabber.system.widgets.AvatarLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.selection.CheckBoxViewHolder;
import app.startup.BaseFragment;

/**
 * A list of the buddy list's contacts, sorted by name, from which the user checks several.
 * Subclasses decide which contacts may be checked and what happens with the checked ones.
 */
public abstract class BaseContactPickerActivity extends BaseFragment implements View.OnTouchListener {

    /** The checked contacts, in the order they were checked. */
    protected final List<ContactHolder> selectedItems = new ArrayList<>();
    /**
     * Draws items, not selectedItems; subclasses call its notify methods after changing the
     * selection themselves.
     */
    protected final PickerAdapter adapter = new PickerAdapter();
    /**
     * Replaced as a whole by loadContacts; a contact absent from it cannot be found, shown or
     * checked.
     */
    private final List<ContactHolder> items = new ArrayList<>();
    private RecyclerView recyclerView;

    /**
     * Called three times for every bound row, again on each click and in refreshSelection, so it
     * should stay cheap.
     */
    protected boolean isSelectable(ContactHolder data) {
        return true;
    }

    /** A single-choice picker keeps at most one contact checked. */
    protected boolean isSingleChoice() {
        return false;
    }

    /** Checks or unchecks the contact's row, when it may be checked. */
    public void onItemClicked(RecyclerView parent, RecyclerView.ViewHolder holder, Contact item) {
        ContactHolder data = findHolder(item);
        if (data == null || !isSelectable(data)) {
            return;
        }
        if (selectedItems.contains(data)) {
            selectedItems.remove(data);
        } else {
            if (isSingleChoice() && !selectedItems.isEmpty()) {
                // The previously checked row has to be unchecked too, and its position is not
                // kept, so every row is redrawn.
                selectedItems.clear();
                adapter.notifyDataSetChanged();
            }
            selectedItems.add(data);
        }
        // Redraws the clicked row so that its checkbox matches selectedItems.
        adapter.notifyItemChanged(holder.getBindingAdapterPosition());
    }

    protected void onClearSelection() {
        selectedItems.clear();
        adapter.notifyDataSetChanged();
    }

    /** Drops checked contacts that left the list or may no longer be checked. */
    protected void refreshSelection() {
        // Walks backwards so that removing by index never skips the element after a removed one.
        for (int i = selectedItems.size() - 1; i >= 0; i--) {
            ContactHolder data = selectedItems.get(i);
            if (!items.contains(data) || !isSelectable(data)) {
                selectedItems.remove(i);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch to the list, so scrolling and clicks still work.
        return false;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.setOnTouchListener(this);
        return recyclerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadContacts();
    }

    private void loadContacts() {
        items.clear();
        items.addAll(JcfServiceManager.getInstance().getContactManager().getBuddyListDelegate().getContactHolders());
        // String.valueOf turns a null displayName into the text null, so such a holder sorts among
        // the N names instead of throwing.
        Collections.sort(items, (a, b) -> String.valueOf(a.displayName).compareToIgnoreCase(String.valueOf(b.displayName)));
        adapter.notifyDataSetChanged();
    }

    private ContactHolder findHolder(Contact contact) {
        for (ContactHolder data : items) {
            // Compares references, so the Contact must be the very object held in items; an equal
            // copy is not found and the click is ignored.
            if (data.contact == contact) {
                return data;
            }
        }
        return null;
    }

    protected class PickerAdapter extends RecyclerView.Adapter<CheckBoxViewHolder> {
        @NonNull
        @Override
        public CheckBoxViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_contact_list_favorite, parent, false);
            return new CheckBoxViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final CheckBoxViewHolder holder, int position) {
            final ContactHolder data = items.get(position);
            TextView name = holder.itemView.findViewById(R.id.contact_display_name);
            name.setText(data.displayName);
            AvatarLayout avatar = holder.itemView.findViewById(R.id.contact_avatar);
            avatar.setAvatar(data.contact);
            holder.checkBox.setChecked(selectedItems.contains(data) || !isSelectable(data));
            holder.checkBox.setEnabled(isSelectable(data));
            holder.itemView.setEnabled(isSelectable(data));
            // Both listeners pass the holder, so the row position is read at click time, not fixed
            // at bind time.
            holder.itemView.setOnClickListener(v -> onItemClicked(recyclerView, holder, data.contact));
            holder.checkBox.setOnClickListener(v -> onItemClicked(recyclerView, holder, data.contact));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
