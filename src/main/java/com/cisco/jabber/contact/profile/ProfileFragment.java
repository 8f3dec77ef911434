/*
 * Shows one contact's profile and turns the view holder's callbacks into actions such as calls,
 * chats, SMS, email, map lookups, meetings, favorites, and adding or removing the contact.
 * onCreate resolves the contact from the identity argument into a ProfileDelegate and picks the
 * layout. onCreateView builds the matching view holder and, only when a contact was found, a
 * ProfilePresenter that drives what the holder shows. The presenter listens between onResume and
 * onPause, and onResume also refreshes it. Actions that change the contact list are skipped while
 * chat is disconnected, and an app bar offset listener fades header and toolbar parts as the
 * header collapses.
 */
package com.cisco.jabber.contact.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.ToolbarFragment;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.contact.contactsearch.AddContactActivity;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.contact.profile.Phone;
import com.cisco.jabber.service.contact.profile.ProfileDelegate;
import com.cisco.jabber.service.telephony.CallLauncher;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.IntentUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.MeetingUtils;
import com.google.android.material.appbar.AppBarLayout;

import app.compat.AccessibilityUtils;
import app.compat.LocaleUtils;

import app.startup.DialogUtils;
import app.startup.DynamicUIUtil;
import app.startup.HalfDisplayActivity;
import app.startup.TapjackProtectedActivity;
import app.startup.ToastHelper;

import telemetry.TelemetryEvent;
import telemetry.TelemetryReporter;

/**
 * The main control for profile view.
 */
public class ProfileFragment extends ToolbarFragment implements ProfileListener {

    /**
     * Contact URI and name copied from the delegate in onCreate; both stay null when no contact
     * was found.
     */
    private String contactId;
    private String displayName;
    /**
     * True for recent contacts; selects MyProfileView over the plain holder and changes which
     * toolbar branch runs on tablets.
     */
    private boolean useLargeLayout;
    ProfileViewHolder viewHolder;

    /**
     * Created only when the delegate holds a contact, so lifecycle methods that touch it check for
     * null first.
     */
    ProfilePresenter presenter;
    private ProfileDelegate profileDelegate;
    private AppBarLayout.OnOffsetChangedListener offsetListener;
    /**
     * Cached total scroll range of the app bar; 0 means not yet read, and it is filled on the
     * first offset callback.
     */
    int scrollRange;

    /**
     * Uses the chat connection state, not general network state; the edit menu item checks network
     * instead.
     */
    private boolean isOffline() {
        return !ChatUtils.isConnected();
    }

    /**
     * Reads the key written by newInstance, so the fragment must be created with those arguments
     * or this call fails on missing arguments.
     */
    private String getIdentity() {
        return getArguments().getString("fragment_identity");
    }

    /**
     * Checks the connection again at confirm time because it may have dropped while the dialog was
     * open; if offline the removal is silently skipped.
     */
    private void onRemoveConfirmed(DialogInterface dialog, int which) {
        if (!isOffline()) {
            presenter.removeContact();
        }
    }

