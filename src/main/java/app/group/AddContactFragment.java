/*
 * Lets the user add a contact to their contact list. Text typed in the embedded search view is
 * debounced by 300 ms and sent to the contact search manager. The results fill a sectioned list
 * through ContactSearchAdapter. Tapping a result copies its name into the search view and its uri
 * into selectedUri. The done action works out a final uri, adds it to the group chosen in the
 * spinner, and can queue it as a favourite. For a read-only contact list it checks contacts
 * permissions before finishing. Search, photo and buddy-list callbacks are registered only between
 * onResume and onPause.
 */
package app.group;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.Navigator;
import com.cisco.jabber.app.upgrade.IpChangedEvent;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.contact.PresenceWatcher;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.delegate.BuddyListContactDelegate;
import com.cisco.jabber.service.contact.delegate.ContactPhotoManager;
import com.cisco.jabber.service.contact.delegate.ContactSearchManager;
import com.cisco.jabber.service.contact.delegate.DelegateCallback;
import com.cisco.jabber.service.contact.delegate.FavouriteListManager;
import com.cisco.jabber.system.widgets.SearchView;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.NetworkUtils;
import com.cisco.jabber.utils.PermissionUtils;

import app.compat.KeyboardUtils;
import com.cisco.jabber.service.contact.delegate.ContactListListener;
import com.cisco.jabber.service.contact.delegate.ContactPhotoListener;
import com.cisco.jabber.service.contact.delegate.ContactSearchListener;
import app.presence2.ContactPresenceListener;
import app.startup.BaseFragment;
import app.startup.DialogUtils;
import app.startup.ToastHelper;

import com.cisco.jabber.widget.update.AdapterPayloadDispatcher;

import java.util.Iterator;
import java.util.List;

import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

/**
 * AddContact to contact list
 */
public class AddContactFragment extends BaseFragment implements View.OnClickListener, ContactSearchListener, ContactPhotoListener, SearchView.TextChangeListener, AdapterView.OnItemSelectedListener, ContactListListener, DelegateCallback, ContactPresenceListener {

