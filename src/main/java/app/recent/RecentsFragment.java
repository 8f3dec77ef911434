/*
 * Hosts the all-calls and missed-calls tabs, the dial button, a lazily inflated call-forwarding
 * tip, a lazily inflated reconnecting banner and a new-voicemail banner. Service delegates are
 * fetched in onCreate, the tab controller and dial button are bound in onViewCreated, and status
 * listeners are added in onStart and removed in onStop. Telephony line and feature-set callbacks
 * feed into updateTips and updateReconnectingView, which recompute visibility from the current
 * service state on each call. onLock and onRelease switch tab navigation and the dial button off
 * and on.
 */
package app.recent;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseFragment;
import com.cisco.jabber.app.menu.MenuItemFactory;
import com.cisco.jabber.droid.ReconnectingView;
import com.cisco.jabber.jcf.systemservicemodule.ServerConnectionStatus;
import com.cisco.jabber.recents.CallForwardingTipsView;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.featuresets.TelephonyFeatureSet;
import com.cisco.jabber.service.telephony.TelephonyLineDelegate;
import com.cisco.jabber.telephony.call.KeypadActivity;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.NetworkUtils;
import com.cisco.jabber.vvm.VMListActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.compat.ViewUtils;
import app.notification.NotificationHelper;
import app.tabs2.TabController;
import app.tabs2.TabControllerFactory;
import app.tabs2.TabItem;
import app.telephony2.CallActionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a container fragment for the calls history fragment and the missed calls fragment.
 * This fragment handles tabs and dial FAB.
 */
