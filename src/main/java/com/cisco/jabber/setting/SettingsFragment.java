/*
 * Builds and keeps current the settings list screen. rebuildItems fills the shared items list with
 * section titles and rows; addItemIfVisible decides most rows' visibility from a selectCondition
 * bit mask, and the refresh methods set each account row's summary and status icon.
 * SettingsAdapter renders that list, and a tap goes through onItemAction to SettingItem.open,
 * which navigates using the row's SettingId. onCreate must run first because it fetches the
 * delegates the builders read. onResume registers listeners and an EventBus subscription that
 * re-run a refresh or a full rebuild when service state changes, and onPause removes them; in dual
 * pane one row stays highlighted and a default row is opened automatically.
 */
package com.cisco.jabber.setting;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.telephony2.CallActionListener;
import app.compat.AccessibilityUtils;
import app.compat.ViewUtils;
import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseFragment;
import com.cisco.jabber.app.BatteryOptimizationManager;
import com.cisco.jabber.app.biometric.BiometricDelegate;
import com.cisco.jabber.app.menu.BrowserPluginManager;
import com.cisco.jabber.im.chat.filetransfer.cachedfile.CachedFileListFragment;
import com.cisco.jabber.jcf.systemservicemodule.Credentials;
import com.cisco.jabber.jcf.telephonyservicemodule.PreferredRegistrationMode;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyCallForwardState;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceHuntGroupState;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailError;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.ConfigChangedEvent;
import com.cisco.jabber.service.config.delegate.PhoneConfigDelegate;
import com.cisco.jabber.service.config.delegate.SettingsDelegate;
import com.cisco.jabber.service.ecm.EcmAccountFragment;
import com.cisco.jabber.service.ecm.EcmFlag;
import com.cisco.jabber.service.featuresets.MeetingFeatureSet;
import com.cisco.jabber.service.featuresets.TelephonyFeatureSet;
import com.cisco.jabber.service.featuresets.VoicemailFeatureSet;
import com.cisco.jabber.service.file.JabberFilesManager;
import com.cisco.jabber.service.lifecycle.IMPConnectionState;
import com.cisco.jabber.service.telephony.CallController;
import com.cisco.jabber.service.telephony.TelephonyLineDelegate;
import com.cisco.jabber.service.vvm.VoicemailListManager;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.TelephonyUtil;

import app.ui.binding.FragmentSettingsBinding;
import com.cisco.jabber.service.contact.delegate.DirectoryCredentialsListener;
import app.ui.RecyclerItemCallback;
import ui.SkipDisabledDividerItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Receives file-cache and hunt-group callbacks, which are registered in onResume and removed in
 * onPause, and row taps, which SettingsAdapter.onClick forwards to onItemAction.
 */
