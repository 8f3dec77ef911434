/*
 * Picker where the user chooses contacts to add to favourites; contacts already in favourites
 * cannot be selected. Each selection change refreshes the subtitle count and the Done button's
 * enabled state. Done adds the selected contacts through the favourites service, shows a toast
 * with the count and finishes the activity.
 */
package app.favorites;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactVector;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.delegate.ContactHolder;
import com.cisco.jabber.service.contact.delegate.FavouriteListManager;
import com.cisco.jabber.utils.ChatUtils;

import app.startup.ToastHelper;

import app.compat.KeyboardUtils;

import com.cisco.jabber.service.contact.delegate.GroupHolder;

import app.picker.BaseContactPickerActivity;

public class FavoriteSelectFragment extends BaseContactPickerActivity implements View.OnClickListener, GroupHolder {

    private FavouriteListManager favoriteService;

    private View doneView;

    /**
     * Null-safe check: a null holder or null contact counts as not favourite.
     */
    private boolean isFavoriteContact(ContactHolder data) {
        if (data != null && data.contact != null && favoriteService.isFavourite(data.contact)) {
            return true;
        }
        return false;
    }

    /**
     * doneView stays null until onCreateOptionsMenu runs, hence the check.
     */
    private void updateDoneButton() {
        if (null != doneView) {
            doneView.setEnabled(selectedItems.size() > 0);
        }
    }

    private void updateSubtitle() {
        String title = getString(R.string.general_selected, selectedItems.size());
        getSupportActionBarOrNull().setSubtitle(title);
    }

    /**
     * Redraws the rows and reapplies the selection, because isSelectable depends on the current
     * favourites.
     */
    @Override
    public void onFavouritesUpdated() {
        adapter.notifyDataSetChanged();

        refreshSelection();
        updateSubtitle();
        updateDoneButton();
    }

    /**
     * Existing favourites are excluded from selection.
     */
    @Override
    protected boolean isSelectable(ContactHolder data) {
        return !isFavoriteContact(data);
    }

    @Override
    public void onItemClicked(RecyclerView parent, RecyclerView.ViewHolder holder, Contact item) {
        super.onItemClicked(parent, holder, item);

        updateSubtitle();
        updateDoneButton();
    }

    @Override
    protected void onClearSelection() {
        super.onClearSelection();

        updateSubtitle();
        updateDoneButton();
    }

    /**
     * When not connected, a toast is shown and the picker stays open. Null holders are skipped,
     * and the service is called only for a non-empty list. The toast count comes from
     * selectedItems, e.g. 3 selected gives "3".
     */
    @Override
    public void onClick(View v) {
        if (ChatUtils.checkNotConnectedAndToast(getActivity())) {
            return;
        }

        ContactVector contacts = new ContactVector();
        for (int i = 0; i < selectedItems.size(); i++) {
            ContactHolder h = selectedItems.get(i);
            if (h != null) {
                contacts.add(h.contact);
            }
        }

        if (!contacts.isEmpty()) {
            favoriteService.addContactsToFavourites(contacts);
        }

        String toastString = String.format(getString(R.string.favorite_list_added), String.valueOf(selectedItems.size()));
        ToastHelper.makeErrorToastFromText(getActivity(), toastString, Toast.LENGTH_SHORT).show();

        getActivity().finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        JcfServiceManager services = JcfServiceManager.getInstance();
        favoriteService = services.getContactManager().getFavouriteListManager();
    }

    /**
     * The Done action view starts enabled only when something is selected, and this fragment
     * handles its clicks.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.done, menu);

        MenuItem item = menu.findItem(R.id.menu_done);
        doneView = item.getActionView();
        doneView.setEnabled(selectedItems.size() > 0);
        doneView.setOnClickListener(this);
    }

    @Override
    public void onPause() {
        favoriteService.removeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshSelection();
        updateSubtitle();
        updateDoneButton();
    }

    /**
     * Hides the keyboard and returns false, so the touch is still processed normally.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        KeyboardUtils.hideKeyboard(getActivity());
        return false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateSubtitle();
    }

}