public class RecentsFragment extends BaseFragment implements CallActionListener,
    TelephonyFeatureSet.TelephonyStatusListener {

  /**
   * Both delegates are set in onCreate and used from onStart on, as listener sources and for state
   * queries.
   */
  private TelephonyLineDelegate telephonyLine;
  private TelephonyFeatureSet featureSet;
  private FloatingActionButton dialFab;
  private TabController tabPagerAdapter;
  /**
   * Null until its ViewStub is inflated; after that it is reused on every update.
   */
  private CallForwardingTipsView callForwardingTips;
  private ReconnectingView reconnectingView;

  /**
   * True only when the feature set reports error 3014, a network is available, and either the
   * deployment is on premises or the server connection isn't disabled by MRA policy.
   */
  private boolean isReconnectNeeded() {
    return 3014 == featureSet.getError()
        && NetworkUtils.isNetworkConnectionAvailable()
        && (JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isOnPremises()
        ||  ServerConnectionStatus.DisabledByMRAPolicy != ChatUtils.getServerConnectionStatus());
  }

  @Override
  public void onChildAttached(Fragment child) {
    // Positions 0 and 1 match the order in createTabs, so both the all-calls tab and the
    // missed-calls tab receive the child.
    forwardToTab(0, child);
    forwardToTab(1, child);
  }

  private void forwardToTab(int position, Fragment child) {
    // Only a returned fragment that is a BaseFragment gets the call; any other is skipped.
    Fragment tabFragment = tabPagerAdapter.createFragment(position);
    if (tabFragment instanceof BaseFragment) {
      ((BaseFragment) tabFragment).onChildAttached(child);
    }
  }

  private void openKeypad(View v) {
    Intent intent = new Intent(requireContext(), KeypadActivity.class);

    // Shared-element transition from the tapped view into the keypad, matched by the transition
    // name string.
    ActivityOptionsCompat options =
        ActivityOptionsCompat.makeSceneTransitionAnimation(requireActivity(),
            v,  getString(R.string.transition_dial_to_call));

    ContextCompat.startActivity(requireContext(), intent, options.toBundle());
  }

  private boolean canShowDialFab() {
    // Shown only when telephony is enabled and the client isn't in desk phone mode.
    return JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isTelephonyEnabled()
        && !JcfServiceManager
        .getInstance().getTelephonyServiceManager().getTelephonyController().isDeskPhoneMode();
  }

  private boolean shouldShowCallForwardingTip() {
    // Because && binds tighter than ||, desk phone mode alone is enough; otherwise forwarding must
    // be active and the status must be 2001. For example, outside desk phone mode with forwarding
    // active, status 2001 gives true and any other status gives false.
    return JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().isDeskPhoneMode()
        || telephonyLine.isCallForwardingActive()
        && featureSet.getStatus() == 2001;
  }

  /**
   * Update tips view for call forwarding
   */
  private void updateTips() {
    // A ViewStub can be inflated only once, so the null check limits this to a single inflation;
    // the lookup throws if the stub id is missing.
    if (callForwardingTips == null && getView() != null) {
      if (shouldShowCallForwardingTip()) {
        callForwardingTips = (CallForwardingTipsView) ((ViewStub) ViewUtils
            .requireViewByIdOrThrow(getView(), R.id.call_forwarding_tip_container)).inflate();
      }
    }

    // Once inflated, the tip is refreshed on every update, even after the show condition stops
    // holding.
    if (callForwardingTips != null) {
      callForwardingTips.refresh();
    }

    // Dial button visibility is recomputed on each update, so it follows changes to telephony and
    // desk phone mode.
    if (canShowDialFab()) {
      dialFab.show();
    }
    else {
      dialFab.hide();
    }
  }

  private void refreshTabs() {
    // The cast assumes both tab fragments extend BaseRecentFragment; null results are skipped.
    BaseRecentFragment recent = (BaseRecentFragment) tabPagerAdapter.createFragment(0);
    if (recent != null) {
      recent.refreshContactNames();
    }

    recent = (BaseRecentFragment) tabPagerAdapter.createFragment(1);
    if(recent != null) {
      recent.refreshContactNames();
    }
  }

  private void updateContactRequestBadge() {
    // When the menu already has a voicemail item, the count is forced to 0, which hides the
    // banner; otherwise the unread voicemail count is used, so 3 unread shows "3".
    updateContactRequestCount(MenuItemFactory.getInstance().hasVoicemailItem() ?
        0 : JcfServiceManager.getInstance().getVoicemailServiceManager().getUnreadCount() );
  }

  private void updateReconnectingView() {

    if (isReconnectNeeded()) {
      // Inflated at most once, and only when a reconnect is needed and the view exists; a missing
      // stub leaves the field null.
      if (reconnectingView == null && getView() != null) {
        ViewStub reconStub = getView().findViewById(R.id.reconnecting_telephony_view_stub);
        if (reconStub != null) {
          reconnectingView = (ReconnectingView) reconStub.inflate();
          // Gives the inflated banner a fixed id after inflation.
          reconnectingView.setId(R.id.reconnecting_telephony_container_ll);
        }
      }

      if (reconnectingView != null) {
        reconnectingView.showResText(R.string.service_disabled_over_mra);
      }
    }
    else if (reconnectingView != null) {
        reconnectingView.hide();
      }
  }

  @Override
  public void notifyStatusChanged() {
    // Status callback from the telephony feature set; both the tip and the reconnecting banner
    // depend on its status and error.
    updateTips();
    updateReconnectingView();
  }

  @Override
  public void onHoldStarted() {
    // Hold and transfer events from the telephony line refresh only the tip and the dial button.
    updateTips();
  }

  @Override
  public void onConversationsChanged() {}

  @Override
  public void onTransferRequested() {
    updateTips();
  }

  @Override
  public void onHoldEnded() {
    updateTips();
  }

  @Override
  protected void handleIntent(Intent intent) {
    // The missed call notification opens the missed calls tab.
    if (intent.getBooleanExtra("gotoMissedCall", false)) {
      // Index 1 is the missed-calls tab in createTabs order.
      tabPagerAdapter.selectTab(1);
    }
  }

  @Override
  public void onRelease() {
    super.onRelease();
    // Undoes onLock, but the dial button comes back only if canShowDialFab still allows it.
    tabPagerAdapter.setTabsEnabled(true);
    if (canShowDialFab()) {
      dialFab.show();
    }
  }

  protected List<TabItem> createTabs() {

    // The list order fixes the tab positions that forwardToTab, refreshTabs and handleIntent rely
    // on.
    final ArrayList<TabItem> tabs = new ArrayList<>(2);

    tabs.add(new TabItem(getString(R.string.recents_list_all), AllCallsFragment.class));
    tabs.add(new TabItem(getString(R.string.recents_list_missed), MissedCallsFragment.class));

    return tabs;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    telephonyLine = JcfServiceManager.getInstance().getTelephonyServiceManager().getLineDelegate();
    // Fetched here so both exist before onStart registers the listeners.
    featureSet = JcfServiceManager.getInstance().getSystemServiceManager().getTelephonyFeatureSet();
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_recents2, container, false);
    // Tapping the new-voicemail banner opens the voicemail list.
    ViewUtils.requireViewByIdOrThrow(view, R.id.contact_request_layout)
        .setOnClickListener(this::openVoicemail);

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // On resume: reload call history, recompute the tip and dial button, then refresh contact
    // names in both tabs.
    refreshRecents();
    updateTips();
    refreshTabs();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Adding here is matched by removal in onStop, so callbacks arrive only while the fragment is
    // started.
    telephonyLine.addListener(this);
    featureSet.addStatusListener(this);
    updateTips();
    updateContactRequestBadge();
    // Listeners added above don't report earlier changes, so the current state is applied once
    // right away.
    updateReconnectingView();
  }

  @Override
  public void onStop() {
    super.onStop();
    telephonyLine.removeListener(this);
    featureSet.removeStatusListener(this);
  }

  @Override
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // tabPagerAdapter and dialFab are assigned only here, so onLock, onRelease, handleIntent and
    // updateTips need this to have run first.
    tabPagerAdapter = TabControllerFactory.create(this, view, createTabs());
    dialFab = view.findViewById(R.id.fab_dial);

    dialFab.setOnClickListener( this::openKeypad );
  }

  @Override
  public void onLock() {
    super.onLock();
    // Blocks tab switching and hides the dial button until onRelease.
    tabPagerAdapter.setTabsEnabled(false);
    dialFab.hide();
  }

  public void refreshRecents() {
    // The same reload and notification cancel that a row tap performs in RecentCallViewHolder.
    JcfServiceManager.getInstance().getHistoryServiceManager().getRecentsManager().requestAndReload();
    NotificationHelper.cancelNotification(1001);
  }

  public void openVoicemail(View view) {
    startActivity(new Intent(view.getContext(), VMListActivity.class));
  }

  /**
   * Shows the new voicemail badge with the given count, or hides it when the count is not positive.
   *
   * @param count The number to show on the badge.
   */
  public void updateContactRequestCount(int count) {
    // Nothing happens when the fragment is detached or has no view, and the count is not kept for
    // later.
    if (isAdded() && getView() != null) {
      ViewUtils.setVisibleOrGone(getView().findViewById(R.id.contact_request_layout), count > 0);

      // A count of zero or less hides the banner and leaves its text unchanged.
      if (count > 0) {
        final TextView requestText = getView().findViewById(R.id.contact_request_title);
        requestText.setText(R.string.vvm_new_message_hint);

        final TextView request = getView().findViewById(R.id.contactlist_contact_request_number);
        request.setText(String.valueOf(count));
        request.setContentDescription(JabberUtils.getNewMessageLabel(count));
      }
    }
  }

}
