/*
 * Drives a navigation drawer menu backed by a MenuAdapter, keeping its account and feature rows in
 * step with service state. Service delegates from JcfServiceManager are cached in onCreate;
 * onStart registers this fragment as their listener and runs every update method once, and onStop
 * removes those listeners. Listener callbacks and main-thread EventBus events re-run the matching
 * update methods, many of them only while the drawer is open, and then call refreshMenu. Each
 * update method only sets a row's visibility, icon, title or status by menu id on the adapter,
 * which exists only after onViewCreated. Item taps are passed to the hosting activity, which must
 * implement TabSelectionListener.
 */
package com.cisco.jabber.app.menu;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.jabber.app.notification.UnReadBadgeListener;
import com.cisco.jabber.app.notification.UnReadBadgeManager;
import app.compat.KeyboardUtils;
import app.compat.ViewUtils;
import com.cisco.jabber.service.contact.delegate.DirectoryCredentialsListener;
import app.contacts.ContactObserver;
import app.presence2.ContactPresenceListener;
import app.presence2.PresenceWatchList;
import app.presence3.EmptyPresenceServiceObserver;
import app.startup.BaseFragment;
import app.tabs.BrowserTabItem;
import app.tabs.TabItem;
import app.tabs.TabSelectionListener;
import app.telephony2.CallActionListener;
import app.ui.RecyclerItemCallback;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BatteryOptimizationManager;
import com.cisco.jabber.app.browserplugin.BrowserPluginItemChangedEvent;
import com.cisco.jabber.app.browserplugin.BrowserPluginRefreshEvent;
import com.cisco.jabber.app.notification.UnReadBadgeType;
import com.cisco.jabber.app.upgrade.IpChangedEvent;
import com.cisco.jabber.fte.AnchoredFteOverlay;
import com.cisco.jabber.fte.DndTooltip;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.systemservicemodule.Credentials;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceHuntGroupState;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailError;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.ConfigChangedEvent;
import com.cisco.jabber.service.contact.delegate.ContactDelegate;
import com.cisco.jabber.service.contact.delegate.SelfContactDelegate;
import com.cisco.jabber.service.ecm.EcmHelper;
import com.cisco.jabber.service.ecm.EcmServiceWrapper;
import com.cisco.jabber.service.featuresets.MeetingFeatureSet;
import com.cisco.jabber.service.featuresets.TelephonyFeatureSet;
import com.cisco.jabber.service.featuresets.VoicemailFeatureSet;
import com.cisco.jabber.service.lifecycle.IMPConnectionState;
import com.cisco.jabber.service.telephony.CallController;
import com.cisco.jabber.service.telephony.TelephonyLineDelegate;
import com.cisco.jabber.service.vvm.VoicemailListManager;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.Logger.LoggerModule;
import com.cisco.jabber.utils.NetworkUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DrawerMenuFragment extends BaseFragment
		implements UnReadBadgeListener, VoicemailListManager.VoicemailListListener, DrawerLayout.DrawerListener
		, CallActionListener, TelephonyFeatureSet.TelephonyStatusListener, MeetingFeatureSet.SiteStatusListener, DirectoryCredentialsListener, RecyclerItemCallback<TabItem>, ContactPresenceListener, SelfContactDelegate.SelfContactListener, CallController.HuntGroupListener {
	/**
	 * Looked up again from the activity on every isDrawerOpen call, so it is null whenever the
	 * activity layout has no drawer.
	 */
	private DrawerLayout drawerLayout;
	private VoicemailListManager vvmDelegate;
	private TelephonyFeatureSet callDelegate;
	private VoicemailFeatureSet voicemailFeatures;
	private MeetingFeatureSet meetingDelegate;
	private ContactDelegate contactDelegate;
	/**
	 * Supplies the unread count written to item 17, and the badge-change callbacks.
	 */
	private UnReadBadgeManager voicemailDelegate;
	private TelephonyLineDelegate callForwardDelegate;
	private TabSelectionListener menuClickListener;
	/**
	 * Non-null only between addClientUserObserver and removeClientUserObserver; the null check
	 * there prevents a second observer from being created.
	 */
	private ContactObserver clientUserObserver;
	/**
	 * Built with this fragment as its ContactPresenceListener, so presence changes of watched
	 * contacts arrive in onContactPresenceChanged.
	 */
	private PresenceWatchList contactObserver;
	/**
	 * Null until onViewCreated; the browser plugin and device status event handlers check it
	 * before touching rows.
	 */
	private MenuAdapter menuAdapter;
	private CallController telephonyDelegate;
	private SelfContactDelegate contactServiceDelegate;
	/**
	 * Set by showTipView each time the drawer opens and cleared when it closes.
	 */
	private AnchoredFteOverlay tipView;

	/**
	 * Sets the messenger account icon from the connection state, then redraws every row, not just
	 * that one.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(IMPConnectionState imp) {
		updateConnectionIcon(imp);
		menuAdapter.notifyDataSetChanged();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(IpChangedEvent event) {
		if (event != null) {
			updateCredentialsMenu();
		}
	}

	/**
	 * Skipped when the view has not been created yet, because there is no adapter.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BrowserPluginRefreshEvent event) {
		if (menuAdapter != null) {
			refreshMenu();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BrowserPluginItemChangedEvent event) {
		if (menuAdapter != null) {
			// Only rows holding a browser tab whose URL matches are redrawn.
			refreshContactItem(event.getUrl());
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(EcmHelper event) {
		if (menuAdapter != null) {
			updateDeviceStatusMenu();
		}
	}

	/**
	 * Only these three configuration keys affect the voicemail rows; any other changed key is
	 * ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ConfigChangedEvent configChangedEvent) {
		if (configChangedEvent.hasKey("VoicemailPrimaryServer")
				|| configChangedEvent.hasKey("VVM_Mailstore_Server_0")
				|| configChangedEvent.hasKey("Customize_Phone_Server")) {
			updateVvmMenu();
			refreshMenu();
		}
	}

	/**
	 * States other than the three listed leave the current icon unchanged.
	 */
	private void updateConnectionIcon(IMPConnectionState imp) {
		switch (imp) {
			case CONNECTING:
				menuAdapter.setItemIcon(MenuItems.MENU_ID_MESSENGER_ACCOUNT, R.drawable.ic_status_connecting);
				break;
			case CONNECTED:
				menuAdapter.setItemIcon(MenuItems.MENU_ID_MESSENGER_ACCOUNT, R.drawable.ic_status_connected);
				break;
			case DISCONNECTED:
				menuAdapter.setItemIcon(MenuItems.MENU_ID_MESSENGER_ACCOUNT, R.drawable.ic_status_alert);
				break;
			default:
				break;
		}
	}

	/**
	 * Writes the badge only when voicemail is available and item 17 is enabled in the adapter;
	 * otherwise the previous status stays.
	 */
	private void updateVoicemailBadge() {
		if (isVoicemailEnabled() && menuAdapter.isItemEnabled(17)) {
			menuAdapter.setItemStatus(17, voicemailDelegate.getUnreadCount());
		}
	}

	/**
	 * Runs once from onViewCreated. When settings are locked, items 9, 7 and the messenger account
	 * are hidden, and item 5 is hidden only if the call log is also hidden.
	 */
	private void hideRestrictedItems() {
		if (JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isLocked()) {
			menuAdapter.setItemVisible(9, false);
			menuAdapter.setItemVisible(MenuItems.MENU_ID_MESSENGER_ACCOUNT, false);
			menuAdapter.setItemVisible(7, false);
			if (JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isCallLogHidden()) {
				menuAdapter.setItemVisible(5, false);
			}
		}
	}

	/**
	 * Sets the adapter's settings flag from whether the battery optimization tip should be shown.
	 */
	private void updateAvatar() {
		menuAdapter.setSettingsFlag(BatteryOptimizationManager.getInstance().shouldShowTip());
	}

	/**
	 * Visibility is decided first, then two overrides, then the title. For example, voicemail
	 * enabled in config but no sign-in credentials hides item 17 and shows the voice account row.
	 * Even if that first step showed item 17, the factory already having a voicemail item hides
	 * it, and missing credentials hide the voice account row.
	 */
	private void updateVvmMenu() {
		// getString below needs the fragment to be attached.
		if (!isAdded()) return;

		boolean vmEnable = JcfServiceManager.getInstance().getConfigManager().getVoicemailConfigDelegate().isVoicemailEnabled();
		boolean isAccountValid = JcfServiceManager.getInstance().getSystemServiceManager().getVoicemailFeatureSet().hasSignInCredentials();
		Logger.logf(LoggerModule.VVM, this, "updateVvmMenu", "vmEnable = %s, isAccountValid = %s", vmEnable, isAccountValid);

		if (isVoicemailEnabled()) {
			menuAdapter.setItemVisible(17, true);
			menuAdapter.setItemVisible(MenuItems.MENU_ID_VOICE_ACCOUNT, true);
			updateVoicemailBadge();
		} else if (vmEnable && !isAccountValid) {
			menuAdapter.setItemVisible(17, false);
			menuAdapter.setItemVisible(MenuItems.MENU_ID_VOICE_ACCOUNT, true);
		} else {
			menuAdapter.setItemVisible(17, false);
			menuAdapter.setItemVisible(MenuItems.MENU_ID_VOICE_ACCOUNT, false);
		}

		if (MenuItemFactory.getInstance().hasVoicemailItem()) {
			menuAdapter.setItemVisible(17, false);
		}

		if(JcfServiceManager.getInstance().getSystemServiceManager().getVoicemailFeatureSet().isCredentialMissing()) {
			menuAdapter.setItemVisible(MenuItems.MENU_ID_VOICE_ACCOUNT, false);
		}

		// Title priority: a certificate error first, then syncing (username), then loaded with no
		// error (connecting), then valid account (disconnected), else not signed in.
		if (menuAdapter.isItemEnabled(MenuItems.MENU_ID_VOICE_ACCOUNT)) {
			VoicemailError lastError = JcfServiceManager.getInstance().getVoicemailServiceManager().getVoicemailListManager().getLastError();
			if (lastError == VoicemailError.InvalidClientCertificate || lastError == VoicemailError.CertificateValidationError) {
				menuAdapter.setItemIconAndTitle(MenuItems.MENU_ID_VOICE_ACCOUNT, R.drawable.ic_status_alert, getString(R.string.account_setting_invalid_cert_declined));
			} else if (voicemailFeatures.isProvisioned() && isAccountValid && vvmDelegate.isSyncing()) {
				menuAdapter.setItemIconAndTitle(MenuItems.MENU_ID_VOICE_ACCOUNT, R.drawable.ic_status_connected
						, JcfServiceManager.getInstance().getSystemServiceManager().getVoicemailFeatureSet().getCredentials().getUsername());
			} else if (vvmDelegate.isLoaded() && isAccountValid && lastError == VoicemailError.NoError) {
				menuAdapter.setItemIconAndTitle(MenuItems.MENU_ID_VOICE_ACCOUNT, R.drawable.ic_status_connecting, getString(R.string.telephony_setting_connection_status_connecting));
			} else if (isAccountValid) {
				menuAdapter.setItemIconAndTitle(MenuItems.MENU_ID_VOICE_ACCOUNT, R.drawable.ic_status_alert, getString(R.string.vvm_disconnected));
			} else {
				menuAdapter.setItemIconAndTitle(MenuItems.MENU_ID_VOICE_ACCOUNT, android.R.color.transparent, getString(R.string.not_signed_in));
			}
		}
	}

	/**
	 * Creates the observer once for the current client user; its info-changed callback refreshes
	 * user info, the settings flag and the menu. Nothing happens when the client user is null or
	 * an observer already exists.
	 */
	private void addClientUserObserver() {
		Contact contact = contactDelegate.getClientUser();
		if (contact != null && clientUserObserver == null) {
			clientUserObserver = new ContactObserver(contact) {
				@Override
				public void OnInfoChanged() {
					updateUserInfo();
					updateAvatar();
					refreshMenu();
				}
			};

			contactObserver.startWatching(contact);
			Logger.log(LoggerModule.IM, this, "addClientUserObserver", "contact:" + contact);
		}
	}

	/**
	 * Items 31, 25 and 27 cannot be opened while IM is not connected; onItemAction shows a toast
	 * and stops for them.
	 */
	private boolean isHiddenMenuItem(int id) {
		switch (id) {
			case 31:
			case 25:
			case 27:
				return true;
			default:
				return false;
		}
	}

	private void closeDrawerIfOpen() {
		if (isDrawerOpen()) {
			drawerLayout.closeDrawers();
		}
	}

	/**
	 * Both the voicemail config switch and stored sign-in credentials are required.
	 */
	private boolean isVoicemailEnabled() {
		boolean vmEnable = JcfServiceManager.getInstance().getConfigManager().getVoicemailConfigDelegate().isVoicemailEnabled();
		return voicemailFeatures.hasSignInCredentials() && vmEnable;
	}

	private boolean isDrawerOpen() {
		drawerLayout = getBaseActivity().findViewById(R.id.drawer_layout);
		return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
	}

	private void notifyMenuItemClicked(TabItem item) {
		if (menuClickListener != null) {
			menuClickListener.onTabSelected(item);
		}
	}

	/**
	 * Walks every row, so several rows with the same URL are all redrawn.
	 */
	private void refreshContactItem(String url) {
		for (int i = 0; i < menuAdapter.getItemCount(); i++) {
			TabItem item = menuAdapter.getItem(i);
			if (item instanceof BrowserTabItem) {
				BrowserTabItem tabItem = (BrowserTabItem) item;
				if (tabItem.getUrl().equals(url)) {
					menuAdapter.notifyItemChanged(i);
				}
			}
		}
	}

	/**
	 * Nulling the observer lets the next onStart create a fresh one; the presence watches are
	 * cleared even when no observer existed.
	 */
	private void removeClientUserObserver() {
		if (clientUserObserver != null) {
			Logger.log(LoggerModule.IM, this, "removeClientUserObserver", null);
			clientUserObserver.release();
			clientUserObserver = null;
		}
		contactObserver.clearWatches();
	}

	/**
	 * Fills row 41. The connected icon needs both an available network and verified directory
	 * credentials, otherwise the alert icon is used. The title is the username, and a blank
	 * username, null credentials or empty credentials give a transparent icon with the
	 * not-signed-in text.
	 */
	private void updateCredentialsMenu() {
		Credentials credentials = JcfServiceManager.getInstance().getSystemServiceManager().getCredentialsStore().getCredentials(1500L);
		if (credentials != null && !credentials.getIsEmpty()) {
			boolean isVerified = contactDelegate.isDirectoryCredentialsVerified();
			if (NetworkUtils.isNetworkConnectionAvailable() && isVerified) {
				menuAdapter.setItemIcon(41, R.drawable.ic_status_connected);
			} else {
				menuAdapter.setItemIcon(41, R.drawable.ic_status_alert);
			}
			String title = credentials.getUsername();
			if (!TextUtils.isEmpty(title)) {
				menuAdapter.setItemTitle(41, title);
			} else {
				menuAdapter.setItemIconAndTitle(41, android.R.color.transparent, getString(R.string.not_signed_in));
			}
		} else {
			menuAdapter.setItemIconAndTitle(41, android.R.color.transparent, getString(R.string.not_signed_in));
		}
	}

	/**
	 * When DndTooltip.create returns null, no tooltip is shown and tipView stays null.
	 */
	private void showTipView() {
		tipView = DndTooltip.create(getContext());
		if (tipView != null) {
			tipView.showInActivity();
		}
	}

	/**
	 * Sets row 41's visibility to whether the directory credentials are editable and returns that
	 * same value, which updateLdapMenu uses to skip filling the row.
	 */
	private boolean updateLdapEditable(){
		boolean enable;
		boolean isEditable = contactDelegate.isLdapCredentialsEditable();
		if (isEditable) {
			menuAdapter.setItemVisible(41, true);
			enable = true;
		} else {
			menuAdapter.setItemVisible(41, false);
			enable = false;
		}
		return enable;
	}

	/**
	 * The call log setting controls the visibility of the MENU_ID_MEETINGS row.
	 */
	private void updateCallLogMenu() {
		boolean isEnable = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isCallLogEnabled();
		menuAdapter.setItemVisible(MenuItems.MENU_ID_MEETINGS, isEnable);
	}

	/**
	 * The forwarded icon and subtitle appear only when forwarding is active and the telephony
	 * status is 2001; any other case restores the default icon and subtitle.
	 */
	private void updateCallForwardMenu() {
		if (callForwardDelegate.isCallForwardingActive()
				&& callDelegate.getStatus() == 2001) {
			menuAdapter.setItemIcon(MenuItems.MENU_ID_RECENTS, R.drawable.ic_call_forward);
			menuAdapter.setItemSecondaryTitle(MenuItems.MENU_ID_RECENTS, R.string.call_is_forwarded);
		} else {
			menuAdapter.setItemIcon(MenuItems.MENU_ID_RECENTS, R.drawable.ic_recents);
			menuAdapter.setItemSecondaryTitle(MenuItems.MENU_ID_RECENTS, R.string.keypad_call);
		}
	}

	/**
	 * The row is shown only when the adapter has it enabled and the ECM service is enabled. When
	 * authenticated, self info is fetched and the title prefers the email, then the display name,
	 * then an empty string; when not authenticated, the not-signed-in text is shown.
	 */
	private void updateDeviceStatusMenu() {
		if(menuAdapter.isItemEnabled(MenuItems.MENU_ID_ECM_ACCOUNT) && JcfServiceManager.getInstance().getEcmService().isEcmEnabled()) {
			menuAdapter.setItemVisible(MenuItems.MENU_ID_ECM_ACCOUNT, true);
			if(JcfServiceManager.getInstance().getEcmService().isMsAuthenticated()) {
				EcmServiceWrapper ecmServiceWrapper = JcfServiceManager.getInstance().getEcmService();
				ecmServiceWrapper.fetchSelfInfo();
				String email = ecmServiceWrapper.getEmail();
				String displayName = ecmServiceWrapper.getDisplayName();
				if(!TextUtils.isEmpty(email)) {
					menuAdapter.setItemIconAndTitle(MenuItems.MENU_ID_ECM_ACCOUNT, R.drawable.ic_status_connected, email);
				}else if(!TextUtils.isEmpty(displayName)){
					menuAdapter.setItemIconAndTitle(MenuItems.MENU_ID_ECM_ACCOUNT, R.drawable.ic_status_connected, displayName);
				} else {
					menuAdapter.setItemIconAndTitle(MenuItems.MENU_ID_ECM_ACCOUNT, R.drawable.ic_status_connected, "");
				}
			} else {
				menuAdapter.setItemIconAndTitle(MenuItems.MENU_ID_ECM_ACCOUNT, android.R.color.transparent, getString(R.string.not_signed_in));
			}
		} else {
			menuAdapter.setItemVisible(MenuItems.MENU_ID_ECM_ACCOUNT, false);
		}
	}


	/**
	 * If the telephony status is not 2001, the title is blanked and the hunt group state is never
	 * read. Otherwise LoggedIn, LoggedOut and Unknown each set their own title, and any other
	 * state leaves the previous title in place.
	 */
	private void updateHuntGroupMenu() {
		if (telephonyDelegate.isHuntGroupEnabled()) {
			menuAdapter.setItemVisible(MenuItems.MENU_ID_HUNT_GROUP, true);
			int callStatus = callDelegate.getStatus();
			if(callStatus != 2001) {
				menuAdapter.setItemIconAndTitle(MenuItems.MENU_ID_HUNT_GROUP, R.drawable.ic_menu_hunt_group, "");
				return;
			}
			TelephonyDeviceHuntGroupState huntGroupState = telephonyDelegate.getHuntGroupState();
			if (huntGroupState == TelephonyDeviceHuntGroupState.LoggedIn) {
				menuAdapter.setItemIconAndTitle(MenuItems.MENU_ID_HUNT_GROUP, R.drawable.ic_menu_hunt_group, getString(R.string.hunt_group_logged_in));
			}
			if (huntGroupState == TelephonyDeviceHuntGroupState.LoggedOut) {
				menuAdapter.setItemIconAndTitle(MenuItems.MENU_ID_HUNT_GROUP, R.drawable.ic_menu_hunt_group, getString(R.string.hunt_group_logged_out));
			}
			if (huntGroupState == TelephonyDeviceHuntGroupState.Unknown) {
				menuAdapter.setItemIconAndTitle(MenuItems.MENU_ID_HUNT_GROUP, R.drawable.ic_menu_hunt_group, getString(R.string.hunt_group_unknown));
			}
		} else {
			menuAdapter.setItemVisible(MenuItems.MENU_ID_HUNT_GROUP, false);
		}
	}

	/**
	 * Sets the title before the icon; both only act when the messenger account row is enabled.
	 */
	private void updateUserInfo(){
		updateUsername();
		updateImAccountStatus();
	}

	/**
	 * The credentials username is preferred over the contact's display name. Null credentials
	 * return early and leave the title unchanged.
	 */
	private void updateUsername() {
		if(menuAdapter.isItemEnabled(MenuItems.MENU_ID_MESSENGER_ACCOUNT)) {
			Contact contact = contactDelegate.getClientUser();
			if (contact != null) {
				Credentials credentials = JcfServiceManager.getInstance().getSystemServiceManager().getCredentials();
				if (credentials == null) {
					return;
				}
				String username = credentials.getUsername();
				if (TextUtils.isEmpty(username)) {
					menuAdapter.setItemTitle(MenuItems.MENU_ID_MESSENGER_ACCOUNT, contact.getDisplayName());
				} else {
					menuAdapter.setItemTitle(MenuItems.MENU_ID_MESSENGER_ACCOUNT, username);
				}
			}
		}
	}

	/**
	 * Connecting is checked before disconnected, and any other state gets the connected icon.
	 */
	private void updateImAccountStatus(){

		Logger.log(LoggerModule.IM, DrawerMenuFragment.class, "updateImAccountStatus", null);

		if(menuAdapter.isItemEnabled(MenuItems.MENU_ID_MESSENGER_ACCOUNT)) {
			if (ChatUtils.isConnecting()){
				menuAdapter.setItemIcon(MenuItems.MENU_ID_MESSENGER_ACCOUNT, R.drawable.ic_status_connecting);
			}else if (ChatUtils.isDisconnected()){
				menuAdapter.setItemIcon(MenuItems.MENU_ID_MESSENGER_ACCOUNT, R.drawable.ic_status_alert);
			}else {
				menuAdapter.setItemIcon(MenuItems.MENU_ID_MESSENGER_ACCOUNT, R.drawable.ic_status_connected);
			}
		}
	}

	/**
	 * The flag read here is only logged; updateLdapEditable queries editability again and stops
	 * the update when it is false.
	 */
	private void updateLdapMenu() {
		boolean LDAPEnable = JcfServiceManager.getInstance().getContactManager().getContactDelegate().isLdapCredentialsEditable();
		Logger.logf(LoggerModule.CONTACT, this, "updateLDAPMenu", "LDAPEnable = %s", LDAPEnable);
		if (!updateLdapEditable()) return;
		updateCredentialsMenu();
	}

	/**
	 * The row is hidden, and the method returns, when meetings are disabled, the account is a
	 * WebEx account, or settings are locked. Status checks run in order, so status 3003 with no
	 * credentials on a non-WebEx server shows not signed in rather than the alert icon. A status
	 * outside 3001 to 3004 with valid credentials leaves the row unchanged. isTelEnable is only
	 * logged.
	 */
	private void updateMeetingMenu() {
		boolean meetingEnable = JcfServiceManager.getInstance().getConfigManager().getMeetingConfigDelegate().isMeetingsEnabled();
		boolean isTelEnable = JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isTelephonyEnabled();
		boolean isAccountValid = JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet().hasSignInCredentials();
		boolean isWebex = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isWebExServer();
		boolean isMobileLocked = JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet().isWebexAccount();
		boolean isLocked = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isLocked();
		int meetingAccountStatus = meetingDelegate.getMeetingState();
		String info = "meetingEnable = " + meetingEnable + ", telEnable = " + isTelEnable + ", isAccountValid = " + isAccountValid + ", meetingAccountStatus = " + meetingAccountStatus + ", isWebex = " + isWebex;
		Logger.logf(LoggerModule.MEETING, this, "updateMeetingMenu", info);

		if (!meetingEnable || isMobileLocked || isLocked) {
			menuAdapter.setItemVisible(MenuItems.MENU_ID_MEETING_ACCOUNT, false);
			return;
		} else {
			menuAdapter.setItemVisible(MenuItems.MENU_ID_MEETING_ACCOUNT, true);
		}

		if (menuAdapter.isItemEnabled(MenuItems.MENU_ID_MEETING_ACCOUNT)) {
			if (meetingAccountStatus == 3001) {
				menuAdapter.setItemIconAndTitle(MenuItems.MENU_ID_MEETING_ACCOUNT, R.drawable.ic_status_connected,
						JcfServiceManager.getInstance().getConfigManager().getMeetingConfigDelegate().getMeetingDisplayName());
			} else if (meetingAccountStatus == 3002) {
				menuAdapter.setItemIconAndTitle(MenuItems.MENU_ID_MEETING_ACCOUNT, R.drawable.ic_status_connecting, "");

			} else if ((meetingAccountStatus == 3004) || (!isWebex && !isAccountValid)) {
				menuAdapter.setItemIconAndTitle(MenuItems.MENU_ID_MEETING_ACCOUNT, android.R.color.transparent, getString(R.string.not_signed_in));
			} else if (meetingAccountStatus == 3003) {
				menuAdapter.setItemIconAndTitle(MenuItems.MENU_ID_MEETING_ACCOUNT, R.drawable.ic_status_alert, "");
			}
		}
	}

	/**
	 * The result and error arguments are ignored; the rows are rebuilt from current service state.
	 */
	@Override
	public void onRegisterResult(boolean result, VoicemailError error) {
		if (isDrawerOpen()) {
			updateVvmMenu();
			updateAvatar();
			refreshMenu();
		}
	}

	/**
	 * With telephony off, the recents row follows the call-forward setting and the call account
	 * row is hidden. If the service is disabled, only the title and an icon of 0 are set and
	 * visibility is left untouched. Status 2003 shows not signed in. Any other status shows
	 * recents and updates the voicemail badge; 2004 gives an alert with no title, 2002 connecting
	 * and 2001 connected, both titled with the line number. Other statuses only clear the title.
	 */
	public void updateTelephonyMenu() {
		boolean isTelEnable = JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isTelephonyEnabled();
		boolean isCallForward = JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isCallForwardEnabled();
		int telephonyStatus = callDelegate.getStatus();

		Logger.logf(LoggerModule.LIFECYCLE, this, "updateTelephonyMenu", "isTelephonyEnable = %s, telephonyStatus = %s", isTelEnable, telephonyStatus);

		if (!isTelEnable) {
			menuAdapter.setItemVisible(MenuItems.MENU_ID_RECENTS, isCallForward);
			menuAdapter.setItemVisible(MenuItems.MENU_ID_CALL_ACCOUNT, false);
		} else if (JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().isServiceDisabled()) {
			menuAdapter.setItemIconAndTitle(MenuItems.MENU_ID_CALL_ACCOUNT, 0, getString(R.string.disabled));
		} else {
			if (telephonyStatus == 2003) {
				menuAdapter.setItemVisible(MenuItems.MENU_ID_RECENTS, isCallForward);
				menuAdapter.setItemVisible(MenuItems.MENU_ID_CALL_ACCOUNT, true);
				menuAdapter.setItemIconAndTitle(MenuItems.MENU_ID_CALL_ACCOUNT, R.drawable.ic_status_alert, getString(R.string.not_signed_in));
			} else {
				menuAdapter.setItemVisible(MenuItems.MENU_ID_RECENTS, true);
				updateVoicemailBadge();
				menuAdapter.setItemVisible(MenuItems.MENU_ID_CALL_ACCOUNT, true);
				String lineName = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().getDefaultLineNumber();
				// A missing default line number becomes an empty title instead of null.
				if (lineName == null) {
					lineName = "";
				}

				if (telephonyStatus == 2004) {
					menuAdapter.setItemIconAndTitle(MenuItems.MENU_ID_CALL_ACCOUNT, R.drawable.ic_status_alert, "");
				} else if (telephonyStatus == 2002) {
					menuAdapter.setItemIconAndTitle(MenuItems.MENU_ID_CALL_ACCOUNT, R.drawable.ic_status_connecting, lineName);
				} else if (telephonyStatus == 2001) {
					menuAdapter.setItemIconAndTitle(MenuItems.MENU_ID_CALL_ACCOUNT, R.drawable.ic_status_connected, lineName);
				} else {
					menuAdapter.setItemTitle(MenuItems.MENU_ID_CALL_ACCOUNT, "");
				}
			}
		}
	}

	@Override
	public void onContactUpdated() {
		// Redraws only position 0, passing "name" as the change payload to the adapter.
		menuAdapter.notifyItemChanged(0, "name");
	}

	@Override
	public void onCredentialsEditableChanged() {
		// Row 41 is refreshed only while the drawer is open, but the log line is always written.
		if (isDrawerOpen()) {
			updateCredentialsMenu();
		}
		Logger.logf(LoggerModule.CONTACT, this, "onDirectoryCredentialsVerifiedChanged", null);
	}

	@Override
	public void onDirectoryCredentialsVerifiedChanged() {
		if (isDrawerOpen()) {
			updateLdapEditable();
		}

		Logger.logf(LoggerModule.CONTACT, this, "onDirectoryCredentialsVerifiedChanged",
				"LDAP editable" + contactDelegate.isLdapCredentialsEditable());
	}

	/**
	 * A telephony status change affects several rows, so they are all recomputed before a single
	 * refreshMenu.
	 */
	@Override
	public void notifyStatusChanged() {
		if (isDrawerOpen()) {
			updateTelephonyMenu();
			updateVvmMenu();
			updateAvatar();
			updateCallForwardMenu();
			updateHuntGroupMenu();
			refreshMenu();
		}
	}

	@Override
	public void onSiteStatusChanged(String site, boolean status) {

	}

	@Override
	public void onSiteRemoved(String site) {

	}

	/**
	 * Unlike most callbacks, this one updates the rows whether or not the drawer is open.
	 */
	@Override
	public void onHuntGroupState(TelephonyDeviceHuntGroupState huntGroupState) {
		updateHuntGroupMenu();
		refreshMenu();
	}

	@Override
	public void onUnReadBadgeChanged(UnReadBadgeType unReadBadgeType) {
		// Only voicemail badge changes matter, and only while the drawer is open.
		if (unReadBadgeType == UnReadBadgeType.VOICE_MAIL && isDrawerOpen()) {
			if (isVoicemailEnabled() && menuAdapter.isItemEnabled(17)) {
				menuAdapter.setItemStatus(17, voicemailDelegate.getUnreadCount());
				refreshMenu();
			}
		}
	}

	@Override
	public void onVoicemailChanged() {

	}

	@Override
	public void onServiceStopped() {

	}

	@Override
	public void onHoldStarted() {
		if (isDrawerOpen()) {
			updateCallForwardMenu();
			refreshMenu();
		}
	}

	@Override
	public void onConversationsChanged() {
	}

	/**
	 * Redraws position 0 without a payload, so the whole row is rebound.
	 */
	@Override
	public void onUserChanged() {
		menuAdapter.notifyItemChanged(0);
	}

	@Override
	public void onHoldEnded() {
		if (isDrawerOpen()) {
			updateCallForwardMenu();
			refreshMenu();
		}
	}

	public int getSelectedItemId() {
		return menuAdapter.getSelectedId();
	}

	@Override
	public void onContactPresenceChanged(Contact contact) {
		refreshPresence();
	}

	@Override
	public void onTransferRequested() {
		if (isDrawerOpen()) {
			updateCallForwardMenu();
			refreshMenu();
		}
	}

	public void refreshPresence() {
		menuAdapter.notifyItemChanged(0, "presence");
	}

	/**
	 * Every update method only changes adapter state; this call makes those changes visible in the
	 * list.
	 */
	public void refreshMenu() {
		menuAdapter.refreshItems();
	}

	@Override
	public void onAccountChanged() {
		if (isDrawerOpen()) {
			updateMeetingMenu();
			updateAvatar();
			refreshMenu();
		}
	}

	/**
	 * Items that need IM are blocked when checkNotConnectedAndToast reports no connection. A
	 * browser tab is recorded with the plugin manager before the activity is notified. Menu id 2
	 * keeps the drawer open, and every other item closes it.
	 */
	@Override
	public void onItemAction(RecyclerView parent, RecyclerView.ViewHolder vh, TabItem item) {
		int menuId = item.menuId;

		if (isHiddenMenuItem(menuId) && ChatUtils.checkNotConnectedAndToast(getActivity())) {
			return;
		}

		if (item instanceof BrowserTabItem) {
			BrowserPluginManager manager = BrowserPluginManager.getInstance();
			if(manager != null) {
				manager.setHitTab((BrowserTabItem) item);
			}
		}
		notifyMenuItemClicked(item);

		if (menuId != 2) {
			closeDrawerIfOpen();
		}
	}

	@Override
	public void onPresenceChanged() {
		menuAdapter.notifyItemChanged(0, "avatar");
	}

	@Override
	public void onAttach(@NonNull Activity activity) {
		super.onAttach(activity);

		// The host activity receives every item tap, so attaching to any other activity fails
		// immediately.
		if (!(activity instanceof TabSelectionListener)) {
			throw new RuntimeException("target activity should implements OnMenuClickListener");
		}
		this.menuClickListener = (TabSelectionListener) activity;
	}

	/**
	 * The delegates cached here are used by every update and listener method. The watch list is
	 * created here so it exists before onStart calls addClientUserObserver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.contactDelegate = JcfServiceManager.getInstance().getContactManager().getContactDelegate();
		this.vvmDelegate = JcfServiceManager.getInstance().getVoicemailServiceManager().getVoicemailListManager();
		this.voicemailDelegate = JcfServiceManager.getInstance().getUnReadCounter();
		this.callForwardDelegate = JcfServiceManager.getInstance().getTelephonyServiceManager().getLineDelegate();
		this.telephonyDelegate = JcfServiceManager.getInstance().getTelephonyServiceManager().getCallController();
		this.callDelegate = JcfServiceManager.getInstance().getSystemServiceManager().getTelephonyFeatureSet();
		this.voicemailFeatures = JcfServiceManager.getInstance().getSystemServiceManager().getVoicemailFeatureSet();
		this.meetingDelegate = JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet();
		this.contactServiceDelegate = SelfContactDelegate.getInstance();
		this.contactObserver = new PresenceWatchList("drawerMenuFragment", this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_nav_list, container, false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Paired with the register call at the end of onViewCreated, so events are only delivered
		// while the adapter exists.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onDetach() {
		this.menuClickListener = null;
		super.onDetach();
	}

	/**
	 * Removes the tooltip added by showTipView when the drawer opened.
	 */
	@Override
	public void onDrawerClosed(@NonNull View drawerView) {
		if (tipView != null) {
			tipView.removeFromParent();
			tipView = null;
		}
	}

	/**
	 * Returns early when the fragment is detached. Otherwise every row is recomputed, one
	 * refreshMenu pushes the changes, and the tooltip is shown last, once per opening.
	 */
	@Override
	public void onDrawerOpened(@NonNull View drawerView) {
		if (!isAdded()) {
			return;
		}
		KeyboardUtils.hideKeyboard(getActivity());

		updateUserInfo();
		updateCallForwardMenu();
		updateTelephonyMenu();
		updateVvmMenu();
		updateMeetingMenu();
		updateLdapMenu();
		updateDeviceStatusMenu();
		updateAvatar();
		updateHuntGroupMenu();
		refreshMenu();
		showTipView();
	}

	@Override
	public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
	}

	@Override
	public void onDrawerStateChanged(int newState) {
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onViewCreated to restore the selection after the view is recreated.
		outState.putInt("select_item_id", getSelectedItemId());
	}

	/**
	 * Listeners are added before the rows are computed so that no change is missed in between. All
	 * rows are then built once, including the voicemail badge and the call log row, and a final
	 * refreshMenu applies them.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Logger.log(LoggerModule.IM, this, "DrawerMenu::onStart", null);

		callDelegate.addStatusListener(this);
		vvmDelegate.addListener(this);
		meetingDelegate.addSiteListener(this);
		voicemailDelegate.addListener(this);
		contactDelegate.addCredentialsListener(this);
		callForwardDelegate.addListener(this);
		JcfServiceManager.getInstance().getPresenceService().getPresenceDelegate().addObserver(presenceListener);
		contactServiceDelegate.addListener(this);
		telephonyDelegate.addHuntGroupListener(this);

		addClientUserObserver();
		updateCallForwardMenu();
		updateTelephonyMenu();
		updateVvmMenu();
		updateMeetingMenu();
		updateLdapMenu();
		updateDeviceStatusMenu();
		updateUserInfo();
		updateAvatar();
		updateVoicemailBadge();
		updateCallLogMenu();
		updateHuntGroupMenu();
		refreshMenu();
	}

	/**
	 * Removes each listener added in onStart and releases the client user observer before the base
	 * class stops.
	 */
	@Override
	public void onStop() {
		Logger.log(LoggerModule.IM, this, "DrawerMenu::onStop", null);
		callDelegate.removeStatusListener(this);
		vvmDelegate.removeListener(this);
		meetingDelegate.removeSiteListener(this);
		voicemailDelegate.removeListener(this);
		contactDelegate.removeCredentialsListener(this);
		callForwardDelegate.removeListener(this);
		removeClientUserObserver();
		JcfServiceManager.getInstance().getPresenceService().getPresenceDelegate().removeObserver(presenceListener);
		contactServiceDelegate.removeListener(this);
		telephonyDelegate.removeHuntGroupListener(this);
		super.onStop();
	}

	/**
	 * The adapter must exist before anything else runs, because every update writes to it. The
	 * messenger title is set only when signed in. A saved selection is restored only when it is 0
	 * or greater, since -1 stands for nothing saved. EventBus registration comes last, so events
	 * never reach a missing adapter.
	 */
	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		RecyclerView list = (RecyclerView) ViewUtils.requireViewByIdOrThrow(view, R.id.drawer_recycler_view);
		this.menuAdapter = new MenuAdapter(this);
		list.setAdapter(menuAdapter);

		if (JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().isSignedIn()) {
			menuAdapter.setItemTitle(MenuItems.MENU_ID_MESSENGER_ACCOUNT, this.contactDelegate.getClientUserDisplayName());
		}
		this.hideRestrictedItems();

		//handle the view recreated
		if (savedInstanceState != null) {
			int selectedId = savedInstanceState.getInt("select_item_id", -1);
			if (selectedId >= 0) {
				menuAdapter.selectItem(selectedId);
				menuAdapter.notifyDataSetChanged();
			}
		}

		EventBus.getDefault().register(this);
	}

	/**
	 * Created with the fragment and added or removed in onStart and onStop; a change of the
	 * current presence option redraws the presence part of row 0.
	 */
	private final EmptyPresenceServiceObserver presenceListener = new EmptyPresenceServiceObserver() {
		@Override
		public void OnCurrentPresenceOptionChanged() {
			super.OnCurrentPresenceOptionChanged();
			Logger.logf(LoggerModule.JABBER, this, "OnCurrentPresenceOptionChanged", "SelfView");
			refreshPresence();
		}
	};
}
