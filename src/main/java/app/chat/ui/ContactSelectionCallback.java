/*
 * Runs a multi-select action mode over a RecyclerView of contacts. startActionMode creates a
 * SelectionModeHelper and asks the host activity to start the mode with this callback.
 * onCreateActionMode then notifies the listener, wires select-all and clear-all through the
 * helper, inflates the delete menu and reports the current count. Row taps routed to
 * toggleSelection add or remove a contact in the shared selectedContacts list. Any action item
 * hands off to the listener and then finishes the mode, and onDestroyActionMode empties the
 * selection and drops the helper. The adapter must implement ContactFinder, because contacts are
 * read by casting it.
 */
package app.chat.ui;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import app.compat.ActivityFinder;
import app.startup.TapjackProtectedActivity;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.widget.choice.SelectionModeHelper;
import com.cisco.jabber.widget.update.ContactFinder;

import java.util.ArrayList;
import java.util.List;

/**
 * ActionMode callback for selecting contacts in a list.
 */
public class ContactSelectionCallback implements ActionMode.Callback {

    /**
     * Interface to notify any event on the action mode of contact selection.
     */
    public interface SelectionListener {
        void onActionModeStarted();

        boolean onActionItemClicked(final ActionMode mode, final MenuItem item);

        void onActionModeEnded();
    }

    private SelectionModeHelper choiceController;
    private ActionMode actionMode;
    private RecyclerView recyclerView;
    private SelectionListener listener;
    /**
     * Membership is tested with contains/remove, so it relies on Contact equality.
     * getSelectedContacts hands out this same list, so a caller holding it sees it emptied when
     * the mode ends.
     */
    private List<Contact> selectedContacts = new ArrayList<>();

    ContactSelectionCallback(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    private void initChoiceMode(ActionMode mode) {
        // choiceController is non-null only between startActionMode and onDestroyActionMode, so
        // outside that window no select-all/clear-all handling is wired.
        if (choiceController != null) {
            choiceController.start(recyclerView.getContext(), mode,
                    new SelectionModeHelper.SelectionModeListener() {
                        @Override
                        public void selectAll() {
                            // The list is rebuilt from scratch, so repeated select-all never adds
                            // duplicates. With 5 rows the list ends with 5 contacts and the helper
                            // is told 5 of 5.
                            selectedContacts.clear();
                            int count = recyclerView.getAdapter().getItemCount();
                            for (int i = 0; i < count; i++) {
                                selectedContacts.add(((ContactFinder) recyclerView.getAdapter()).getContact(i));
                            }
                            // Redraws every row so each bound view re-reads isSelected.
                            recyclerView.getAdapter().notifyItemRangeChanged(0, count);
                            if (choiceController != null) {
                                choiceController.onSelectionChanged(recyclerView.getContext(), selectedContacts.size(), count);
                            }
                        }

                        @Override
                        public void clearAll() {
                            // After clearing, the helper is told 0 of count, e.g. 0 of 5.
                            selectedContacts.clear();
                            int count = recyclerView.getAdapter().getItemCount();
                            recyclerView.getAdapter().notifyItemRangeChanged(0, count);
                            if (choiceController != null) {
                                choiceController.onSelectionChanged(recyclerView.getContext(), selectedContacts.size(), count);
                            }
                        }
                    });
        }
    }

    void clearListener() {
        this.listener = null;
    }

    List<Contact> getSelectedContacts() {
        return this.selectedContacts;
    }

    boolean isSelected(Contact contact) {
        return this.selectedContacts.contains(contact);
    }

    boolean isActive() {
        return this.actionMode != null;
    }

    void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    void startActionMode() {
        // The helper must exist before startSupportActionMode runs, because that call leads to
        // onCreateActionMode, which registers the delete item with it.
        choiceController = new SelectionModeHelper();
        // The host found from the RecyclerView must be a TapjackProtectedActivity, or this cast
        // throws.
        TapjackProtectedActivity activity = (TapjackProtectedActivity) ActivityFinder.findActivity(recyclerView);
        actionMode = activity.startSupportActionMode(this);
    }

    void toggleSelection(int position) {
        Contact contact = ((ContactFinder) recyclerView.getAdapter()).getContact(position);
        // Toggles by equality, so tapping the same row twice restores the previous selection. Only
        // the tapped row is redrawn, and the helper then gets the new count against the adapter's
        // total.
        if (selectedContacts.contains(contact)) {
            selectedContacts.remove(contact);
        } else {
            selectedContacts.add(contact);
        }
        recyclerView.getAdapter().notifyItemChanged(position);

        if (choiceController != null) {
            choiceController.onSelectionChanged(recyclerView.getContext(), selectedContacts.size(),
                    recyclerView.getAdapter().getItemCount());
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Returns false when no listener is set. The mode is finished either way, which triggers
        // onDestroyActionMode and clears selectedContacts, so the listener must read the selection
        // before it returns.
        boolean result = listener != null ? listener.onActionItemClicked(mode, item) : false;

        mode.finish();
        return result;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        if (listener != null) {
            listener.onActionModeStarted();
        }

        initChoiceMode(mode);

        ActivityFinder.findActivity(recyclerView).getMenuInflater().inflate(R.menu.menu_participants_delete, menu);

        // The delete item is handed to the helper and then given the current count, e.g. 0 of N,
        // so its state is right from the moment the mode opens.
        MenuItem deleteItem = menu.findItem(R.id.pchat_custom_delete);

        if (choiceController != null) {
            choiceController.addMenuItem(deleteItem);
            choiceController.onSelectionChanged(recyclerView.getContext(), selectedContacts.size(),
                    recyclerView.getAdapter().getItemCount());
        }

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing actionMode makes isActive return false before the listener hears the mode
        // ended.
        actionMode = null;
        selectedContacts.clear();

        if (listener != null) {
            listener.onActionModeEnded();
        }

        if (choiceController != null) {
            choiceController.reset();
            choiceController = null;
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the menu was not changed on prepare.
        return false;
    }
}