    public static ProfileFragment newInstance(String id) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString("fragment_identity", id);
        fragment.setArguments(args);
        return fragment;
    }

    private void showRemoveContactDialog() {
        String title = getString(R.string.profile_removecontact_title);
        // The name is set in onCreate, so this message needs a found contact to show a real name.
        String message = String.format(getString(R.string.profile_removecontact_message_all), displayName);
        DialogUtils.showIconOkDialog(requireContext(), title, message, (DialogInterface dialog, int which) -> onRemoveConfirmed(dialog, which));
    }

    @Override
    public void onContactChanged(Contact contact) {
        Logger.log(Logger.LoggerModule.CONTACT, "ProfileFragment", "onClickCall", "[Jabber].[UI_ACTION].[CLICK]");
        // Despite the callback's name, this places a call to the given contact.
        ContactUtils.callContact(getContext(), contact);
    }

    @Override
    public void onContactSelected(Contact contact) {
        Logger.log(Logger.LoggerModule.CONTACT, "ProfileFragment", "onClickChat", "[Jabber].[UI_ACTION].[CLICK]");
        // Despite the callback's name, this opens a chat with the given contact.
        ChatUtils.startChat(getContext(), contact);
    }

    @Override
    public void onEditClick() {

    }

    @Override
    public void onDeleteClick() {
        // Delete this contact
        Logger.log(Logger.LoggerModule.CONTACT, "ProfileFragment", "onClickDeleteAccount", "[Jabber].[UI_ACTION].[CLICK]");
        // Offline taps do nothing and show no feedback; the dialog only opens while chat is
        // connected.
        if (!isOffline()) {
            showRemoveContactDialog();
        }
    }

    @Override
    public void onAvatarClick(View v) {
        Logger.log(Logger.LoggerModule.CONTACT, "ProfileFragment", "onClickAvatar", "[Jabber].[UI_ACTION].[CLICK]");
        // The tapped view is passed along so the avatar screen can start from it.
        ViewAvatarActivity.start(getBaseActivity(), getIdentity(), v);
    }

    @Override
    public void onCancelClick() {

        // Opens the people insights screen for this contact and then records a view_profile
        // telemetry event.
        PeopleInsightsActivity.start(getContext(), getIdentity(), R.string.profile_people_insights);
        TelemetryReporter.sendTelemetryEvent(new TelemetryEvent("view_profile"));
    }

    @Override
    public void onNameChanged(String value) {
        // The value is treated as a phone number for an SMS, not as a name.
        IntentUtils.sendSms(getContext(), value);

        presenter.discardChanges();   // discard modifications if necessary
    }

    @Override
    public void onBackClick() {    // start Webex and cancel any edit ops
        Logger.log(Logger.LoggerModule.CONTACT, "ProfileFragment", "onClickWebex", "[Jabber].[UI_ACTION].[CLICK]");
        // The meeting starts only when the meeting app is installed, but pending edits are
        // discarded either way.
        if (MeetingUtils.checkMeetingInstalled(requireActivity())){
            MeetingUtils.startMeetingWithAddresses(getBaseActivity(), contactId);
        }
        presenter.discardChanges();   // discard modifications if necessary
    }

    // opens a map app with the specified address
    @Override
    public void onPhoneCall(String value) {
        Intent mapIntent = new Intent(Intent.ACTION_VIEW);
        // The value is URI-encoded into the geo query, so spaces and commas in an address survive;
        // for example "1 Main St" becomes q=1%20Main%20St.
        mapIntent.setData(Uri.parse("geo:0,0?q=" + Uri.encode(value)));

        try {   // edge case where user has no map app installed
            getContext().startActivity(mapIntent);
        } catch (Exception e) {
            ToastHelper.makeToastWithIcon(getContext(),
                    0,
                    R.string.profile_not_find_map,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAddFavorite() {
        Logger.log(Logger.LoggerModule.CONTACT, "ProfileFragment", "onClickAddAccount", "[Jabber].[UI_ACTION].[CLICK]");
        if (!isOffline()) {
            // Opens the add-contact screen for this contact's URI, but only while chat is
            // connected.
            AddContactActivity.start(getActivity(), contactId);
        }
    }

    @Override
    public void onPhoneSelected(Phone phone) {
        // A P2P entry is dialed as a contact only when P2P is available; every other case,
        // including P2P that is unavailable, dials the raw number.
        if (phone.type == Phone.Type.P2P && phone.isP2pAvailable()) {
            CallLauncher.callContact(phone.contact);
        } else {
            CallLauncher.callNumber(getContext(), phone.number);
        }
    }

    @Override
    public void onPhoneLongClick(String number) {
        showCopyDialog(number);
    }

    @Override
    public void onEmailClick(String email) {
        Logger.log(Logger.LoggerModule.CONTACT, "ProfileFragment", "onClickEmail", "[Jabber].[UI_ACTION].[CLICK]");
        IntentUtils.composeEmail(getContext(), email);
    }

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
        /**
        * Creates the ProfileDelegate used by the presenter and checks if it is a recent contact,
        * which selects the layout.
        */
        profileDelegate = ProfileDelegate.forContact(ContactUtils.findContact(getIdentity()));
        // Chosen before the contact null check, so the layout flag is set even when the fragment
        // is about to close.
        useLargeLayout = profileDelegate.isRecentContact();
        if (profileDelegate.getContact() == null) {
            // Must return if contact descriptor is null.
            ToastHelper.makeErrorToastFromText(JabberApplication.getApplication(),
                    JabberApplication.getApplication().getText(R.string.reconnecting_action_not_available), Toast.LENGTH_LONG).show();
            // The activity may already be detached, so finishing is guarded; the early return
            // leaves contactId and displayName null.
            if (getActivity() != null) {
                getActivity().finish();
            }
            return;
        }

        contactId = profileDelegate.getContactUri();
        displayName = profileDelegate.getName();
    }
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.profile_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        /**
         * Inflates the Profile Fragment layout depending on isRecentContact.
         * The presenter class is created.
         */
        View view = inflater.inflate(R.layout.profile_fragment, container, false);

        // The layout resource is the same in both cases; only the holder class that binds it
        // differs.
        if (useLargeLayout) {
            viewHolder = new MyProfileView(view, this);
        } else {
            viewHolder = new ProfileViewHolder(view, this);
        }
        
        /** Presenter class controls the display of the viewHolder; there is none without a contact */
        if (profileDelegate.getContact() != null) {
            presenter = new ProfilePresenter(viewHolder, profileDelegate, false);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the listener added in onViewCreated so the app bar does not keep calling into a
        // fragment whose view is gone.
        AppBarLayout appBar = viewHolder.appBar;
        if (appBar != null) {
            appBar.removeOnOffsetChangedListener(offsetListener);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // all menu options selected from action bar
        int resId = item.getItemId();
        // Only the edit item is handled here; every other item goes to the superclass.
        if (resId != R.id.profile_menu_edit) {
            return super.onOptionsItemSelected(item);
        }

        // The host activity must be a ProfileActivity, since it is cast to one to open the editor.
        Logger.log(Logger.LoggerModule.CONTACT, "ProfileFragment", "onOptionsItemSelected#edit", "[Jabber].[UI_ACTION].[CLICK]");
        // check if network is available, if true, load edit view
        if (JabberUtils.isNetworkConnected()) {
            // notify presenter to enter edit state
            presenter.requestAvatarChange();
            // switch to edit mode
            ((ProfileActivity) getActivity()).openEditor();
        } else {
            // connectivity issue - show error toast
            ToastHelper.makeToastWithIcon(getContext(), 0, R.string.no_network_conn_text96, Toast.LENGTH_LONG).show();
        }

        return true;
    }

    @Override
    public void onPause() {
        if (presenter != null) {
            // Unregistered before the superclass pause, mirroring onResume, which registers after
            // the superclass resume.
            presenter.unregisterListener();
        }
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // The presenter exists only when a contact was found, so the edit item is left alone
        // without one; its visibility follows the presenter's linked state.
        if (presenter == null) {
            return;
        }
        MenuItem editMenu = menu.findItem(R.id.profile_menu_edit);
        editMenu.setVisible(presenter.isLinked());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (presenter != null) {
            presenter.registerListener();
            presenter.refreshAll();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When not in the home activity, the holder's toolbar always becomes the support action
        // bar before the branches below.
        boolean inHomeActivity = DynamicUIUtil.isInHomeActivity(this);
        if (!inHomeActivity) {
            // outside the home activity the fragment's toolbar becomes the support action bar
            getBaseActivity().setSupportActionBar(viewHolder.toolbar);
        }
        // Home activity on a phone, or on any device with a right-to-left locale, uses the
        // fragment toolbar; a tablet with the small layout does so only inside a
        // HalfDisplayActivity; everything else, such as a phone outside the home activity, just
        // turns on the up arrow.
        if (inHomeActivity && (!isTablet() || LocaleUtils.isRtl(requireContext()))) {
            setupToolbar(viewHolder.toolbar);
        } else if (isTablet() && !useLargeLayout) { // tablet with small layout
            TapjackProtectedActivity activity = getBaseActivity();
            if (activity instanceof HalfDisplayActivity) {
                setupToolbar(viewHolder.toolbar);
                ((HalfDisplayActivity) activity).setUsesActionMode(true);
            }
        } else {
            ActionBar actionBar = getSupportActionBarOrNull();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        if (viewHolder.appBar != null) {
            offsetListener = new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

                    // Half the action bar height is the threshold; for example with a 56px bar,
                    // offsets under 28px count as expanded.
                    int mToolBarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_height) / 2;
                    if (scrollRange == 0) {
                        scrollRange = viewHolder.appBar.getTotalScrollRange();
                    }
                    if (Math.abs(verticalOffset) < mToolBarHeight) {
                        // header expanded: hide toolbar items
                        viewHolder.toolbarActionArea.setVisibility(View.INVISIBLE);
                        viewHolder.toolbarTitle.setVisibility(View.INVISIBLE);
                        // refresh the favorite state
                        presenter.refreshFavoriteState();
                    } else {
                        // header collapsed: show toolbar items
                        viewHolder.toolbarFavorite.setVisibility(View.GONE);
                        viewHolder.toolbarActionArea.setVisibility(View.VISIBLE);
                        viewHolder.toolbarTitle.setVisibility(View.VISIBLE);
                    }

                    // Alpha change
                    float offset = Math.abs(verticalOffset) * 1.0f;
                    // For example with scrollRange 400 and offset -200 the ratio is 0.5, giving
                    // avatar alpha -0.5, name -0.25, toolbar title 1.25, head title 0.25, presence
                    // 0.55, head actions 0.75 and toolbar actions 0.25.
                    float offsetRatio = offset / scrollRange;

                    viewHolder.headAvatarContainer.setAlpha(1 - offsetRatio * 3);
                    viewHolder.headName.setAlpha(1 - offsetRatio * 2.5f);
                    viewHolder.toolbarTitle.setAlpha(offsetRatio * 2.5f);
                    viewHolder.headTitle.setAlpha(1.5f - offsetRatio * 2.5f);
                    viewHolder.headPresenceArea.setAlpha(1.8f - offsetRatio * 2.5f);
                    viewHolder.headActionArea.setAlpha(2f - offsetRatio * 2.5f);
                    viewHolder.toolbarActionArea.setAlpha(offsetRatio * 2.5f - 1f);
                    // Head action alpha is 2 - 2.5 times the ratio, so the chat and call buttons
                    // stay enabled up to a ratio of 0.6 and turn off beyond it.
                    if (viewHolder.headActionArea.getAlpha() >= 0.5) {
                        viewHolder.headChatButton.setEnabled(true);
                        viewHolder.headCallButton.setEnabled(true);
                    } else {
                        viewHolder.headChatButton.setEnabled(false);
                        viewHolder.headCallButton.setEnabled(false);
                    }
                }
            };
            viewHolder.appBar.addOnOffsetChangedListener(offsetListener);
        }

    }

    @Override
    public void onFavoriteClick(ProfileDelegate.FavoriteState status, View view) {
        // Offline taps are ignored with no toast or announcement.
        if (isOffline()) {
            return;
        }

        presenter.toggleFavorite();
        // The status passed in is compared before any change: UN_FAVORITE announces that the
        // contact was added, and any other state announces that it was removed.
        if (status == ProfileDelegate.FavoriteState.UN_FAVORITE) {
            AccessibilityUtils.announce(view, R.string.favorite_added);
        } else {
            AccessibilityUtils.announce(view, R.string.favorite_deleted);
        }
    }

}