public class SettingsFragment extends BaseFragment implements JabberFilesManager.FileCacheListener,
        RecyclerItemCallback<SettingsFragment.SettingItem>, CallController.HuntGroupListener {

    /**
     * The one list that the builder methods fill and that the adapter reads directly through
     * getItemCount and getItem. rebuildItems clears and refills it in place, so every rebuild must
     * be followed by an adapter notification, or the adapter reads positions that no longer match.
     */
    private final List<SettingItem> items = new ArrayList<>();
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the fragment. It only carries defaultSelectRunnable, and onDestroyView clears it.
     */
    private final Handler handler = new Handler();

    /**
     * All of these are fetched once in onCreate, and the builder and refresh methods call them
     * without null checks, so none of those methods may run before onCreate.
     */
    private SettingsDelegate networkDelegate;
    private PhoneConfigDelegate callConfigDelegate;
    private CallController telephonyDelegate;
    private TelephonyLineDelegate lineDelegate;
    private VoicemailListManager voicemailDelegate;
    private VoicemailFeatureSet voicemailFeatureSet;

    private SettingsAdapter adapter;
    private RecyclerView.AdapterDataObserver adapterDataObserver;
    private FragmentSettingsBinding binding;

    /**
     * Direct references to rows that listeners and refresh methods update in place, so they need
     * not search items. Each rebuild replaces them with new objects, and most are assigned even
     * when the row is then left out of items; ecmItem stays null until ECM is enabled at some
     * rebuild.
     */
    private SettingItem imItem;
    private SettingItem internetCallingItem;
    private SettingItem ecmItem;
    private SettingItem voicemailItem;
    private SettingItem webexMeetingItem;
    private SettingItem ldapItem;
    private SettingItem huntGroupItem;

    /**
     * Id of the row last opened or restored. It is written to the saved state under
     * "activated_fragment_id" and read back in onViewCreated; null means nothing has been chosen
     * yet.
     */
    private SettingId selectedId = null;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IMPConnectionState e) {
        // Delivered on the main thread. Only imItem's text and icon change, so the list is not
        // rebuilt, but the whole adapter is redrawn.
        refreshImState();
        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EcmFlag e) {
        // refreshEcmState returns early when the ECM row was never built, so this event is
        // harmless then and only triggers a redraw.
        refreshEcmState();
        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConfigChangedEvent e) {
        // Only a config change that carries one of these three keys rebuilds the list. Any other
        // key leaves the rows and their visibility untouched.
        if (e.hasKey("VoicemailPrimaryServer") ||
                e.hasKey("VVM_Mailstore_Server_0") ||
                e.hasKey("Customize_Phone_Server")) {
            rebuildItems();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps the line's call-forward state to a summary string for the call forwarding row. A null
     * result makes bindItem hide the summary panel for that row.
     */
    private String getCallForwardingSummary() {
        TelephonyCallForwardState callForwardState = lineDelegate.getCallForwardState();
        if (callForwardState == TelephonyCallForwardState.DoNotForward) {
            // requireActivity throws when the fragment is detached, so this may only be called
            // while attached, as rebuildItems already requires.
            return requireActivity().getString(R.string.call_forwarding_disablecallforwarding);
        } else if (callForwardState == TelephonyCallForwardState.InProgress &&
                !lineDelegate.isCallForwardingDisabled()) {
            return requireActivity().getString(R.string.call_forwarding_inprogress);
        } else if (callForwardState == TelephonyCallForwardState.Voicemail) {
            return requireActivity().getString(R.string.call_forwarding_voicemail);
        } else if (callForwardState == TelephonyCallForwardState.Mobile) {
            return requireActivity().getString(R.string.call_forwarding_mobile);
        } else if (callForwardState == TelephonyCallForwardState.Home) {
            return requireActivity().getString(R.string.call_forwarding_home);
        } else if (callForwardState == TelephonyCallForwardState.Number) {
            // For a forward to a specific number, the summary is whatever name the line delegate
            // holds, not a fixed string.
            return lineDelegate.getCallForwardName();
        }

        return null;
    }

    /**
     * get first item, default select item
     */
    private SettingId getFirstSelectableId() {
        // Title rows have no fragmentPath, and neither does the file manager row when
        // ChatUtils.isTeamsMode() is true, so both are skipped. With rebuildItems' fixed order,
        // index 0 is the General title and the sound row is always added next, so this normally
        // returns sound_settings.
        for (int i = 0; i < items.size(); i++) {
            SettingItem item = items.get(i);
            if (!TextUtils.isEmpty(item.fragmentPath)) {
                return item.viewId;
            }
        }
        return null;
    }

    private String getHuntGroupSummary() {
        // 2001 is the same telephony status that refreshInternetCallingState shows with the
        // connected icon. For any other status the hunt group summary is null and stays hidden.
        if (JcfServiceManager.getInstance().getSystemServiceManager().getTelephonyFeatureSet().getStatus() != 2001) {
            return null;
        }
        TelephonyDeviceHuntGroupState huntGroupState = telephonyDelegate.getHuntGroupState();
        if (huntGroupState == TelephonyDeviceHuntGroupState.LoggedIn) {
            return getString(R.string.hunt_group_logged_in);
        } else if (huntGroupState == TelephonyDeviceHuntGroupState.LoggedOut) {
            return getString(R.string.hunt_group_logged_out);
        } else if (huntGroupState == TelephonyDeviceHuntGroupState.Unknown) {
            return getString(R.string.hunt_group_unknown);
        }
        // Hunt group states other than the three listed also give a null summary.
        return null;
    }

    /**
     * Opens the detail page of the given item.
     */
    private void openItem(SettingItem item) {
        // Covers title rows, whose fragmentPath is null, and the file manager row when
        // ChatUtils.isTeamsMode() is true. The error is logged and nothing opens.
        if (item == null || item.fragmentPath == null) {
            Logger.error(Logger.LoggerModule.JABBER,SettingsFragment.class, "gotoDetail",
                    "SettingsFragment item.fragmentPath should not be null.");
            return;
        }

        // Recorded before navigating so that onSaveInstanceState keeps it. The bundle carries the
        // SettingId's own fragmentName, so here fragmentPath only serves as the non-null gate
        // above.
        selectedId = item.viewId;
        Bundle bundle = new Bundle();
        bundle.putString("fragmentName", selectedId.fragmentName);
        navigate(bundle, SettingsDetailPaneFragment.class, SettingChildActivity.class);
    }

    private boolean isDualPane() {
        // Dual pane is the same as tablet. Every highlight and auto-open path checks this.
        return isTablet();
    }

    /**
     * about
     */
    private void addAboutItem(Resources res) {
        // The about row is added on every rebuild, with no visibility check.
        SettingItem item = new SettingItem();
        item.viewType = ViewType.Normal_View;
        item.title = res.getString(R.string.about_title);
        item.viewId = SettingId.about_settings;
        item.fragmentPath = AboutSettingsFragment.class.getName();
        item.selectCondition = 3;

        // Rows added with items.add directly skip addItemIfVisible, so their selectCondition is
        // not checked and they appear whenever their builder reaches this line.
        items.add(item);
    }

    private void addAccountsTitle(Resources res) {
        SettingItem item = new SettingItem();
        // Section headers carry no viewId or fragmentPath. The adapter renders them disabled, and
        // the selection logic never lands on them.
        item.viewType = ViewType.Title_View;
        item.title = res.getString(R.string.accounts_title);
        item.selectCondition = 3;

        items.add(item);
    }

    /**
     * audio and video
     */
    private void addAudioItem(Resources res) {
        SettingItem item = new SettingItem();
        item.viewType = ViewType.Normal_View;
        // The title reads "audio and video" when either video or peer-to-peer telephony is
        // enabled, and "audio" otherwise; the id and target are the same in both cases.
        if (telephonyDelegate.isVideoEnabled() || callConfigDelegate.isTelephonyP2pEnabled()) {
            item.title = res.getString(R.string.audio_and_video);
        } else {
            item.title = res.getString(R.string.audio);
        }
        item.viewId = SettingId.audio_and_video_settings;
        item.fragmentPath = AudioVideoSettingsFragment.class.getName();
        // 22 = 16 + 4 + 2. The bit-4 block decides the result. With a softphone device, bit 16
        // narrows it to softphone enabled and a registration mode other than DualCellular; without
        // one, softphone or peer-to-peer enabled is enough.
        item.selectCondition = 22;
        addItemIfVisible(item);
    }

    private void addBrowserPluginItem(Resources res) {
        BrowserPluginManager browserPluginManager = BrowserPluginManager.getInstance();
        // If the manager is missing or custom tabs are off, no row is built.
        if (browserPluginManager == null || !browserPluginManager.isCustomTabEnabled()) {
            return;
        }
        SettingItem item = new SettingItem();
        item.viewType = ViewType.Normal_View;
        item.title = res.getString(R.string.custom_tab);
        item.viewId = SettingId.browser_plugin_settings;
        item.selectCondition = 3;
        item.fragmentPath = BrowserPluginSettingFragment.class.getName();

        items.add(item);
    }

    private void addFileManagerItem(Resources res) {
        // FileManagerItem chooses its own view type, title and target from
        // ChatUtils.isTeamsMode(). Its selectCondition of 1 passes only the bit-0 check, so the
        // row is hidden in phone-only mode.
        SettingItem fileManagerItem = new FileManagerItem(res);
        addItemIfVisible(fileManagerItem);
    }

    /**
     * call
     */
    private void addCallTitle(Resources res) {
        SettingItem item = new SettingItem();
        item.viewType = ViewType.Title_View;
        item.title = res.getString(R.string.settings_call);
        // With selectCondition 2, bit 0 matches only in phone-only mode (0 == 2 & 1), and bit 1
        // matches whenever telephony is enabled. So the Call header shows in either case.
        item.selectCondition = 2;
        addItemIfVisible(item);
    }

    /**
     * call forwarding
     */
    private void addCallForwardingItem(Resources res) {
        SettingItem item = new SettingItem();
        item.viewType = ViewType.Normal_View;
        item.title = res.getString(R.string.call_forwarding);
        item.viewId = SettingId.call_forwarding_settings;
        item.fragmentPath = CallForwardingFragment.class.getName();
        // The summary is computed at build time only. refreshListener rebuilds the list on hold,
        // unhold and transfer so that this text is computed again.
        item.summary = getCallForwardingSummary();
        // -1 tells bindItem to show the summary without a status icon.
        item.iconId = -1;
        item.selectCondition = 2;
        addItemIfVisible(item);
    }

    private void addCallPickupItem(Resources res) {
        SettingItem item = new SettingItem();
        item.viewType = ViewType.Normal_View;
        item.title = res.getString(R.string.call_pickup_title);
        item.viewId = SettingId.call_pickup_settings;
        item.fragmentPath = CallPickupSettingFragment.class.getName();
        // 16386 = 16384 + 2. The bit 0x4000 check runs last for this row and overrides the earlier
        // ones, so the row shows exactly when the telephony service reports call pickup enabled.
        item.selectCondition = 16386;
        addItemIfVisible(item);
    }

    /**
     * call option
     */
    private void addCallingOptionsItem(Resources res) {
        SettingItem item = new SettingItem();
        item.viewType = ViewType.Normal_View;
        item.title = res.getString(R.string.calling_options);
        item.viewId = SettingId.calling_options_settings;
        item.fragmentPath = CallingOptionsFragment.class.getName();
        item.iconId = -1;
        item.selectCondition = 2;
        addItemIfVisible(item);
    }

    private void addConferenceBridgeItem(Resources res) {
        SettingItem item = new SettingItem();
        item.viewType = ViewType.Normal_View;
        item.title = res.getString(R.string.conference_bridge_setting_title);
        item.viewId = SettingId.conference_bridge_settings;
        item.fragmentPath = ConferenceBridgeSettingFragment.class.getName();
        // 134 = 128 + 4 + 2. The bit-4 block first sets softphone or peer-to-peer, then bit 128
        // replaces that with: softphone enabled, bridge conferencing on, and the meeting feature
        // set reporting no personal room.
        item.selectCondition = 134;
        addItemIfVisible(item);
    }

    private void addConfigurationItem(Resources res) {
        SettingItem t = new SettingItem();
        t.viewType = ViewType.Normal_View;
        t.title = res.getString(R.string.setting_configuration);
        t.viewId = SettingId.configuration_settings;
        t.selectCondition = 3;
        t.fragmentPath = ConfigurationSettingsFragment.class.getName();
        // The configuration row is added on every rebuild.
        items.add(t);
    }

    private void addDeveloperOptionsItem(Resources res) {
        // The row is added only when JabberUtils.isFeatureDisabled() returns true.
        // addDeveloperModeTitle uses the same gate, so the header and the row appear together.
        if (!JabberUtils.isFeatureDisabled()) {
            return;
        }
        SettingItem item = new SettingItem();
        item.viewType = ViewType.Normal_View;
        item.title = res.getString(R.string.developer_options);
        item.viewId = SettingId.developer_options;
        item.selectCondition = 256;
        item.fragmentPath = DeveloperSettingsFragment.class.getName();
        items.add(item);
    }

    private void addDeveloperModeTitle(Resources res) {
        if (!JabberUtils.isFeatureDisabled()) {
            return;
        }

        SettingItem item = new SettingItem();
        item.viewType = ViewType.Title_View;
        item.title = res.getString(R.string.developer_mode);
        item.selectCondition = 256;
        items.add(item);
    }

    private void addDisplayItem(Resources res) {
        SettingItem t = new SettingItem();
        t.viewType = ViewType.Normal_View;
        t.title = res.getString(R.string.settings_display);
        t.viewId = SettingId.display_settings;
        t.selectCondition = 3;
        t.fragmentPath = DisplaySettingsFragment.class.getName();
        items.add(t);
    }

    /**
     * ECM account
     */
    private void addEcmItem(Resources res) {
        // When ECM is disabled nothing is built and ecmItem keeps its earlier value, which is null
        // until ECM has been enabled at some rebuild.
        if (JcfServiceManager.getInstance().getEcmService().isEcmEnabled()) {
            SettingItem item = new SettingItem();
            item.viewType = ViewType.Normal_View;
            item.title = res.getString(R.string.ecm_account_title);

            item.viewId = SettingId.ecm_settings;
            item.fragmentPath = EcmAccountFragment.class.getName();
            // Assigned before the refresh because refreshEcmState works through the field, not
            // through a parameter.
            ecmItem = item;
            refreshEcmState();
            items.add(item);
        }
    }

    private void addGeneralTitle(Resources res) {
        SettingItem item = new SettingItem();
        item.viewType = ViewType.Title_View;
        item.title = res.getString(R.string.settings_general);
        item.selectCondition = 3;
        items.add(item);
    }

    private void addHelpTitle(Resources res) {
        SettingItem item = new SettingItem();
        item.viewType = ViewType.Title_View;
        item.title = res.getString(R.string.help_title);
        item.selectCondition = 3;
        items.add(item);
    }

    private void addHuntGroupItem(Resources res) {
        huntGroupItem = new SettingItem();
        huntGroupItem.viewType = ViewType.Normal_View;
        huntGroupItem.title = res.getString(R.string.hunt_group);
        huntGroupItem.viewId = SettingId.hunt_group_settings;
        huntGroupItem.fragmentPath = HuntGroupSettingFragment.class.getName();
        huntGroupItem.iconId = -1;
        // 8194 = 8192 + 2. The bit 0x2000 check replaces the earlier result, so the row shows
        // exactly when the call controller reports hunt groups enabled.
        huntGroupItem.selectCondition = 8194;
        // This sets the initial summary only. Later hunt group changes update the same object
        // through onHuntGroupState without a rebuild.
        huntGroupItem.summary = getHuntGroupSummary();
        addItemIfVisible(huntGroupItem);
    }

    /**
     * instant messages
     */
    private void addInstantMessengerItem(Resources res) {
        SettingItem item = new SettingItem();
        item.viewType = ViewType.Normal_View;
        // With IM enabled the title depends on ChatUtils.isTeamsMode(); with IM disabled the row
        // is titled as a contact account. The id and target depend only on
        // ChatUtils.isTeamsMode().
        if (JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImEnabled()) {
            item.title = ChatUtils.isTeamsMode() ? res.getString(R.string.messaging)
                    : res.getString(R.string.instant_messenger_account_title);
        } else {
            item.title = res.getString(R.string.contact_account_title);
        }

        if (ChatUtils.isTeamsMode()) {
            item.viewId = SettingId.instant_messenger_settings_teams_mode;
            item.fragmentPath = TeamsIMAccountSettingFragment.class.getName();
        } else {
            item.viewId = SettingId.instant_messenger_settings;
            item.fragmentPath = InstantMessengerSettingsFragment.class.getName();
        }
        // Bit 0 only, so the row is hidden in phone-only mode. It is still assigned to imItem and
        // refreshed, which keeps the IMPConnectionState handler working on a valid object.
        item.selectCondition = 1;
        imItem = item;
        refreshImState();
        addItemIfVisible(item);
    }

    private void addLdapItem(Resources res) {
        SettingItem item = new SettingItem();
        item.viewType = ViewType.Normal_View;
        item.title = res.getString(R.string.ldap_account_title);
        item.viewId = SettingId.ldap_settings;
        item.fragmentPath = LdapSettingsFragment.class.getName();

        // Shares 66 with the meeting row but is added with items.add, so the mask is not checked.
        // Visibility depends only on whether the contact delegate reports the directory
        // credentials as editable.
        item.selectCondition = 66;
        ldapItem = item;
        // Runs before the visibility check, so ldapItem always holds a refreshed object even when
        // the row is left out.
        refreshLdapState();
        
        boolean isLDAPServerConfigured = JcfServiceManager.getInstance().getContactManager().getContactDelegate().isLdapCredentialsEditable();
        if(isLDAPServerConfigured) items.add(item);
    }

    private void rebuildItems() {
        // Every row object is recreated here, and the tracked row fields are reassigned as their
        // builders run. The adapter tracks selection by SettingId, not by object, so a selection
        // survives the rebuild when its row is still present.
        items.clear();
        // requireContext throws if the fragment is detached. Callers must also notify the adapter
        // afterwards, because this method changes items without doing so.
        Resources res = requireContext().getResources();
        // general
        addGeneralTitle(res);
        addSoundItem(res);
        addVibrationItem(res);
        addPrivacyItem(res);
        addStatusItem(res);
        addDisplayItem(res);
        addNotificationItem(res);
        addBrowserPluginItem(res);
        addFileManagerItem(res);
        addNetworkItem(res);

        // call
        addCallTitle(res);
        addAudioItem(res);
        addCallingOptionsItem(res);
        addCallForwardingItem(res);
        addSnrItem(res);
        addConferenceBridgeItem(res);

        addCallPickupItem(res);
        addHuntGroupItem(res);

        // account
        addAccountsTitle(res);

        addInstantMessengerItem(res);
        addInternetCallingItem(res);
        addVoicemailItem(res);

        addWebexMeetingItem(res);
        addLdapItem(res);
        addEcmItem(res);

        // help
        addHelpTitle(res);
        addAboutItem(res);
        addProblemReportItem(res);
        // configurationService
        addConfigurationItem(res);
        // developer
        addDeveloperModeTitle(res);
        addDeveloperOptionsItem(res);
    }

    private void addNetworkItem(Resources res) {
        // The row is built only when the settings delegate allows changing the network route.
        if(!networkDelegate.isNetworkRouteChangeAllowed()) {
            return;
        }

        SettingItem t = new SettingItem();
        t.viewType = ViewType.Normal_View;
        t.title = res.getString(R.string.settings_network);
        t.fragmentPath = PreferredNetworkFragment.class.getName();
        t.viewId = SettingId.network_setting;
        t.selectCondition = 3;
        items.add(t);
    }

    private void addNotificationItem(Resources res) {
        SettingItem t = new SettingItem();
        t.viewType = ViewType.Normal_View;
        t.title = res.getString(R.string.settings_notifications);
        // 2048 has neither bit 0 nor bit 1 set, so the bit 0x800 check decides alone: IM enabled
        // or ChatUtils.isTeamsMode() true, and the user signed in.
        t.selectCondition = 2048;
        if (ChatUtils.isTeamsMode()) {
            t.viewId = SettingId.notification_settings_teams_mode;
            t.fragmentPath = NotificationSettingTeamsModeFragment.class.getName();
        } else {
            t.viewId = SettingId.notification_settings;
            t.fragmentPath = NotificationSettingFragment.class.getName();
        }
        addItemIfVisible(t);
    }

    private void addInternetCallingItem(Resources res) {
        SettingItem item = new SettingItem();
        item.viewType = ViewType.Normal_View;
        item.title = res.getString(R.string.voice_video_calling_account_title);
        item.viewId = SettingId.internet_calling_settings;
        item.fragmentPath = TelephonySettingFragment.class.getName();
        item.selectCondition = 2;
        // Assigned before refreshInternetCallingState, which writes through this field. With
        // selectCondition 2, the row shows when telephony is enabled or in phone-only mode.
        internetCallingItem = item;

        refreshInternetCallingState();
        addItemIfVisible(item);

    }

    private void addPrivacyItem(Resources res) {
        SettingItem t = new SettingItem();
        t.viewType = ViewType.Normal_View;
        t.title = res.getString(R.string.setting_privacy);
        t.viewId = SettingId.privacy_settings;
        // 1024 is decided by the bit 0x400 check: biometrics available, and an admin state other
        // than "AdminDisabled". A null admin state counts as not disabled.
        t.selectCondition = 1024;
        t.fragmentPath = BiometricSettingsFragment.class.getName();
        addItemIfVisible(t);
    }

    private void addProblemReportItem(Resources res) {

        // The problem-report row is built only when the settings delegate reports it enabled.
        if(!networkDelegate.isPrtEnabled()){
            return;
        }

        SettingItem item = new SettingItem();
        item.viewType = ViewType.Normal_View;
        item.title = res.getString(R.string.problem_report_title);
        item.viewId = SettingId.problem_reporting_settings;
        item.selectCondition = 3;
        item.fragmentPath = PRTFragment.class.getName();
        items.add(item);
    }

    private void addSnrItem(Resources res) {
        SettingItem item = new SettingItem();
        item.viewType = ViewType.Normal_View;
        item.title = res.getString(R.string.setting_call_snr_title);
        item.viewId = SettingId.snr_settings;
        item.fragmentPath = SingleNumberReachFragment.class.getName();
        item.iconId = -1;
        // 4098 = 4096 + 2. The bit 0x1000 check overrides the bit-1 result: softphone enabled and
        // at least one conversation in the telephony feature set.
        item.selectCondition = 4098;
        addItemIfVisible(item);
    }

    private void addSoundItem(Resources res) {
        SettingItem t = new SettingItem();
        t.viewType = ViewType.Normal_View;
        t.title = res.getString(R.string.sounds_setting);
        t.viewId = SettingId.sound_settings;
        t.fragmentPath = SoundSettingsFragment.class.getName();
        t.selectCondition = 3;
        items.add(t);
    }

    private void addStatusItem(Resources res) {
        // The status row is left out entirely when ChatUtils.isTeamsMode() is true.
        if (ChatUtils.isTeamsMode()) {
            return;
        }
        SettingItem t = new SettingItem();
        t.viewType = ViewType.Normal_View;
        t.title = res.getString(R.string.settings_status);
        t.viewId = SettingId.status_settings;
        t.fragmentPath = StatusSettingsFragment.class.getName();

        t.selectCondition = 3;
        items.add(t);

    }

    private void addVibrationItem(Resources res) {
        SettingItem t = new SettingItem();
        t.viewType = ViewType.Normal_View;
        t.title = res.getString(R.string.vibrations_setting);
        t.viewId = SettingId.vibration_settings;
        t.fragmentPath = VibrationSettingsFragment.class.getName();
        t.selectCondition = 3;
        items.add(t);
    }

    private void addVoicemailItem(Resources res) {
        SettingItem item = new SettingItem();
        item.viewType = ViewType.Normal_View;
        item.title = res.getString(R.string.voicemail_account_title);
        item.viewId = SettingId.voice_mail_settings;
        item.fragmentPath = VoicemailSetupFragment.class.getName();
        // 35 = 32 + 2 + 1. Bits 0 and 1 give the base result, and bit 32 then clears it if
        // voicemail is disabled. The outer isVoicemailEnabled check below already requires the
        // same condition.
        item.selectCondition = 35;

        // Assigned and refreshed even when the row is not added, so voicemailListener always
        // updates a valid object.
        voicemailItem = item;
        refreshVoicemailState();
        if (JcfServiceManager.getInstance().getConfigManager().getVoicemailConfigDelegate().isVoicemailEnabled()) {
            addItemIfVisible(item);
        }
    }

    /**
     * webex meetings
     */
    private void addWebexMeetingItem(Resources res) {
        SettingItem item = new SettingItem();
        item.viewType = ViewType.Normal_View;
        item.title = res.getString(R.string.webexmeeting_account_title);
        item.viewId = SettingId.webex_meeting_settings;
        item.fragmentPath = SettingsContainerFragment.class.getName();
        // 66 = 64 + 2. The bit 0x40 check overrides the result: meetings enabled, the meeting
        // feature set's account flag false, and not in phone-only mode.
        item.selectCondition = 66;
        webexMeetingItem = item;

        refreshWebexState();
        addItemIfVisible(item);
    }

    @Override
    public void handleIntent(Intent intent) {
        // Lets another screen open a specific settings page through the "activated_fragment_id"
        // extra. The extra is removed before acting, so handling the same intent again does not
        // reopen the page.
        Bundle unhandledBundle = intent.getExtras();
        if (unhandledBundle != null && unhandledBundle.containsKey("activated_fragment_id")) {
            SettingId actievateId = (SettingId) unhandledBundle.getSerializable("activated_fragment_id");
            intent.removeExtra("activated_fragment_id");
            if (actievateId != null) {
                // Stored even when the id has no row in the current list. In that case selectItem
                // does nothing, but the id is still saved with the instance state.
                selectedId = actievateId;
                selectItem(actievateId);
            }
        }
    }

    private void highlightItem(View view, SettingId settingId) {
        // Marks a row as selected without opening it. Used when restoring saved state, where the
        // row is only highlighted.
        int index = indexOfId(settingId);
        // After rebuildItems, index 0 is always the General title, which has no viewId. So this
        // test in practice only rules out -1, the not-found result.
        if (index > 0) {
            adapter.selected = settingId;
            // Passing PAYLOAD_REFRESH_STATE makes onBindViewHolder only toggle each row's
            // activated state, without rebinding its text or icons.
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), SettingsAdapter.PAYLOAD_REFRESH_STATE);
            selectedId = settingId;
        }
    }

    /**
     * add item whose selectCondition bit mask matches the current state
     */
    private void addItemIfVisible(SettingItem item) {
        // flag is 2 in phone-only mode and 3 otherwise, so its bit 0 means "not phone-only" and
        // its bit 1 is always set. Later checks overwrite isAddItem in order, so for a row with
        // several special bits the last matching check decides; 0x20 is the exception, since it
        // can only clear.
        int flag;
        if (JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isPhoneOnlyMode()) {
            flag = 2;
        } else {
            flag = 3;
        }

        // A row with bit 0 set needs non-phone-only mode. A row without it passes only in
        // phone-only mode; for example, selectCondition 2 in phone-only mode gives 0 == 0, which
        // is true.
        boolean isAddItem = (item.selectCondition & 1) == (flag & 1);

        // Since flag & 2 is always 2, this turns the result on for any row with bit 1 set whenever
        // telephony is enabled. It never turns it off.
        if (callConfigDelegate.isTelephonyEnabled() && (item.selectCondition & 2) == (flag & 2)) {
            isAddItem = true;
        }

        // Bit 4 throws away the bit 0 and bit 1 result and recomputes it from the softphone,
        // peer-to-peer, bridge and personal-room state.
        if ((item.selectCondition & 4) == 4) {
            boolean hasTelephony = JabberUtils.hasTelephony(requireContext());
            boolean phoneServiceEnabled = JcfServiceManager.getInstance().getTelephony().isSoftphoneEnabled();
            boolean hasSoftphoneDevice = JcfServiceManager.getInstance().getTelephony().isSoftphoneEnabled();
            boolean hasBridge = JcfServiceManager.getInstance().getConversationServiceManager().getConversationManager().isBridgeConferencing();
            boolean hasPersonalRoom = JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet().isCmrEnabled();
            boolean p2pEnabled = JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isTelephonyP2pEnabled();
            boolean cloudmodeOrStraightSoftphone = phoneServiceEnabled || p2pEnabled;

            // Bit 16, with a softphone device, drops the peer-to-peer alternative and excludes the
            // DualCellular registration mode.
            if ((item.selectCondition & 0x10) == 16 && hasSoftphoneDevice) {
                String preferredRegistrationMode = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().getRegistrationMode();
                cloudmodeOrStraightSoftphone = phoneServiceEnabled
                        && !preferredRegistrationMode.equals(PreferredRegistrationMode.DualCellular
                        .toString());
            }

            if ((item.selectCondition & 8) == 8) {
                // Bit 8 demands all three conditions: phone service, a softphone device and device
                // telephony.
                isAddItem = phoneServiceEnabled && hasSoftphoneDevice && hasTelephony;
            } else {
                isAddItem = cloudmodeOrStraightSoftphone;
            }

            if ((item.selectCondition & 0x80) == 128) {
                // Bit 128 replaces whatever the bit 8 and bit 16 logic produced.
                isAddItem = phoneServiceEnabled && hasBridge && !hasPersonalRoom;
            }
        }

        if ((item.selectCondition & 0x200) == 512) {
            // Bit 0x200 sets the result from the softphone state alone, overriding everything
            // before it.
            isAddItem = JcfServiceManager.getInstance().getTelephony().isSoftphoneEnabled();
        }

        // The only check that can clear the result but never set it. Disabled voicemail hides the
        // row whatever the earlier bits decided.
        if ((item.selectCondition & 0x20) == 32) {
            if (!JcfServiceManager.getInstance().getConfigManager().getVoicemailConfigDelegate().isVoicemailEnabled()) {
                isAddItem = false;
            }
        }

        if ((item.selectCondition & 0x40) == 64) {
            boolean meetingsEnabled = JcfServiceManager.getInstance().getConfigManager().getMeetingConfigDelegate().isMeetingsEnabled();
            boolean webexDisabled = JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet().isWebexAccount();
            boolean phoneOnly = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isPhoneOnlyMode();
            isAddItem = meetingsEnabled && !webexDisabled && !phoneOnly;
        }

        if ((item.selectCondition & 0x400) == 1024) {
            boolean notAdminDisabled = !"AdminDisabled".equals(BiometricDelegate.getInstance().getAdminState());
            isAddItem = BiometricDelegate.getInstance().isAvailable() && notAdminDisabled;
        }

        if ((item.selectCondition & 0x800) == 2048) {
            boolean messagingEnabled = JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImEnabled();
            boolean signedIn = JcfServiceManager.getInstance().getLifeCycleManager().isSignedIn();
            isAddItem = (messagingEnabled || ChatUtils.isTeamsMode()) && signedIn;
        }

        if ((item.selectCondition & 0x1000) == 4096) {
            boolean phoneServiceEnabled = JcfServiceManager.getInstance().getTelephony().isSoftphoneEnabled();
            boolean hasDestinations = JcfServiceManager.getInstance().getSystemServiceManager().getTelephonyFeatureSet().getConversations().size() > 0;
            isAddItem = phoneServiceEnabled && hasDestinations;
        }

        if ((item.selectCondition & 0x2000) == 8192) {
            isAddItem = JcfServiceManager.getInstance().getTelephonyServiceManager().getCallController().isHuntGroupEnabled();
        }

        if ((item.selectCondition & 0x4000) == 16384) {
            isAddItem = JcfServiceManager.getInstance().getTelephony().hasCallPickupEnabled();
        }

        // A row that fails here is never added to items, but the field that tracks it still points
        // at the built object.
        if (isAddItem) {
            items.add(item);
        }
    }

    /**
     * Highlights the row, scrolls to it and opens its page. It uses binding, so it must only run
     * while the view exists; a missing id, or index 0, does nothing.
     */
    private void selectItem(SettingId settingId) {
        int index = indexOfId(settingId);
        if (index > 0) {
            SettingItem item = items.get(index);
            adapter.selected = settingId;
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), SettingsAdapter.PAYLOAD_REFRESH_STATE);
            binding.settingsList.scrollToPosition(index);
            openItem(item);
        }
    }

    /**
     * Only in dual pane. A selectedId set earlier, for example by handleIntent, takes priority;
     * otherwise the first selectable row is opened, normally the sound row.
     */
    private void selectInitialItem() {
        if (isDualPane()) {
            if (selectedId == null) {
                selectedId = getFirstSelectableId();
            }
            if (selectedId != null) {
                selectItem(selectedId);
            }
        }
    }

    private void applyThemeBackground() {
        // Shows or hides the battery optimisation tip, depending on the manager's current answer;
        // it is called on every resume.
        ViewUtils.setVisibleOrGone(
                binding.batteryTip.getRoot(),
                BatteryOptimizationManager.getInstance().shouldShowTip());
    }

    /**
     * Posted by SettingsAdapter.reload in dual pane. If the reload left nothing selected, for
     * instance because clearStaleSelection dropped a row that vanished, it opens the first
     * selectable row.
     */
    private Runnable defaultSelectRunnable = new Runnable() {
        @Override
        public void run() {
            if (adapter.getSelectedId() == null && getFirstSelectableId() != null) {
                selectItem(getFirstSelectableId());
            }
        }
    };

    private void refreshEcmState() {
        if (ecmItem == null) {
            return;
        }
        // An ECM row that reports isMsAuthenticated gets the connected icon. Otherwise it reads as
        // not signed in, with no icon.
        if (JcfServiceManager.getInstance().getEcmService().isMsAuthenticated()) {
            ecmItem.iconId = R.drawable.ic_status_connected;
            ecmItem.summary = getString(R.string.ecm_authenticated);
        } else {
            ecmItem.iconId = -1;
            ecmItem.summary = getString(R.string.not_signed_in);
        }
    }

    private void refreshImState() {
        // The summary always comes from ChatUtils. The icon checks connecting before disconnected,
        // and any other state counts as connected.
        imItem.summary = ChatUtils.getAccountStatusText(getActivity());
        if (ChatUtils.isConnecting()) {
            imItem.iconId = R.drawable.ic_status_connecting;
        } else if (ChatUtils.isDisconnected()) {
            imItem.iconId = R.drawable.ic_status_alert;
        } else {
            imItem.iconId = R.drawable.ic_status_connected;
        }
    }

    private void refreshLdapState() {
        // A verified directory means connected. Otherwise the stored credentials fetched with
        // 1500L decide: missing, empty or unverified gives not signed in with no icon; stored and
        // verified credentials give the alert icon and the disconnected text.
        if (JcfServiceManager.getInstance().getContactManager().getContactDelegate().isDirectoryCredentialsVerified()) {
            ldapItem.iconId = R.drawable.ic_status_connected;
            ldapItem.summary = requireActivity().getString(R.string.webexmeeting_connected);
        } else {
            Credentials cred = JcfServiceManager.getInstance().getSystemServiceManager().getCredentialsStore().getCredentials(
                    1500L);
            if (cred == null || cred.getIsEmpty() || !cred.getVerified()) {
                ldapItem.iconId = -1;
                ldapItem.summary = requireActivity().getString(R.string.not_signed_in);
            } else {
                ldapItem.iconId = R.drawable.ic_status_alert;
                ldapItem.summary = requireActivity().getString(R.string.webexmeeting_disconnected);
            }
        }
    }

    private void refreshWebexState() {
        int connectedState = JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet().getMeetingState();
        int disconnectReason = JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet().getLastError();
        boolean hasEmail = JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet().hasSignInCredentials();
        boolean cloudMode = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isCloudMode();

        String summary = null;
        // 3001 gives the connected text and icon, and 3002 gives connecting with the spinning
        // icon.
        if (connectedState == 3001) {
            summary = requireActivity().getString(R.string.webexmeeting_connected);
            webexMeetingItem.iconId = R.drawable.ic_status_connected;

        } else if (connectedState == 3002) {
            summary = requireActivity().getString(R.string.webexmeeting_connecting);
            webexMeetingItem.iconId = R.drawable.ic_status_connecting;
        } else if (connectedState != 3004 && (cloudMode || hasEmail)) {
            if (connectedState == 3003) {
                if (disconnectReason == 31) {
                    summary = requireActivity().getString(R.string.webexmeeting_invalid_cert_declined);
                } else {
                    summary = requireActivity().getString(R.string.webexmeeting_disconnected);
                }

                webexMeetingItem.iconId = R.drawable.ic_status_alert;
            }
        } else {
            summary = requireActivity().getString(R.string.not_signed_in);
            webexMeetingItem.iconId = -1;
        }
        webexMeetingItem.summary = summary;
    }

    private void refreshInternetCallingState() {
        // Disabled phone services take priority over any status value.
        if (JcfServiceManager.getInstance().getTelephony().isPhoneServicesDisabled()) {
            internetCallingItem.iconId = -1;
            internetCallingItem.summary = getString(R.string.disabled);
        } else {
            // Only statuses 2001 to 2004 change the icon; any other value keeps the previous one.
            // The summary text is set from TelephonyUtil in every non-disabled case.
            int status = JcfServiceManager.getInstance().getSystemServiceManager().getTelephonyFeatureSet().getStatus();
            if (status == 2001) {
                internetCallingItem.iconId = R.drawable.ic_status_connected;
            } else if (status == 2002) {
                internetCallingItem.iconId = R.drawable.ic_status_connecting;
            } else if (status == 2003) {
                internetCallingItem.iconId = -1;
            } else if (status == 2004) {
                internetCallingItem.iconId = R.drawable.ic_status_alert;
            }
            internetCallingItem.summary = TelephonyUtil.getAccountStatusText2(getActivity());
        }
    }

    private void refreshVoicemailState() {
        String summary = null;
        VoicemailError voicemailError = JcfServiceManager.getInstance().getVoicemailServiceManager().getVoicemailListManager().getLastError();
        boolean hasServiceProfile=JcfServiceManager.getInstance().getSystemServiceManager().getVoicemailFeatureSet().isProvisioned();
        // Priority order: certificate errors first, then registered and provisioned, then syncing
        // and provisioned, then provisioned only, and finally not signed in when there is no
        // service profile.
        if (voicemailError == VoicemailError.InvalidClientCertificate ||
                voicemailError == VoicemailError.CertificateValidationError) {
            summary = requireActivity().getString(
                    R.string.account_setting_invalid_cert_declined);
            voicemailItem.iconId = R.drawable.ic_status_alert;
        } else if (voicemailFeatureSet.isRegisterSuccess() && hasServiceProfile) {
            summary = requireActivity().getString(R.string.vvm_connected);
            voicemailItem.iconId = R.drawable.ic_status_connected;
        } else if (voicemailDelegate.isSyncing() && hasServiceProfile) {
            summary = requireActivity().getString(
                    R.string.telephony_setting_connection_status_connecting);
            voicemailItem.iconId = R.drawable.ic_status_connecting;
        } else if(hasServiceProfile){
            summary = requireActivity().getString(R.string.vvm_disconnected);
            voicemailItem.iconId = R.drawable.ic_status_alert;
        } else {
            summary = requireActivity().getString(R.string.not_signed_in);
            voicemailItem.iconId = -1;
        }
        voicemailItem.summary = summary;
    }

    /**
     * Linear scan by viewId. Title rows have a null viewId, so equals fails for them; settingId
     * itself must be non-null. Returns -1 when the id is not in the current list.
     */
    private int indexOfId(SettingId settingId) {
        for (int i = 0; i < items.size(); i++) {
            if (settingId.equals(items.get(i).viewId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Register results and voicemail changes refresh voicemailItem and then reload, which in dual
     * pane may also auto-select a row. Stopping the service changes nothing here.
     */
    private VoicemailListManager.VoicemailListener voicemailListener = new VoicemailListManager.VoicemailListener() {

        @Override
        public void onRegisterResult(boolean isRegistered, VoicemailError error) {
            refreshVoicemailState();
            adapter.reload();
        }

        @Override
        public void onServiceStopped() {

        }

        @Override
        public void onVoicemailChanged() {
            refreshVoicemailState();
            adapter.reload();
        }
    };

    /**
     * Only an account change affects the meeting row. Site removal and activation events are
     * ignored.
     */
    private final MeetingFeatureSet.SiteStatusListener featureSetListener = new MeetingFeatureSet.SiteStatusListener() {

        @Override
        public void onSiteRemoved(String siteUrl) {
        }

        @Override
        public void onSiteStatusChanged(String siteUrl, boolean isActivated) {
        }

        @Override
        public void onAccountChanged() {
            refreshWebexState();
            adapter.reload();
        }
    };

    /**
     * A status change rebuilds the whole list, because the telephony status feeds row visibility
     * and the internet calling and hunt group summaries.
     */
    private final TelephonyFeatureSet.TelephonyStatusListener callListener = new TelephonyFeatureSet.TelephonyStatusListener() {
        @Override
        public void notifyStatusChanged() {
            refreshInternetCallingState();

            rebuildItems();
            adapter.reload();
        }

        @Override
        public void onConversationsChanged() {
            // ignored.
        }
    };

    /**
     * Hold, unhold and transfer all rebuild the list, so that getCallForwardingSummary runs again
     * for a fresh call forwarding row.
     */
    private final CallActionListener refreshListener = new CallActionListener() {

        @Override
        public void onHoldStarted() {
            // rebuild items to refresh call forward item state
            rebuildItems();
            adapter.reload();
        }

        @Override
        public void onHoldEnded() {
            // rebuild items to refresh call forward item state
            rebuildItems();
            adapter.reload();
        }

        @Override
        public void onTransferRequested() {
            // rebuild items to refresh call forward item state
            rebuildItems();
            adapter.reload();
        }
    };

    @Override
    public void onHuntGroupState(TelephonyDeviceHuntGroupState state) {
        // Updates the existing row object only, with no rebuild. Row visibility is not changed
        // here.
        huntGroupItem.summary = getHuntGroupSummary();
        adapter.reload();
    }

    @Override
    public void onItemAction(RecyclerView parent, RecyclerView.ViewHolder itemHolder, SettingItem item) {
        // Polymorphic: the base item navigates through openItem, and FileManagerItem may clear
        // caches instead.
        item.open(this);
    }

    @Override
    public void onCachedFileChanged(String path, JabberFilesManager.CachedFileInfo fileInfo) {
        // Completed or failed transfers redraw the list, so the cached-files row recomputes the
        // directory size in bindItem.
        if (fileInfo.status == JabberFilesManager.CACHED_FILE_STATUS.IN_PROGRESS) {
            return; // ignore in-progress updates
        }
        adapter.notifyDataSetChanged();
    }

    //region android lifecycle

    private final DirectoryCredentialsListener connectionListener = new DirectoryCredentialsListener() {

        // An editability change only refreshes ldapItem's icon and text and redraws. It does not
        // rebuild the list.
        @Override
        public void onCredentialsEditableChanged() {
            refreshLdapState();
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onDirectoryCredentialsVerifiedChanged() {
            // A change in verification rebuilds the list, so the LDAP row is recreated and its
            // visibility is checked again.
            rebuildItems();
            adapter.reload();
        }
    };

    /**
     * The conference bridge row hides when the meeting feature set reports CMR enabled, so a CMR
     * change rebuilds the list.
     */
    private final MeetingFeatureSet.CmrListener featureRefreshListener = new MeetingFeatureSet.CmrListener() {
        @Override
        public void onCmrChanged() {
            rebuildItems();
            adapter.notifyDataSetChanged();
        }
    };
    @Override
    public void onCreate(Bundle b) {
        // Fetches every delegate before onCreateView, because rebuildItems there reads them right
        // away.
        super.onCreate(b);
        networkDelegate = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate();
        callConfigDelegate = JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate();
        telephonyDelegate = JcfServiceManager.getInstance().getTelephonyServiceManager().getCallController();
        lineDelegate = JcfServiceManager.getInstance().getTelephonyServiceManager().getLineDelegate();
        voicemailDelegate = JcfServiceManager.getInstance().getVoicemailServiceManager().getVoicemailListManager();
        voicemailFeatureSet = JcfServiceManager.getInstance().getSystemServiceManager().getVoicemailFeatureSet();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The list is filled before the adapter exists, so the adapter's first layout already has
        // rows. SettingsAdapter's constructor calls requireActivity, which is safe at this point
        // in the lifecycle.
        rebuildItems();
        binding = FragmentSettingsBinding.inflate(inflater, container, false);
        adapter = new SettingsAdapter();
        binding.settingsList.setAdapter(adapter);
        binding.settingsList.addItemDecoration(new SkipDisabledDividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL));
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        // Drops any pending defaultSelectRunnable, which would otherwise call selectItem and touch
        // binding after the view is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Removes exactly the listeners and subscription that onResume added, keeping registration
        // balanced across pause and resume.
        JcfServiceManager.getInstance().getSystemServiceManager().getTelephonyFeatureSet().removeStatusListener(callListener);
        JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet().removeSiteListener(featureSetListener);
        JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet().removeCmrListener(featureRefreshListener);
        JcfServiceManager.getInstance().getVoicemailServiceManager().getVoicemailListManager().removeListener(voicemailListener);
        JcfServiceManager.getInstance().getTelephonyServiceManager().getLineDelegate().removeListener(refreshListener);
        JcfServiceManager.getInstance().getContactManager().getContactDelegate().removeCredentialsListener(connectionListener);
        JabberFilesManager.getInstance().removeFileListener(this);

        JcfServiceManager.getInstance().getTelephonyServiceManager().getCallController().removeHuntGroupListener(this);
        // Register and unregister are paired through onResume and onPause. The default EventBus
        // rejects registering the same subscriber twice.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        JcfServiceManager.getInstance().getSystemServiceManager().getTelephonyFeatureSet().addStatusListener(callListener);
        JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet().addSiteListener(featureSetListener);
        JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet().addCmrListener(featureRefreshListener);
        JcfServiceManager.getInstance().getVoicemailServiceManager().getVoicemailListManager().addListener(voicemailListener);
        JcfServiceManager.getInstance().getTelephonyServiceManager().getLineDelegate().addListener(refreshListener);
        JcfServiceManager.getInstance().getContactManager().getContactDelegate().addCredentialsListener(connectionListener);

        JabberFilesManager.getInstance().addFileListener(this);
        JcfServiceManager.getInstance().getTelephonyServiceManager().getCallController().addHuntGroupListener(this);
        EventBus.getDefault().register(this);
        // These refreshes update the row objects that exist before the rebuild below. rebuildItems
        // then creates new rows, and their builders run the same refreshes again.
        refreshImState();
        refreshInternetCallingState();
        refreshVoicemailState();
        refreshWebexState();
        refreshLdapState();
        refreshEcmState();

        // The rebuild happens after the listeners are attached, so changes made while paused are
        // picked up; it is then followed by the required notify.
        rebuildItems();
        adapter.notifyDataSetChanged();
        this.applyThemeBackground();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key that handleIntent reads, so a restore and an intent carry the selection the
        // same way.
        if (this.selectedId != null) {
            outState.putSerializable("activated_fragment_id", this.selectedId);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fresh start may auto-open a row in dual pane. After a restore the saved row is only
        // highlighted in dual pane, and not opened again.
        if (savedInstanceState == null) {
            selectInitialItem();
        } else if (savedInstanceState.containsKey("activated_fragment_id") && savedInstanceState
                .getSerializable("activated_fragment_id") != null
                && isDualPane()) {
            SettingId activateId = (SettingId) savedInstanceState
                    .getSerializable("activated_fragment_id");
            highlightItem(view, activateId);
        }
    }

    //endregion

    //region setting item model

    public static class SettingItem {
        /**
         * Chooses the row layout in getItemViewType and makes Title_View rows non-selectable.
         */
        public ViewType viewType;
        public String title;
        /**
         * Bit mask read only by addItemIfVisible; rows added with items.add directly ignore it.
         */
        int selectCondition;
        public String summary;
        /**
         * Null for title rows. Selection, indexOfId and getItemId all go by this id.
         */
        SettingId viewId;
        /**
         * Class name of the target page. Null or empty means the row cannot be opened or
         * auto-selected.
         */
        String fragmentPath;
        /**
         * A drawable resource id, or -1 to hide the status icon when a summary is shown.
         */
        int iconId;

        protected void open(SettingsFragment fragment) {
            // Default tap action, which opens the detail page through the fragment's openItem.
            fragment.openItem(this);
        }

        @Override
        public String toString() {
            return "[" +
                    "ViewType=" + viewType +
                    ", title=" + title +
                    ", selectCondition=" + selectCondition +
                    ", summary=" + summary +
                    ", viewId=" + viewId +
                    ", fragmentPath=" + fragmentPath +
                    ", iconId=" + iconId +
                    ']';
        }
    }

    public static class FileManagerItem extends SettingItem {

        /**
         * When ChatUtils.isTeamsMode() is true, the row is a Normal_View "clear cache" action with
         * no fragmentPath. Otherwise it is a Size_view row that shows the cache size and opens the
         * cached file list.
         */
        FileManagerItem(Resources res) {
            this.viewId = SettingId.fileManager_settings;
            this.selectCondition = 1;
            if (ChatUtils.isTeamsMode()) {
                this.viewType = ViewType.Normal_View;
                this.title = res.getString(R.string.clear_cache);
            } else {
                this.viewType = ViewType.Size_view;
                this.title = res.getString(R.string.cached_files);
                this.fragmentPath = CachedFileListFragment.class.getName();
            }
        }

        @Override
        protected void open(SettingsFragment fragment) {
            if (ChatUtils.isTeamsMode()) {
                // Clears the caches at once, passing false, instead of navigating; openItem would
                // only log for this row, since it has no fragmentPath.
                JabberFilesManager.getInstance().clearCaches(false);
            } else {
                super.open(fragment);
            }
        }
    }

    private enum ViewType {
        /**
         * getItemViewType maps each value to its own layout.
         */
        Title_View, Normal_View, Size_view, Indication_View
    }
    //endregion

    //region RecyclerView

    public static class SettingViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ViewGroup summaryPanel;
        TextView summaryView;
        ImageView statusIcon;
        TextView fileSizeView;
        ImageView updateIndicator;

        /**
         * Each view is looked up by id in the inflated row. bindItem null-checks every optional
         * view, so a layout may lack any of them except titleView; the adapter itself is the click
         * listener.
         */
        public SettingViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            titleView = (TextView) ViewUtils.findViewByIdGeneric(itemView, androidx.loader.R.id.title);
            summaryPanel = (ViewGroup) ViewUtils.findViewByIdGeneric(itemView, R.id.summary_panel);
            summaryView = (TextView) ViewUtils.findViewByIdGeneric(itemView, R.id.summary);
            statusIcon = (ImageView) ViewUtils.findViewByIdGeneric(itemView, R.id.status_icon);
            fileSizeView = (TextView) ViewUtils.findViewByIdGeneric(itemView, R.id.file_size);
            updateIndicator = (ImageView) ViewUtils.findViewByIdGeneric(itemView, R.id.update_indicator);
            itemView.setOnClickListener(listener);
        }
    }

    /**
     * NOTE: items with [Title_View] have no ID
     */
    public class SettingsAdapter extends RecyclerView.Adapter<SettingViewHolder> implements View.OnClickListener {

        /**
         * Created when the adapter is constructed, so the adapter must be made while the fragment
         * is attached, as it is in onCreateView.
         */
        private final LayoutInflater inflater =
                (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        private static final String PAYLOAD_REFRESH_STATE="RefreshState";
        private SettingId selected;

        @Override
        public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // Only full onChanged notifications update the accessibility item count. Range and
            // payload updates do not reach this override.
            adapterDataObserver = new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    AccessibilityUtils.updateItemCount(recyclerView, getItemCount());
                }
            };
            registerAdapterDataObserver(adapterDataObserver);
        }

        @Override
        public void onClick(View v) {
            RecyclerView parent = (RecyclerView) v.getParent();
            // The clicked view is a direct child of the RecyclerView, so its holder can be looked
            // up from the parent.
            SettingViewHolder itemHolder = (SettingViewHolder) parent.getChildViewHolder(v);
            int position = itemHolder.getAdapterPosition();
            // getAdapterPosition returns NO_POSITION (-1) while layout is pending. Such clicks are
            // logged and ignored.
            if (position >= 0 && position < getItemCount()) {
                SettingItem item = (SettingItem) getItem(position);
                onItemAction(parent, itemHolder, item);
                // In dual pane the tapped row is marked at once, even when its open action does
                // not navigate.
                if (isDualPane()) {
                    selected = item.viewId;
                    notifyItemRangeChanged(0, getItemCount(), PAYLOAD_REFRESH_STATE);
                }
            } else {
                Logger.error(Logger.LoggerModule.JABBER,SettingsFragment.class, "onClick",
                        "View holder position invalid, position=%s ", position);
            }
        }

        @Override
        public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
            if (adapterDataObserver != null) {
                unregisterAdapterDataObserver(adapterDataObserver);
            }
        }

        @Override
        public long getItemId(int position) {
            // Returns the SettingId's ordinal, or NO_POSITION for title rows and for positions
            // past the end.
            if (position > getItemCount() - 1) {
                return RecyclerView.NO_POSITION;
            }
            SettingId id = ((SettingItem) getItem(position)).viewId;
            return id != null ? (long) (id.ordinal()) : RecyclerView.NO_POSITION;
        }

        @Override
        public int getItemViewType(int position) {
            // The returned view type is itself a layout resource id, and onCreateViewHolder
            // inflates it directly.
            SettingItem item = ((SettingItem) getItem(position));
            int resource = -1;

            switch (item.viewType) {
                case Title_View:
                    resource = R.layout.item_pref_header_title;
                    break;
                case Normal_View:
                    resource = R.layout.item_pref_header;
                    break;
                case Size_view:
                    resource = R.layout.item_pref_header_size;
                    break;
                case Indication_View:
                    resource = R.layout.item_pref_header_indication;
                    break;
            }
            return resource;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public void onBindViewHolder(SettingViewHolder holder, int position) {
            this.bindItem((SettingItem) getItem(position), holder, position);
        }

        @Override
        public void onBindViewHolder(SettingViewHolder holder,
                                     int position,
                                     List<Object> payloads) {
            // An empty payload list means a full bind. Otherwise only the first payload is
            // checked, and only PAYLOAD_REFRESH_STATE acts: it updates the activated state alone.
            if (payloads.size() == 0) {
                this.onBindViewHolder(holder, position);
            } else {
                Object payload = payloads.get(0);
                if (PAYLOAD_REFRESH_STATE.equals(payload)) {
                    SettingItem item = (SettingItem) getItem(position);
                    holder.itemView.setActivated(selected == item.viewId);
                }
            }
        }

        @Override
        public SettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SettingViewHolder vh;
            // Real layout ids are positive, so this separates them from the -1 default; a
            // non-positive type gets a bare empty View.
            if (viewType > 0) {
                vh = new SettingViewHolder(inflater.inflate(viewType, parent, false), this);
            } else {
                // noop view, create an empty view
                vh = new SettingViewHolder(new View(getActivity()), this);
            }
            return vh;
        }

        SettingId getSelectedId() {
            return this.selected;
        }

        /**
         * Drops a selection whose row has vanished and redraws. In dual pane it then posts
         * defaultSelectRunnable, so the default pick runs on a later loop pass after this change
         * is handled.
         */
        void reload() {
            clearStaleSelection();
            notifyDataSetChanged();
            if (isDualPane()) {
                handler.post(defaultSelectRunnable);
            }
        }

        private void bindItem(SettingItem item, SettingViewHolder holder, int position) {
            holder.titleView.setText(item.title);
            // The three branches match the layout kinds: a summary panel shows a status row, a
            // file-size view shows the cached-files row, and an update indicator is simply hidden.
            if (holder.summaryPanel != null) {
                // A null or empty summary hides the whole panel, icon included.
                if (TextUtils.isEmpty(item.summary)) {
                    holder.summaryPanel.setVisibility(View.GONE);
                } else {
                    holder.summaryPanel.setVisibility(View.VISIBLE);
                    holder.summaryView.setText(item.summary);
                    // Holders are recycled, so a spin started for an earlier connecting row must
                    // be stopped before binding another row.
                    holder.statusIcon.clearAnimation();
                    if (item.iconId == -1) {
                        holder.statusIcon.setVisibility(View.GONE);
                    } else {
                        holder.statusIcon.setImageDrawable(getResources().getDrawable(item.iconId));
                        // the connecting icon spins
                        if ((item.iconId) == R.drawable.ic_status_connecting) {
                            holder.statusIcon.setVisibility(View.VISIBLE);
                            // One full turn around the icon's centre every 1000 ms, repeated until
                            // clearAnimation is called.
                            Animation rotateAnimation = new RotateAnimation(0f, 360f,
                                    Animation.RELATIVE_TO_SELF, 0.5f,
                                    Animation.RELATIVE_TO_SELF, 0.5f);
                            rotateAnimation.setInterpolator(new LinearInterpolator());
                            rotateAnimation.setRepeatCount(Animation.INFINITE);
                            rotateAnimation.setDuration(1000);
                            holder.statusIcon.startAnimation(rotateAnimation);
                        } else {
                            holder.statusIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else if (holder.fileSizeView != null) {
                // The cache directory size is recomputed on every bind, which is why
                // onCachedFileChanged simply redraws the list.
                File cacheDir = new File(JabberFilesManager.getInstance().getDownloadCacheDirPath());
                long cacheSize = JabberFilesManager.getInstance().getDirectorySize(cacheDir);
                holder.fileSizeView.setText(ChatUtils.formatFileSize(cacheSize));
            } else if (holder.updateIndicator != null) {
                holder.updateIndicator.setVisibility(View.GONE);
            }

            // Title rows are disabled and every other view type is enabled.
            holder.itemView.setEnabled(isSelectable(position));

            // Compared by identity, which works because SettingId values are enum constants.
            holder.itemView.setActivated(selected == item.viewId);
        }

        public boolean isSelectable(int position) {
            ViewType vt = ((SettingItem) getItem(position)).viewType;
            // Every view type except Title_View counts as selectable.
            return vt == ViewType.Normal_View || vt == ViewType.Size_view || vt == ViewType.Indication_View;
        }

        /**
         * Keeps selected only if some current row has that id. Otherwise it is cleared, so
         * defaultSelectRunnable can pick a new row.
         */
        private void clearStaleSelection() {
            final Iterator<SettingItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                final SettingItem item = iterator.next();
                if (item.viewId == selected) {
                    return;
                }
            }
            selected = null;
        }
    }

    //endregion

}