    /**
     * Handler bound to the looper of the thread that creates the fragment. It is shared by the
     * debounced search and the delayed keyboard task, and onPause cancels both.
     */
    protected final Handler handler = new Handler();
    /**
     * Runs 300 ms after the last query change (see scheduleSearch). It starts a search only for a
     * non-empty query, and only while isSearching() is false, that is, while the result list or
     * the searching view is visible. onQueryChanged makes one of them visible before it schedules
     * this task, so a typed query reaches the search manager.
     */
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            final String query = searchView.getText().toString().trim();
            if (!TextUtils.isEmpty(query) && !isSearching()) {
                contactSearch.startSearch(query, true, true, AddContactFragment.this);
            }
        }
    };
    /**
     * Posted from onResume with a 1000 ms delay. It shows the soft keyboard only if the fragment
     * is still attached and the search view still accepts input; a prefilled contact turns input
     * off.
     */
    private final Runnable dismissKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAdded() && searchView.isInputEnabled()) {
                KeyboardUtils.showKeyboard(getActivity());
            }
        }
    };
    /**
     * Watches presence for the contacts shown in the result list, which is attached in
     * onViewCreated. Refreshes are scheduled in onStart and after each result batch, and all
     * watches stop in onStop.
     */
    private final PresenceWatcher contactListener = new PresenceWatcher("AddContactFragment", true, this);
    private ContactSearchAdapter searchResultsAdapter;
    private RecyclerView searchResultList;
    private LinearLayout linearContainer;
    private SwitchCompat addToFavoriteSwitch;
    private LinearLayout searchingView;
    private ContactSearchManager contactSearch;
    private BuddyListContactDelegate buddyListDelegate;
    private FavouriteListManager favoritesDelegate;
    private ContactPhotoManager contactPhotoManager;
    private GroupNameAdapter groupAdapter;
    private Spinner groupSpinner;
    private SearchView searchView;
    /**
     * keep selected group EditText text when user select add new group
     */
    private String groupName;
    /**
     * keep selected group position when user select add new group
     */
    private int selectedGroupPosition;
    /**
     * Uri of the contact picked from the results or passed in the arguments. Every query change
     * clears it, and it also carries the uri across the permission request.
     */
    private String selectedUri;
    /**
     * Asks for contacts permissions when the contact list is read-only. The outcome goes to
     * onContactAddResult, which reads selectedUri.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher = PermissionUtils.registerFragmentPermissionLauncher(this, this::onContactAddResult);
    /**
     * True when config marks the contact list read-only. It is read in onCreate, before any view
     * exists. It hides the group/favourite container and changes when the done action is enabled.
     */
    boolean restricted;
    private View doneActionView;
    private View noResultText;

    /**
     * Notifies the refresh delegate with the contact the buddy list now holds for this uri, shows
     * the success toast, returns RESULT_OK and closes the activity. Reached only for read-only
     * lists, either directly from onClick or after permission is granted.
     */
    private void addContactAndFinish(final String uri) {
        JcfServiceManager.getInstance().getContactManager().getRefreshDelegate().onContactChanged(buddyListDelegate.findContact(uri));
        ToastHelper.makeToastFromResource(getActivity(), R.string.added_contact_to_list_and_native, Toast.LENGTH_LONG).show();
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    /**
     * Removes in place, through the iterator, every contact in the first partition that
     * ContactUtils reports as having no chat. The second partition is left as it is.
     */
    private void removeExistingContacts(@NonNull final Pair<List<Contact>, List<Contact>> queryResult) {
        for (final Iterator<Contact> iterator = queryResult.first.iterator(); iterator.hasNext(); ) {
            if (ContactUtils.isContactWithoutChat(iterator.next())) {
                iterator.remove();
            }
        }
    }

    /**
     * Case-insensitive lookup of a group label in the spinner. The loop stops before the last
     * entry, which is the add-new-group row. It falls back to 0 when nothing matches, including
     * for a null name, since equalsIgnoreCase(null) is false. For example, [Work, Family, Add new
     * group] with "family" gives 1.
     */
    private int findGroupPosition(final String groupName) {
        int position = 0;
        for (int i = 0; i < groupSpinner.getCount() - 1; i++) {
            if (((String) groupSpinner.getAdapter()
                    .getItem(i))
                    .equalsIgnoreCase(groupName)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Hides both the list and the searching placeholder, which makes isSearching() true. It shows
     * the group/favourite options again unless the list is read-only.
     */
    private void hideSearchResults() {
        searchResultList.setVisibility(View.GONE);
        searchingView.setVisibility(View.GONE);
        if (!restricted) {
            linearContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when neither the result list nor the searching view is visible, meaning results
     * are hidden. In that state searchRunnable starts no search and updateSearchResults ignores
     * incoming batches.
     */
    private boolean isSearching() {
        return searchResultList.getVisibility() != View.VISIBLE && searchingView.getVisibility() != View.VISIBLE;
    }

    /**
     * Permission callback from permissionLauncher. When permission is granted, it finishes the add
     * with the uri saved in selectedUri just before launch. When it is denied, it shows an error
     * and closes the activity. It returns Unit to fit the Kotlin function type.
     */
    private Unit onContactAddResult(final Boolean permitted) {
        if (permitted) {
            addContactAndFinish(selectedUri);
        } else {
            ToastHelper.makeErrorToastFromResource(getActivity(), R.string.contact_add_error_title, Toast.LENGTH_LONG).show();
            getActivity().finish();
        }
        return Unit.INSTANCE;
    }

    /**
     * Stores the name returned by the add-group screen. onGroupListChanged uses it to select that
     * group once the group list updates.
     */
    private void onGroupNameResult(@NotNull final String requestKey, @NotNull final Bundle bundle) {
        groupName = bundle.getString("GROUP_NAME");
    }

    /**
     * Handles a tap on a result row. It ignores taps with no holder, a stale or out-of-range
     * position, or no bound contact.
     */
    private void onSearchItemClicked(@NonNull final View view) {
        final ContactSearchAdapter.ContactViewHolder holder = (ContactSearchAdapter.ContactViewHolder) searchResultList.getChildViewHolder(view);
        if (holder == null) {
            return;
        }

        final int adapterPosition = holder.getAdapterPosition();
        if (adapterPosition == RecyclerView.NO_POSITION || adapterPosition >= searchResultsAdapter.getItemCount()) {
            return;
        }

        final Contact contact = holder.getContact();
        if (contact == null) {
            return;
        }

        // onQueryChanged clears selectedUri, so the uri is stored only after the query text has
        // been replaced.
        searchView.setQuery(contact.getDisplayName());
        selectedUri = contact.getUri();
        hideSearchResults();
        // doneActionView stays null until the options menu is created. Under restricted search,
        // picking a result is the only way to enable done. A read-only list additionally needs
        // non-empty text.
        if (doneActionView != null) {
            if (ChatUtils.isRestrictedSearch()) {
                doneActionView.setEnabled(true);
            } else if (restricted) {
                doneActionView.setEnabled(!TextUtils.isEmpty(searchView.getText()));
            }
        }
    }

    /**
     * Applies a result batch only while the query is non-empty and results are showing, so a batch
     * that arrives after the text was cleared is dropped. A null partition empties the adapter.
     * Otherwise the filtered first list becomes the recent section and the second list the
     * directory section, both highlighted with the current query.
     */
    private void updateSearchResults(@NonNull final List<Contact> contacts) {
        final String query = searchView.getText().toString().trim();
        if (TextUtils.isEmpty(query) || isSearching()) {
            return;
        }

        final Pair<List<Contact>, List<Contact>> queryResult = ContactSearchManager.partitionContacts(contacts);
        if (queryResult == null) {
            searchResultsAdapter.clearItems();
        } else {
            removeExistingContacts(queryResult);
            searchResultsAdapter.setQuery(query);
            searchResultsAdapter.setResults(queryResult.first, queryResult.second);
        }

        if (!isSearching()) {
            updateResultVisibility();
        }
    }

    /**
     * Debounces typing. Each call cancels the pending search and posts it again, so a search
     * starts only 300 ms after the last change.
     */
    private void scheduleSearch() {
        final int SEARCH_DELAY_MS = 300;

        handler.removeCallbacks(searchRunnable);
        handler.postDelayed(searchRunnable, SEARCH_DELAY_MS);
    }

    /**
     * An empty adapter shows the searching placeholder instead of the list. In either case the
     * group/favourite options stay hidden while results are on screen.
     */
    private void updateResultVisibility() {
        if (searchResultsAdapter.isEmpty()) {
            searchResultList.setVisibility(View.GONE);
            searchingView.setVisibility(View.VISIBLE);
        } else {
            searchResultList.setVisibility(View.VISIBLE);
            searchingView.setVisibility(View.GONE);
        }
        linearContainer.setVisibility(View.GONE);
    }

    @Override
    public void onFailure(String errorMessage) {
        ToastHelper.makeErrorToastFromText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
        getActivity().finish();
    }

    @Override
    public void onCancelled() {
        ToastHelper.makeErrorToastFromResource(getActivity(), R.string.ad_add_failure_server_disconnected, Toast.LENGTH_LONG).show();
        getActivity().finish();
    }

    @Override
    public void onSearchStarted() {
    }

    @Override
    public void onGroupListChanged() {
        groupAdapter.notifyDataSetChanged();
        groupSpinner.setSelection(findGroupPosition(groupName));
    }

    @Override
    public void onQueryChanged(@NonNull final CharSequence query) {
        if (doneActionView != null) {
            if (ChatUtils.isRestrictedSearch()) {
                doneActionView.setEnabled(false);
            } else {
                doneActionView.setEnabled(!restricted && !TextUtils.isEmpty(query));
            }
        }

        // Visibility is updated before scheduling so that isSearching() is false when
        // searchRunnable fires. Empty text or locked input hides the results instead.
        if (!TextUtils.isEmpty(query) && searchView.isInputEnabled()) {
            updateResultVisibility();
            scheduleSearch();
        } else {
            hideSearchResults();
        }
        // The typed text also serves as the membership probe for the group spinner, which disables
        // groups that already contain it.
        groupAdapter.setSelectedGroup(query.toString());
        // Any edit drops a previously picked contact.
        selectedUri = null;
        noResultText.setVisibility(View.GONE);
    }

    @Override
    public void onSearchDismissed() {
    }

    @Override
    public void onContactPresenceChanged(@Nullable final Contact contact) {
        if (contact == null) {
            return;
        }

        AdapterPayloadDispatcher.notifyPresence(searchResultList, searchResultsAdapter, contact.getUri());
    }

    @Override
    public void onPhotoRetrieved(final String uri, final String payload) {
        AdapterPayloadDispatcher.notifyPhoto(searchResultList, searchResultsAdapter, uri, payload);
    }

    /**
     * Empty text clears the field and unlocks input. Any other text is shown with input locked,
     * the same mode onViewCreated uses for a prefilled contact.
     */
    public void setSearchText(final String text) {
        if (TextUtils.isEmpty(text)) {
            searchView.setQuery("");
            searchView.setInputEnabled(true);
        } else {
            searchView.setInputEnabled(false);
            searchView.setQuery(text);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshTitle();
    }

    @Override
    public void onClick(@NonNull final View view) {
        switch (view.getId()) {
            case R.id.contact_list_item_container:
                onSearchItemClicked(view);
                break;

            case R.id.done_text:
                // Nothing is added while offline; the helper shows its own toast.
                if (ChatUtils.checkNotConnectedAndToast(getActivity())) {
                    return;
                }

                // Resolution order: the only contact in the visible results; else selectedUri,
                // unless the typed text is a valid email that is not the user's own uri, in which
                // case the typed text is used.
                String itemUriStr = searchView.getText().toString().trim();
                // Computed from the typed text before it is replaced, so the error branch below
                // can tell a self uri apart from other unusable input.
                final boolean isSelfUri = ContactUtils.isSelfUri(itemUriStr);

                // Prefer the single contact from the result list, else fall back to the selected uri
                if (!isSearching() && searchResultsAdapter.countContacts() == 1 && searchResultsAdapter.firstContact() != null) {
                    itemUriStr = searchResultsAdapter.firstContact().getUri();
                } else if (!JabberUtils.isValidEmail(itemUriStr) || isSelfUri) {
                    itemUriStr = selectedUri;
                }

                // A null uri here means nothing could be resolved; the message depends on whether
                // the typed text was the user's own uri.
                if (itemUriStr != null) {
                    // With a group selected, a contact already in that group ends the screen
                    // without being added. Otherwise the uri is added to the group.
                    if (groupSpinner.getSelectedItem() != null) {
                        if (ContactUtils.isInGroup(groupSpinner.getSelectedItem().toString(), itemUriStr)) {
                            ToastHelper.makeToastWithIcon(getActivity(), 0, R.string.contact_has_in_list, Toast.LENGTH_LONG).show();
                            getActivity().finish();
                            return;
                        }
                        buddyListDelegate.addContactToGroup(groupSpinner.getSelectedItem().toString(), itemUriStr);
                    }
                    // The switch is forced off and hidden under restricted search, so no favourite
                    // is queued then.
                    if (addToFavoriteSwitch.isChecked()) {
                        favoritesDelegate.addPendingContactByUri(itemUriStr);
                    }
                    // Only a read-only list finishes here. For a writable list this method does
                    // not close the screen; the delegate callbacks registered in onResume do that.
                    if (restricted) {
                        final Context context = requireContext();
                        final String[] permissions = PermissionUtils.CONTACTS_PERMISSIONS;
                        if (PermissionUtils.hasPermissions(context, permissions)) {
                            addContactAndFinish(itemUriStr);
                        } else {
                            // The uri is stored in selectedUri for onContactAddResult to pick up.
                            selectedUri = itemUriStr;
                            permissionLauncher.launch(permissions);
                        }
                    }
                } else {
                    if (isSelfUri) {
                        DialogUtils.showMessage(getActivity(), null, getString(R.string.contact_add_self_error_info));
                    } else {
                        DialogUtils.showMessage(getActivity(), getString(R.string.contact_add_error_title), getString(R.string.contact_add_not_an_email_error_info));
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contactSearch = JcfServiceManager.getInstance().getContactManager().getContactSearchManager();
        buddyListDelegate = JcfServiceManager.getInstance().getContactManager().getBuddyListDelegate();
        favoritesDelegate = JcfServiceManager.getInstance().getContactManager().getFavouriteListManager();
        contactPhotoManager = JcfServiceManager.getInstance().getContactManager().getContactPhotoManager();

        restricted = JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isContactListReadOnly();
        contactSearch.setSearchEnabled(false);
        buddyListDelegate.groupsObservable.registerObserver(this);
    }

    @Override
    public void onCreateOptionsMenu(@NotNull final Menu menu, @NotNull final MenuInflater inflater) {
        inflater.inflate(R.menu.done, menu);
        doneActionView = menu.findItem(R.id.menu_done).getActionView();
        doneActionView.setOnClickListener(this);
        doneActionView.setEnabled(searchView != null && !TextUtils.isEmpty(searchView.getText()));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setTitleRes(R.string.contact_add_hint);
        final View view = inflater.inflate(R.layout.fragment_contact_add_contact, container, false);
        searchView = (SearchView) getChildFragmentManager().findFragmentById(R.id.search_view);
        groupSpinner = view.findViewById(R.id.group);
        addToFavoriteSwitch = view.findViewById(R.id.add_to_favorite);
        searchResultList = view.findViewById(R.id.search_result_list);
        linearContainer = view.findViewById(R.id.linear_container);
        searchingView = view.findViewById(R.id.searching);
        noResultText = view.findViewById(R.id.no_result_text);

        if (restricted) {
            linearContainer.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        contactSearch.setSearchEnabled(true);
        buddyListDelegate.groupsObservable.unregisterObserver(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final IpChangedEvent event) {
        setMenuVisibility(NetworkUtils.isNetworkConnectionAvailable());
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position == groupSpinner.getCount() - 1) {
            groupSpinner.setSelection(selectedGroupPosition);
            Navigator.showAddGroup(getActivity(), this);
        } else {
            selectedGroupPosition = position;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(dismissKeyboardRunnable);
        contactSearch.removeListener(this);
        contactPhotoManager.removePhotoListener(this);
        buddyListDelegate.removeDelegateCallback(this);
        handler.removeCallbacks(searchRunnable);
        if (isAdded()) {
            KeyboardUtils.hideKeyboard(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        contactSearch.addListener(this);
        contactPhotoManager.addPhotoListener(this);
        buddyListDelegate.addDelegateCallback(this);
        handler.removeCallbacks(dismissKeyboardRunnable);
        if (searchView.isInputEnabled()) {
            handler.postDelayed(dismissKeyboardRunnable, 1000);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        contactListener.scheduleWatchRefresh();
        setMenuVisibility(NetworkUtils.isNetworkConnectionAvailable());
        EventBus.getDefault()
                .register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        contactListener.stopWatchAll();
        EventBus.getDefault()
                .unregister(this);
    }

    @Override
    public void onSuccess() {
        ToastHelper.makeToastFromResource(getActivity(), R.string.added_contact_to_list, Toast.LENGTH_LONG).show();
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        final String contactUri = getArguments() != null ? getArguments().getString("KEY_S_CONTACT_URI") : null;
        if (contactUri != null) {
            final Contact contact = ContactUtils.getContactByUri(contactUri);
            String query = contact != null ? contact.getDisplayName() : contactUri;
            searchView.setQuery(query);
            searchView.setInputEnabled(false);
            selectedUri = contactUri;
        }
        // The group adapter gets the initial text as its membership probe, so a prefilled
        // contact's groups are marked right away.
        groupAdapter = new GroupNameAdapter(getActivity(), searchView.getText().toString().trim());
        groupSpinner.setAdapter(groupAdapter);
        groupSpinner.setOnItemSelectedListener(this);
        searchResultsAdapter = new ContactSearchAdapter(this);
        searchResultList.setAdapter(searchResultsAdapter);
        searchView.setTextChangeListener(this);
        contactListener.setRecyclerView(searchResultList);
        // Restricted search unchecks and hides the favourite switch.
        if (ChatUtils.isRestrictedSearch()) {
            addToFavoriteSwitch.setChecked(false);
            addToFavoriteSwitch.setVisibility(View.GONE);
        } else {
            addToFavoriteSwitch.setVisibility(View.VISIBLE);
        }
        // Names from the add-group screen arrive under the key GROUP_NAME for as long as the view
        // lives.
        getChildFragmentManager().setFragmentResultListener("GROUP_NAME", getViewLifecycleOwner(), this::onGroupNameResult);
    }

    @Override
    public void onSearchResults(@NonNull final List<Contact> results, boolean fullSearch, boolean networkLimit, boolean serverError) {
        updateSearchResults(results);

        // Notify the observer so that all the newly loaded contacts can be watched
        contactListener.scheduleWatchRefresh();
    }

    @Override
    public void onSearchStopped() {
        searchResultsAdapter.removeSearchingState();
        if (searchResultsAdapter.isEmpty()) {
            hideSearchResults();
        }
        noResultText.setVisibility(ChatUtils.isRestrictedSearch() && searchResultsAdapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSearchReset() {
        searchResultsAdapter.reset();
        updateResultVisibility();
    }
}
