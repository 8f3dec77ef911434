/*
 * Base activity for signed-in screens. It wraps each screen's content in a shared layout that can
 * hold a minimized-calls area, and it connects the screen to app-wide services. Server service
 * events and a fixed set of watched configuration keys drive reset, sign-out, forced sign-out,
 * error dialogs and screenshot blocking. EventBus events and telephony callbacks funnel into
 * refreshConnectionState, which shows or hides a reconnecting banner whose state also recolors the
 * status bar. Listeners are paired by lifecycle stage: create/destroy for EventBus, service events
 * and device connection; start/stop for config keys, unread counts, line state and session
 * monitoring; resume/pause for the loading broadcast.
 */
package com.cisco.jabber.app;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.notification.UnReadBadgeType;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.droid.ReconnectingView;
import com.cisco.jabber.im.chat.PreviewImageUriActivity;
import com.cisco.jabber.jcf.systemservicemodule.ActionType;
import com.cisco.jabber.jcf.systemservicemodule.ServerConnectionStatus;
import com.cisco.jabber.jcf.systemservicemodule.ServerHealthInformation;
import com.cisco.jabber.jcf.systemservicemodule.ServiceEvent;
import com.cisco.jabber.jcf.systemservicemodule.ServiceEventVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyCallForwardState;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionFailureReason;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionStatus;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServiceEventCodes;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServiceIds;
import com.cisco.jabber.jcf.telephonyservicemodule.VoiceCallState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.ConfigChangedEvent;
import com.cisco.jabber.service.featuresets.TelephonyFeatureSet;
import com.cisco.jabber.service.lifecycle.IMPConnectionState;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.cisco.jabber.service.telephony.CMRJoinMeetingErrorCode;
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate;
import com.cisco.jabber.service.telephony.TelephonyController;
import com.cisco.jabber.service.telephony.TelephonyLineDelegate;
import com.cisco.jabber.setting.SettingId;
import com.cisco.jabber.setting.SettingsActivity;
import com.cisco.jabber.setting.ResetJabberHelper;
import com.cisco.jabber.setting.developer.DeveloperPreferences;
import com.cisco.jabber.setting.developer.ScreenshotUtils;
import com.cisco.jabber.system.prt.ReportUtil;
import com.cisco.jabber.system.widgets.DevicePinDialog;
import com.cisco.jabber.system.widgets.RootDeviceDialog;
import com.cisco.jabber.telephony.RemoteVideoView;
import com.cisco.jabber.telephony.call.callinprogress.CallInProgressActivity;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.NetworkUtils;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

import app.calls.minimized.MinimizedCallFragment;
import app.chat.ui.InviteDialogFragment;
import app.chatroom.MaxBookmarksReachedEvent;
import app.chatroom.RoomPairEvent;
import app.compat.AccessibilityUtils;
import app.compat.ActivityFinder;
import app.compat.AudioRouteState;
import app.compat.BatteryIntents;
import app.compat.RootDetector;
import app.compat.ViewUtils;
import app.config.ConfigChangeDispatcher;
import app.config.ConfigManager;
import app.notification.NotificationHelper;
import app.notification.UnreadCountListener;
import app.notification.UnreadMessageCounter;
import app.startup.BaseActivity;
import app.startup.DialogUtils;
import app.startup.DynamicUIUtil;
import app.telephony2.CallActionListener;
import app.telephony2.DeviceConnectionListener;
import app.ui.binding.RemoteVideoWindowBinding;
import telemetry.TelemetryReporter;

import com.cisco.jabber.app.upgrade.IpChangedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

/**
 * The class implements the listener interfaces itself, so the same instance registers with the
 * unread counter, the minimized-call fragment, the line delegate, the telephony controller and the
 * root and PIN dialogs it creates.
 */
public abstract class BaseJabberActivity extends BaseActivity implements UnreadCountListener,
    MinimizedCallFragment.CallCountListener, CallActionListener, RootDeviceDialog.RootDeviceListener, DevicePinDialog.DevicePinListener, DeviceConnectionListener {
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the activity; onMAMResume uses it for the delayed call-state refresh.
     */
    private final Handler handler = new Handler();
    private TelephonyController telephonyHandler;
    /**
     * Told by showReconnecting and hideReconnecting whether the banner is visible, and by
     * onCallCountChanged whether calls are active.
     */
    private StatusBarColorController progressController;
    /**
     * Assigned in onMAMCreate. This activity is added as its listener in onStart and removed in
     * onStop, so badge updates arrive only while the activity is started.
     */
    private UnreadMessageCounter messageCounter;
    /**
     * Found lazily on the first banner call. If the layout has no reconnecting container it stays
     * null, and only the status bar is updated.
     */
    private ReconnectingView reconnectingView;
    /**
     * Non-null only between onMAMResume and onMAMPause, so at most one loading receiver is live
     * per activity.
     */
    private BroadcastReceiver loadingReceiver;
    /**
     * Kept so that quitJabber can hand QuitJabberTask the same listener that signOutJabber
     * registered.
     */
    private LifeCycleManager.SignInListener lifecycleListener;
    /**
     * Per instance: once set, this activity never offers the root dialog again, even across later
     * resumes.
     */
    private boolean rootDialogShown = false;
    /**
     * Created at most once per activity, by attachRemoteVideoView, when a connected and unmuted
     * video call exists.
     */
    private RemoteVideoView remoteVideoView;
    /**
     * Created lazily through getResettingDialog. onMAMDestroy dismisses it only if it was ever
     * created.
     */
    private ResetJabberHelper resettingDialog;
    /**
     * Final instances, so the exact object added in onMAMCreate and onStart can be removed again
     * in onMAMDestroy and onStop.
     */
    private final ServiceEventListener serviceEventListener = new ServiceEventListener();
    private final ConfigChangeListener configChangeListener = new ConfigChangeListener();
    /**
     * Added to the telephony controller as a conversation listener while the activity is started;
     * see startSessionMonitoring.
     */
    private PhoneVerificationController sessionHelper;
    /**
     * Read once in onMAMCreate. refreshConnectionState checks its error code; a null value skips
     * that check.
     */
    private TelephonyFeatureSet featureSet;
    /**
     * Click handler for the reconnect button on the banner that refreshConnectionState shows for
     * the feature-set error.
     */
    private final View.OnClickListener internetSettingsClickListener = view -> openInternetCallingSettings(view);
    /**
     * Opens the internet-calling settings from whichever activity is current, not necessarily this
     * one. It does nothing when there is no current activity.
     */
    private static void openInternetCallingSettings(View v) {
        if (JabberApplication.getCurrentActivity() != null) {
            SettingsActivity.start(JabberApplication.getCurrentActivity(), SettingId.internet_calling_settings);
        }
    }

    /**
     * EventBus registration happens in onMAMCreate, so this activity keeps receiving events on the
     * main thread while it is stopped but not yet destroyed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IMPConnectionState evt) {
        handleConnectionState(evt);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IpChangedEvent evt) {
        if (evt != null) {
            refreshConnectionState();
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RoomPairEvent evt) {
        // EventBus delivers to every registered instance, so only the activity that is currently
        // in front shows the invitation. Otherwise each screen in the back stack would show its
        // own copy.
        if (JabberApplication.getCurrentActivity() == this) {
            showPChatInvitation(evt.key, evt.value);
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MaxBookmarksReachedEvent evt) {
        // Same foreground check as for room invitations, so one dialog appears instead of one per
        // live activity.
        if (JabberApplication.getCurrentActivity() == this) {
            DialogUtils.showMessage(this, getString(R.string.pchat_cannot_add_room_title),
                    getString(R.string.pchat_max_room_limit_msg));
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FinishOnSignOutEvent evt) {
        // The isFinishing check avoids a second finish on an activity that is already closing.
        if (evt != null && !isFinishing()) {
            finish();
        }
    }

    /**
     * Posted from onMAMResume with a 500 ms delay while conversations are active.
     */
    private void refreshCallState() {
        telephonyHandler.updateIncomingCallState();
    }

    /**
     * True only when the list is non-empty, holds no 0 and lacks the given flag. For example, [2,
     * 3] with flag 1 gives true, while [0, 3], [1, 3] and an empty list all give false.
     */
    private static boolean hasRestrictedFlags(List<Integer> result, int flag) {
            if (!result.isEmpty() && !result.contains(0) && !result.contains(flag)) {
                return true;
            }
            return false;
    }
    /**
     * The flag depends on the type: one of the two named strings checks flag 1, the other checks
     * flag 2, and any other string checks flag 0. Because hasRestrictedFlags already fails on a
     * list containing 0, the last branch is true for any non-empty list without 0. A null type
     * throws NullPointerException.
     */
    static boolean isPolicyRestricted(String type, List<Integer> result) {
        if (type.equals("intune") && hasRestrictedFlags(result, 1)
                || type.equals("blackberry") && hasRestrictedFlags(result, 2)
                || (!type.equals("intune") && !type.equals("blackberry")) && hasRestrictedFlags(result, 0)) {
            return true;
        }
        return false;
    }


    /**
     * true clears FLAG_SECURE through the MAM window wrapper, which allows screenshots. false sets
     * FLAG_SECURE. onMAMCreate passes the negation of isScreenshotBlockEnabled; config changes
     * pass the raw DisplayScreenshotWhenSwitchApps value.
     */
    private void setScreenshotBlocked(boolean value) {
        Logger.debug(Logger.LoggerModule.JABBER,this,"onConfigDisplayScreenshotWhenSwitchApps",
                "value = " + value);
        if (value) {
            com.microsoft.intune.mam.client.view.MAMWindowManagement.clearFlags(getWindow(),WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * The lifecycle listener is added before sign-out is requested. When sign-out later makes the
     * lifecycle ask for credentials or a user email, the app quits and clears its data; a
     * local-authentication request is ignored. The signing-out loading screen appears at once.
     */
    private void signOutJabber() {
        lifecycleListener = new LifeCycleManager.SignInListener() {

            @Override
            public void onNeedCredentials(long type, long errorType, boolean batchSync) {
                Logger.debug(Logger.LoggerModule.JABBER,this,"onNeedCredentials()",null);
                quitJabber();
            }

            @Override
            public void onNeedLocalAuthentication() {

            }

            @Override
            public void onNeedUserEmail(long emailRequirementType) {
                Logger.debug(Logger.LoggerModule.JABBER,this,"onNeedUserProfile()",null);
                quitJabber();
            }

        };
        // Registering before signOut means a callback fired while signing out is not missed.
        JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().addSignInListener(lifecycleListener);
        JcfServiceManager.getInstance().getSystemServiceManager().signOut();
        startLoading(R.string.signing_out);
    }

    @SuppressLint("StaticFieldLeak")
    private void quitJabber() {
        // Passes along the listener stored by signOutJabber together with this activity.
        QuitJabberTask.quitAndClearData(this, lifecycleListener);
    }

    /**
     * Called on every resume and undone in onMAMPause. When the loading action arrives, the
     * activity shows the signing-out loading screen.
     */
    private void registerLoadingReceiver() {
        IntentFilter loadIntentFilter = new IntentFilter();
        loadIntentFilter.addAction("com.cisco.jabber.activity.loading");
        loadingReceiver = new MAMBroadcastReceiver() {

            @Override
            public void onMAMReceive(Context context, Intent intent) {
                // The action is checked again, so only the filtered loading action triggers the
                // loading screen.
                if (TextUtils.equals("com.cisco.jabber.activity.loading", intent.getAction())) {
                    startLoading(R.string.signing_out);
                }
            }
        };
        ActivityFinder.registerReceiver(this, loadingReceiver, loadIntentFilter, false);
    }

    /**
     * Finds the title view by matching each direct child's text to toolbar.getTitle(), and marks
     * only the first match as an accessibility heading. A toolbar without a matching TextView
     * child is left unchanged.
     */
    private void markToolbarTitleAsHeading(Toolbar toolbar) {
        CharSequence toolbarTitle = toolbar.getTitle();
        int size = toolbar.getChildCount();
        for (int i = 0; i < size; i++) {
            View current = toolbar.getChildAt(i);

            if (current instanceof TextView
                    && TextUtils.equals(toolbarTitle, ((TextView) current).getText())) {
                current.setAccessibilityHeading(true);
                return;
            }
        }
    }

    /**
     * Reads the flag that a reset service event persists. In the in-call screen this always
     * returns false, so resume never starts a reset there.
     */
    private boolean shouldResetJabber() {
        if (this instanceof CallInProgressActivity) {
            return false;
        }
        return Boolean.parseBoolean(getAccountSettings().getConfig(
                "should_reset_jabber", "FALSE"));
    }

    /**
     * Reads the flag that a sign-out service event persists. As with reset, the in-call screen
     * always returns false.
     */
    private boolean shouldSignOut() {
        if (this instanceof CallInProgressActivity) {
            return false;
        }
        return Boolean.parseBoolean(getAccountSettings().getConfig(
                "should_signout", "FALSE"));
    }
    /**
     * Hook: returning false makes wrapContentWithBase drop the minimized-calls frame, which
     * disables the call fragment and the remote video overlay.
     */
    protected boolean isMinimizedCallsEnabled() {
        return true;
    }

    /**
     * On tablets the base wrapper is applied even when a subclass disables minimized calls.
     */
    protected boolean usesCustomToolbar() {
        return DynamicUIUtil.isTablet(this);
    }
    /**
     * Hook: returning false skips the delayed call-state refresh on resume.
     */
    protected boolean shouldCheckSession() {
        return true;
    }

    /**
     * Hook: returning false shows the home-as-up icon without an unread badge.
     */
    protected boolean showsHomeAsUp() {
        return true;
    }
    /**
     * Prepares sign-out and, when the app is not active, posts a session-expired notification. It
     * then hands sign-out to SignOutController, marks the settings as force-signed-out, and clears
     * the persisted forced_signout flag so the next resume does not run this again.
     */
    public void performForcedSignOut2() {
        JcfServiceManager.getInstance().getSystemServiceManager().prepareSignOut();
        if (!JabberUtils.isJabberActive()) {
            Logger.debug(Logger.LoggerModule.JABBER,this,"showUCRefreshTokenExpireNotification","Background show notification");
            NotificationHelper.showSessionExpiredNotification(JabberApplication.getApplication());
        }
        Logger.debug(Logger.LoggerModule.JABBER,this,"performForcedSignOut()",null);
        SignOutController controller = new SignOutController(this);
        controller.handleSignOutRequest(false);
        JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().setForcedSignedOut(true);
        getAccountSettings().setConfigValue("forced_signout", "FALSE");
    }
    /**
     * The guards run in order: already shown by this instance, not signed in, activity finishing.
     * The flag is set before the lookup, so a dialog found under the tag also counts as shown. An
     * existing dialog, such as one restored after recreation, is only made non-cancelable again
     * rather than added a second time.
     */
    private void showRootedDeviceDialog() {
        if (rootDialogShown) {
            return;
        }
        if (!isRootDisallowed()) {
            return;
        }
        if (isFinishing()) {
            return;
        }
        rootDialogShown = true; //so it doesn't keep popping up on activity resume
        Fragment deviceDialog = getSupportFragmentManager().findFragmentByTag("Rooted_Device_Disallow_Tag");
        Logger.debug(Logger.LoggerModule.JABBER,this,"showDisallowRootDeviceDialog()","deviceDialog is %s",
                deviceDialog == null);
        if (deviceDialog == null) {
            RootDeviceDialog dialog = new RootDeviceDialog();
            dialog.setListener(this);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "Rooted_Device_Disallow_Tag");
        } else {
            if (deviceDialog instanceof RootDeviceDialog) {
                RootDeviceDialog rootDeviceDialog = (RootDeviceDialog) deviceDialog;
                rootDeviceDialog.setCancelable(false);
            }
        }
    }
    /**
     * The title is shared by all errors and the message comes from the error code. If the activity
     * is not resumed, the error is dropped, not queued.
     */
    private void showJoinMeetingError(@NonNull CMRJoinMeetingErrorCode error) {
        int promptTitle = CMRJoinMeetingErrorCode.getTitleRes();

        int msgContentId = error.getStrRes();

        if (this.isResumed2()) {
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "showJoinMeetingErrorDialog", "error: " + error);
            DialogActivity.show(this, promptTitle, msgContentId, R.string.ok);
        }
    }
    private void showLocationDisabledDialog() {
        DialogUtils.showMessage(this, getString(R.string.setting_disabled),
                getString(R.string.location_enable_change_dialog_content));
    }
    /**
     * The tag includes the room URI, so invitations for different rooms get different tags and do
     * not collide in the fragment manager.
     */
    private void showPChatInvitation(String uri, String roomName) {
        InviteDialogFragment dialogFragment = new InviteDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("uri", uri);
        bundle.putString("roomName", roomName);
        dialogFragment.setArguments(bundle);
        dialogFragment.show(getSupportFragmentManager(), "PChatInvitation" + uri);
    }
    /**
     * Non-cancelable, so the update message can't be dismissed by back or by an outside tap.
     */
    private void showP2pUpdateDialog(Context context) {
        String contentText = getResources().getString(R.string.p2p_require_jabber_update);
        DialogUtils.showMessage(context, getResources().getString(R.string.update_jabber), contentText).setCancelable(false);
    }
    private void showVoipCellularDisabledDialog() {
        DialogUtils.showMessage(this, getString(R.string.service_disabled),
                getString(R.string.disable_voip_over_cellular_dialog_content));
    }
    /**
     * For example, a policy of "1;3" parses to [1, 3] and is not restricted, so nothing happens.
     * An empty list or exactly [0] also does nothing. [2, 3] is restricted, so policy 2 (the first
     * value) is applied, a prompted reset starts, and true makes onMAMResume skip the root and PIN
     * checks.
     */
    private boolean resetJabberIfNeeded() {
        List<Integer> result = parseIntegerList(JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().getResetPolicy());
        if (!result.isEmpty()) {
            if (!(result.size() == 1 && result.get(0).equals(0))) {
                if (isPolicyRestricted("intune", result)){
                    JcfServiceManager.getInstance().getSystemServiceManager().applyResetPolicy(result.get(0));
                    ResetJabberHelper rb = new ResetJabberHelper(this);
                    rb.resetJabberWithPrompt(R.string.resetting_jabber, false);
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * The PIN dialog is skipped while the device is charging, while sign-out is running, or while
     * AudioRouteState reports active, even if the policy forces a PIN.
     */
    private void promptDevicePinIfNeeded() {
        boolean isCharging = BatteryIntents.isCharging(this);
        if (JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isForceDevicePin() && (!isCharging) && !isSigningOut() && !AudioRouteState.isActive()) {
            showDevicePinDialog();
        }
    }
    /**
     * Both the root detector and the policy must agree before the dialog path runs.
     * showRootedDeviceDialog then adds its own guards.
     */
    private void showRootDialogIfNeeded() {
        if (RootDetector.isRooted() && JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isRootedDeviceDisallowed()) {
            showRootedDeviceDialog();
        }
    }
    /**
     * Changes the icon only when the action bar already shows home-as-up. Callers must run after
     * onMAMCreate, because messageCounter is read here; setSupportActionBar meets this by calling
     * only while resumed.
     */
    private void updateActionBarHome() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }


        if ((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == 0) {
            return;
        }


        if (showsHomeAsUp()) {
            setHomeAsUpBadge(messageCounter.getTotalCount());
        }
        else {
            setHomeAsUpBadge(0);
        }

    }
    private boolean isVoipOnCellularEnabled() {
        return !getAccountSettings().getSettingsDelegate().isVoipOnMobileDataDisabledByUser();
    }

    /**
     * Runs only while no overlay exists, the content id is positive and the minimized-calls frame
     * is present. It takes the first ongoing conversation in Connected state, and inflates the
     * overlay into the content root only if that call is video with video neither on hold nor
     * muted. When JabberUtils.checkAppStatus returns true, nothing is attached.
     */
    private void attachRemoteVideoView() {
        if (remoteVideoView == null && getContentViewId() > 0 && findViewById(R.id.minimized_calls) != null) {
            if (!JabberUtils.checkAppStatus(this)) {
                TelephonyController controller = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController();
                List<String> conversationIds = controller.getOngoingConversationIds();
                TelephonyConversationDelegate delegate = null;
                for (String id : conversationIds) {
                    TelephonyConversationDelegate ongoingDelegate = controller.getOrCreateDelegateById(id);
                    if (ongoingDelegate.getVoiceCallState().equals(VoiceCallState.Connected)) {
                        delegate = ongoingDelegate;
                        break;
                    }
                }
                if (delegate != null && delegate.isVideoCall()) {
                    if (!delegate.isVideoOnHold() && !delegate.isVideoMuted()) {
                        ViewGroup contentRootView = (ViewGroup) findViewById(getContentViewId());
                        remoteVideoView = RemoteVideoWindowBinding.inflate(getLayoutInflater(), contentRootView, true).getRoot();
                    }
                }
            }
        }
    }

    private void updateCallForwardingStatus() {
        TelephonyLineDelegate delegate = JcfServiceManager.getInstance().getTelephonyServiceManager().getLineDelegate();
        TelephonyCallForwardState forwardState = delegate.getCallForwardState();
        // While forwarding is InProgress nothing is shown. A later hold or transfer callback
        // reports the settled state.
        if (forwardState != TelephonyCallForwardState.InProgress) {
            String msg = null;
            // DoNotForward produces a message only when forwarding failed. For Voicemail, the text
            // is the success string, a space, and the voicemail label.
            if (forwardState == TelephonyCallForwardState.DoNotForward && delegate.isCallForwardFailed()) {
                msg = getString(R.string.call_forwarding_fail) + " " + delegate.getCallForwardingDescription(this);
            } else if (forwardState == TelephonyCallForwardState.Voicemail) {
                msg = getString(R.string.call_forwarding_success) + " " + getString(R.string.call_forwarding_voicemail);
            } else if (forwardState == TelephonyCallForwardState.Mobile) {
                msg = getString(R.string.call_forwarding_success) + " " + getString(R.string.call_forwarding_mobile);
            } else if (forwardState == TelephonyCallForwardState.Home) {
                msg = getString(R.string.call_forwarding_success) + " " + getString(R.string.call_forwarding_home);
            } else if (forwardState == TelephonyCallForwardState.Number) {
                msg = getString(R.string.call_forwarding_success) + " " + delegate.getCallForwardNumber();
            }

            // States not listed above leave msg null, so no snackbar appears.
            if (msg != null) {
                ActivityFinder.showSnackbar(this, findViewById(android.R.id.content), msg, Toast.LENGTH_SHORT);
            }
        }

    }

    /**
     * Reparents the activity's content root into activity_content_base. The wrapper takes the
     * root's place in its parent and fills it, and the original view becomes child 0 of
     * base_activity_content_frame. Nothing happens when neither a custom toolbar nor minimized
     * calls are used. It throws IllegalStateException when a jabber_sub_decor view is already in
     * the decor.
     */
    private void wrapContentWithBase() {
        if (!usesCustomToolbar() && !isMinimizedCallsEnabled()) {
            return;
        }

        if ((ViewGroup) getWindow().getDecorView().findViewById(R.id.jabber_sub_decor) != null) {
            throw new IllegalStateException("setContentView already been invoked!!!");
        }

        View activityContentView = getContentRootView();

        ViewGroup contentParent = (ViewGroup) activityContentView.getParent();
        ViewGroup baseWrapper = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.activity_content_base, contentParent, false);
        // A view may have only one parent, so it must be removed before it is added to the content
        // frame.
        contentParent.removeView(activityContentView);
        contentParent.addView(baseWrapper, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ViewGroup contentFrame = (ViewGroup) baseWrapper.findViewById(R.id.base_activity_content_frame);
        contentFrame.addView(activityContentView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // When only the custom toolbar needs the wrapper, the minimized-calls frame is removed.
        // Later lookups of R.id.minimized_calls then return null, which turns off the call
        // fragment in onMAMPostCreate and the overlay in attachRemoteVideoView.
        if(!isMinimizedCallsEnabled()) {
            FrameLayout view = (FrameLayout) baseWrapper.findViewById(R.id.minimized_calls);
            baseWrapper.removeView(view);
        }
    }


    /**
     * Walks the tree depth-first and stops at each Toolbar without descending into it, so nested
     * toolbars anywhere under the root get their title marked.
     */
    private void markToolbarHeadings(View childView) {
        if (childView instanceof Toolbar) {
            markToolbarTitleAsHeading((Toolbar) childView);
        } else if (childView instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) childView;
            int size = parent.getChildCount();
            for (int i = 0; i < size; i++) {
                markToolbarHeadings(parent.getChildAt(i));
            }
        }
    }

    /**
     * Does nothing when the fragment is absent or the activity is destroyed, and commits only when
     * the hidden state actually changes. commitAllowingStateLoss lets action-mode callbacks run
     * after state is saved; onStart shows the fragment again.
     */
    private void setMinimizedCallsVisible(boolean visible) {
        Fragment callFrag = getSupportFragmentManager().findFragmentById(R.id.minimized_calls);
        if (callFrag != null && !isDestroyed()) {
            if (visible && callFrag.isHidden()) {
                // show fragment
                getSupportFragmentManager().beginTransaction()
                        .show(callFrag)
                        .commitAllowingStateLoss();
            } else if (!visible && !callFrag.isHidden()) {
                // hide fragment
                getSupportFragmentManager().beginTransaction()
                        .hide(callFrag)
                        .commitAllowingStateLoss();
            }
        }
    }

    /**
     * Set by a ForcedSignout service event and cleared again by performForcedSignOut2.
     */
    private boolean isForcedSignout() {
        return Boolean.parseBoolean(getAccountSettings().getConfig(
                "forced_signout", "FALSE"));
    }

    private ConfigManager getAccountSettings() {
        return JcfServiceManager.getInstance().getConfigManager();
    }

    /**
     * Synchronized lazy creation, so service-event and resume paths share one helper, and
     * onMAMDestroy dismisses the helper that was actually used.
     */
    private synchronized ResetJabberHelper getResettingDialog() {
        if (resettingDialog == null) {
            resettingDialog = new ResetJabberHelper(this);
        }
        return resettingDialog;
    }

    /**
     * Commas become semicolons before splitting, and each token is trimmed. For example, "1, 2;3"
     * becomes "1; 2;3", which gives [1, 2, 3]. A null string throws NullPointerException.
     */
    static List<Integer> parseIntegerList(String str) {
        if (str.contains(",") || str.contains(";")) {
            str = str.replace(',', ';');
        }
        String[] strInts = str.split(";");
        ArrayList<Integer> result = new ArrayList<>();

        try {
            for (String theInt : strInts) {
                result.add(Integer.valueOf(theInt.trim()));
            }
        } catch (NumberFormatException ex) {
        }
        return result;
    }
    private boolean isMultiServiceEnabled() {
        return JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isMultiServiceEnabled();
    }

    private boolean isScreenshotBlockEnabled() {
        return JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isScreenshotBlockEnabled();
    }


    /**
     * Prefixes the navigate-up label with the new-message label for the count, which gives the
     * spoken description of the badge icon.
     */
    private String getNavigateUpDescription(int messageCount) {
        return JabberUtils.getNewMessageLabel(messageCount) + getResources().getString(R.string.label_navigate_up);
    }
    /**
     * Both the service id and the event code must match the telephony values.
     */
    private boolean isSparkApiBreakingChange(ServiceEvent evt) {
        return evt.getServiceId() == TelephonyServiceIds.TelephonyService.swigValue()
                && evt.getCode() == TelephonyServiceEventCodes.SparkAPIBreakingChangeError.swigValue();
    }
    @Override
    public void onConnectionFailed(@NonNull TelephonyDeviceConnectionFailureReason reason) {
        refreshConnectionState();
    }

    /**
     * Folds the batch into one action with the precedence Reset, then ForcedSignout, then Signout.
     * A Reset action or code 100 ends the scan at once. When no action is found, the batch is
     * scanned again for telephony errors.
     */
    private class ServiceEventListener implements app.provision.ServiceEventListener {

        @Override
        public void onServiceEventsChanged(ServiceEventVector oldEvents, ServiceEventVector newEvents) {
            // A null batch means there is nothing to act on; oldEvents is never read.
            if (newEvents == null) {
                return;
            }
            ActionType actionType = ActionType.None;
            boolean hasResetAction = false;
            boolean hasForcedSignout = false;
            boolean hasSignout = false;

            for (int i = 0; i < newEvents.size(); i++) {
                ServiceEvent evt = newEvents.get(i);
                // For example, [Signout, ForcedSignout] yields ForcedSignout, while
                // [ForcedSignout, Reset] yields Reset because of the break.
                if (ActionType.Reset == evt.getEventAction() || evt.getCode() == 100) {
                    hasResetAction = true;
                    break;
                } else if (ActionType.ForcedSignout == evt.getEventAction()) {
                    hasForcedSignout = true;
                } else if (ActionType.Signout == evt.getEventAction()) {
                    hasSignout = true;
                }
            }
            if (hasResetAction) {
                actionType = ActionType.Reset;
            } else if (hasForcedSignout) {
                actionType = ActionType.ForcedSignout;
            } else if (hasSignout) {
                actionType = ActionType.Signout;
            }

            Logger.info(Logger.LoggerModule.JABBER,BaseJabberActivity.class,"OnServiceEventsChanged","Jabber isBackground=%s and receive a %s event!", JabberUtils.isJabberActive(), actionType);

            // Each action first persists its flag. If it cannot finish here, the next resumed
            // activity's onMAMResume repeats it through shouldResetJabber, isForcedSignout or
            // shouldSignOut.
            if (ActionType.Reset == actionType) {
                getAccountSettings().setConfigValue("should_reset_jabber", "TRUE");
                getResettingDialog().resetAfterCallsEnd(R.string.resetting_jabber);
            } else if (ActionType.Signout == actionType) {
                getAccountSettings().setConfigValue("should_signout", "TRUE");
                showSignOutScreen();
            } else if (ActionType.ForcedSignout == actionType) {
                getAccountSettings().setConfigValue("forced_signout", "TRUE");
                performForcedSignOut2();
            } else {
                // The first breaking-change event shows the update dialog and ends the handler.
                // Each telephony event whose code maps to a meeting error is shown, subject to
                // showJoinMeetingError's resumed check.
                for (int i = 0; i < newEvents.size(); i++) {
                    ServiceEvent evt = newEvents.get(i);
                    if (isSparkApiBreakingChange(evt)) {
                        Logger.debug(Logger.LoggerModule.TELEPHONY, BaseJabberActivity.class, "OnServiceEventsChanged",
                                "SparkAPIBreakingChangeError");
                        showP2pUpdateDialog(BaseJabberActivity.this);
                        return;
                    } else {
                        if (evt.getServiceId() == TelephonyServiceIds.TelephonyService.swigValue()) {
                            CMRJoinMeetingErrorCode error = CMRJoinMeetingErrorCode.findByErrorCode(evt.getCode());
                            if (error != null) {
                                long errorCode = evt.getCode();
                                Logger.debug(Logger.LoggerModule.TELEPHONY, BaseJabberActivity.class, "OnServiceEventsChanged",
                                        "Failed to Join CMR Meeting, errorCode:" + " " + errorCode);
                                showJoinMeetingError(error);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sign-out goes through the controller's active-call handling rather than signing out
     * directly.
     */
    public void showSignOutScreen() {
        SignOutController controller = new SignOutController(this);
        controller.handleActiveCalls();
    }

    /**
     * Registered in onStart for the five keys listed there and removed in onStop. All changes are
     * ignored while the lifecycle is resetting or signing out.
     */
    private class ConfigChangeListener implements ConfigChangeDispatcher.ConfigChangeListener {
        @Override
        public void onConfigChanged(ConfigChangedEvent evt) {
            Logger.info(Logger.LoggerModule.JABBER,BaseJabberActivity.class,"onConfigChanged","Jabber isBackground=%s and receive a configuration changed! Key:%s,Value:%s", JabberUtils.isJabberActive(), evt.getKey(), evt.getValue());
            if (JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().isResetting()
                || JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().isSigningOut()) {
                return;
            }
            // Each event is handled by the first key it matches; other keys are ignored.
            if (evt.hasKey("DisableVoipOnMobileDataPolicy")) {
                // The dialog appears only when the new value parses as true and
                // isVoipOnCellularEnabled is false.
                if (Boolean.parseBoolean(evt.getValue()) && !isVoipOnCellularEnabled()) {
                    showVoipCellularDisabledDialog();
                }
            } else if (evt.hasKey("Location_Enabled")) {
                // Any change to this key shows the dialog, whatever the new value.
                showLocationDisabledDialog();
            } else if (evt.hasKey("DisplayScreenshotWhenSwitchApps")) {
                // false sets FLAG_SECURE and records a telemetry event; true clears FLAG_SECURE.
                boolean value = Boolean.parseBoolean(evt.getValue());
                if(!value){
                    TelemetryReporter.sendEventWithValue("show_blank_screenshot",
                            "display_blank_screenshot_when_switch_apps",
                            "1");
                }
                Logger.debug(Logger.LoggerModule.JABBER,this,"ConfigChangedEvent","key = KEY_DISPLAY_SCREENSHOT_WHEN_SWITCH_APPS,value = " + value);
                setScreenshotBlocked(value);

            } else if (evt.hasKey("GlobalPhoneServiceErrorOnMobile")) {
                boolean value = Boolean.parseBoolean(evt.getValue());
                Logger.debug(Logger.LoggerModule.JABBER,this,"ConfigChangedEvent","key = KEY_DISPLAY_GLOBAL_PHONE_SERVICE_ERROR, value = " + value);
                // just get new updates when the pref have changed.
                refreshConnectionState();

            } else if (evt.hasKey("EnableFTE")) {
                boolean value = Boolean.parseBoolean(evt.getValue());
                Logger.debug(Logger.LoggerModule.JABBER,this,"ConfigChangedEvent","key = KEY_ENABLE_FTE, value = " + value);
                // Only a change to false resets the config defaults; true does nothing beyond
                // logging.
                if (!value) {
                    JabberUtils.resetConfigDefaults();
                }
            }

        }
    }

    /**
     * Adds the dialog through a transaction that allows state loss, so it can be added even after
     * state was saved. If a dialog already exists under the tag, it is only made non-cancelable
     * again, which avoids duplicates.
     */
    public void showDevicePinDialog() {
        DevicePinDialog arg = (DevicePinDialog) getSupportFragmentManager().findFragmentByTag("device_pin_dialog");
        if (arg == null) {
            DevicePinDialog fragment = new DevicePinDialog();
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            fragment.setCancelable(false);
            trans.add(fragment, "device_pin_dialog");
            // allow state loss for this dialog
            trans.commitAllowingStateLoss();
        } else if (arg instanceof DevicePinDialog) {
            DevicePinDialog dialog = arg;
            dialog.setCancelable(false);
        }
    }

    @Override
    public void onHoldStarted() {
        // Hold start, hold end and transfer each re-check forwarding, because the forward state
        // may have settled by then.
        updateCallForwardingStatus();

    }

    @Override
    public void onHoldEnded() {
        updateCallForwardingStatus();
    }

    @Override
    public void onTransferRequested() {
        updateCallForwardingStatus();
    }


    /**
     * Marks headings once, then rescans the whole tree each time a direct child is added to
     * contentRoot. setOnHierarchyChangeListener replaces any listener already set on that view.
     */
    private void observeToolbarHeadings(final ViewGroup contentRoot) {
        // explicitly mark toolbar title as heading
        markToolbarHeadings(contentRoot);
        contentRoot.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // repeated when views are added later (fragments etc.)
                markToolbarHeadings(contentRoot);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {

            }
        });
    }

    @Override
    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        // Updates the badge immediately only while resumed. Earlier toolbars are covered by
        // updateActionBarHome in onStart.
        super.setSupportActionBar(toolbar);
        if (isResumed2()) {
            updateActionBarHome();
        }
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // When the developer option is on, the report menu is added to every panel, and the method
        // returns true so the menu shows even if the subclass added none.
        boolean result = super.onCreatePanelMenu(featureId, menu);
        if (DeveloperPreferences.isSendPrtEverywhereEnabled(this)) {
            getMenuInflater().inflate(R.menu.developer_send_prt, menu);
            result = true;
        }
        return result;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item counts as handled even when no screenshot path comes back; in that case no
        // report is sent.
        if (item.getItemId() == R.id.send_prt_with_screenshot) {
            String filePath = ScreenshotUtils.captureScreenshot(this);
            if (!TextUtils.isEmpty(filePath)) {
                ReportUtil.reportWithExtras(this, filePath);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        // Wrapping runs right after super so that listeners and heading observation below work on
        // the final view tree.
        super.onMAMCreate(savedInstanceState);

        // wrap the activity content view within the base layout which includes the minimized calls fragment
        wrapContentWithBase();
        setScreenshotBlocked(!isScreenshotBlockEnabled());
        // EventBus throws when a subscriber registers twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        JcfServiceManager.getInstance().getSystemServiceManager().addServiceEventListener(serviceEventListener);
        messageCounter = JcfServiceManager.getInstance().getUnreadMessageCounter();
        telephonyHandler = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController();
        featureSet = JcfServiceManager.getInstance().getSystemServiceManager().getTelephonyFeatureSet();
        JcfServiceManager.getInstance().getSystemServiceManager().setUiActive(true);
        progressController = new StatusBarColorController(this);
        sessionHelper = new PhoneVerificationController(this);
        // telephonyHandler is assigned above; the same reference is used to remove this listener
        // in onMAMDestroy.
        telephonyHandler.addConnectionListener(this);

        final ViewGroup contentRoot = (ViewGroup) getContentRootView();
        observeToolbarHeadings(contentRoot);
    }

    @Override
    public void onMAMPostCreate(Bundle savedInstanceState) {
        // Refreshes the banner once the layout exists. The fragment is added only on a fresh
        // start, because after recreation the fragment manager restores it.
        super.onMAMPostCreate(savedInstanceState);
        refreshConnectionState();

        if (savedInstanceState == null && findViewById(R.id.minimized_calls) != null) {
            MinimizedCallFragment arg = MinimizedCallFragment.newInstance();
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.add(R.id.minimized_calls, arg);
            trans.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // When not signed in: during sign-out the loading screen shows and the activity stays.
        // Otherwise it opens sign-in (consuming a pending sign-in intent once) or the launcher,
        // and then finishes. The registrations below still run in every case, matching onStop.
        if (isSignInRequired()) {
            if (isSigningOut()) {
                startLoading(R.string.signing_out);
            }
            else {
                LifeCycleManager lifeMng = JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager();
                if (lifeMng.hasPendingSignInIntent()) {
                    lifeMng.setPendingSignInIntent(false);
                    Navigator.showSignInWithIntent(this);
                } else {
                    Navigator.startJabberLauncher(this);
                }
                finish();
            }
        }
        else {
            JcfServiceManager.getInstance().getSystemServiceManager().setUiActive(true);
        }

        // These keys must match the branches in ConfigChangeListener; an unlisted key never
        // reaches it.
        String[] keys = {
                "DisableVoipOnMobileDataPolicy",
                "Location_Enabled",
                "DisplayScreenshotWhenSwitchApps",
                "GlobalPhoneServiceErrorOnMobile",
                "EnableFTE"};
        ConfigChangeDispatcher dispatcher = JcfServiceManager.getInstance().getConfigManager().getConfigListeners();
        // With no dispatcher, no config changes are received during this start.
        if (dispatcher != null) {
            dispatcher.register(Arrays.asList(keys), configChangeListener);
        }
        messageCounter.addListener(this);
        startSessionMonitoring();
        updateActionBarHome();
        TelephonyLineDelegate delegate = JcfServiceManager.getInstance().getTelephonyServiceManager().getLineDelegate();
        delegate.addListener(this);
        setMinimizedCallsVisible(true);

        // When an overlay exists outside multi-window, it shows the self view and detaches its
        // video sink. onStop reattaches the sink.
        attachRemoteVideoView();
        if (remoteVideoView != null && !isMultiWindowActive()) {
            remoteVideoView.updateSelfView(true);
            remoteVideoView.detachVideoSink();
        }
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();

        // Paired with onMAMPause, so each resume gets a fresh receiver.
        registerLoadingReceiver();
        // The persisted flags are checked in the order reset, forced sign-out, sign-out, and at
        // most one runs per resume.
        if (shouldResetJabber()) {
            getResettingDialog().resetAfterCallsEnd(R.string.resetting_jabber);
        } else if (isForcedSignout()) {
            performForcedSignOut2();
        } else if (shouldSignOut()) {
            showSignOutScreen();
        }

        // The root and PIN checks run only when no policy reset was started.
        if (!resetJabberIfNeeded()) {
            // only check root and device PIN if not starting reset
            showRootDialogIfNeeded();
            promptDevicePinIfNeeded();
        }
        // When conversations are active, incoming call state is refreshed after 500 ms.
        if (shouldCheckSession() && telephonyHandler.hasActiveConversations()) {
            BaseJabberActivity activity = this;
            handler.postDelayed(() -> activity.refreshCallState(), 500);
        }
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();

        if (loadingReceiver != null) {
            unregisterReceiver(loadingReceiver);
            // Cleared so that the null check stays true and the next resume registers again.
            loadingReceiver = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug(Logger.LoggerModule.JABBER, BaseJabberActivity.class, "onStop", "Activity: %s", this);
        // Undoes the onStart registrations: config keys, line listener, unread counter and session
        // monitoring.
        ConfigChangeDispatcher dispatcher = JcfServiceManager.getInstance().getConfigManager().getConfigListeners();
        if (dispatcher != null) {
            dispatcher.unregister(configChangeListener);
        }
        TelephonyLineDelegate delegate = JcfServiceManager.getInstance().getTelephonyServiceManager().getLineDelegate();
        delegate.removeListener(this);
        messageCounter.removeListener(this);
        stopSessionMonitoring();
        if (remoteVideoView != null) {
            // Reattaches the sink that onStart or onCallCountChanged detached.
            remoteVideoView.attachVideoSink();
        }
    }

    @Override
    public void onMAMDestroy() {
        // The UI is marked inactive, before super, only when the activity is destroyed during
        // sign-out; otherwise the active flag is left as it is.
        if(JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().isSigningOut()){
            JcfServiceManager.getInstance().getSystemServiceManager().setUiActive(false);
        }
        super.onMAMDestroy();

        // Undoes the onMAMCreate registrations: service events, connection listener and EventBus.
        JcfServiceManager.getInstance().getSystemServiceManager().removeServiceEventListener(serviceEventListener);
        if (resettingDialog != null) {
            resettingDialog.dismissAndUnregister();
        }
        telephonyHandler.removeConnectionListener(this);


        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }


    @Override
    public void onSupportActionModeFinished(@NonNull ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        // Minimized calls are hidden while a contextual action bar is up, and shown again when it
        // closes.
        setMinimizedCallsVisible(true);
    }

    @Override
    public void onSupportActionModeStarted(@NonNull ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        setMinimizedCallsVisible(false);
    }

    /**
     * The image preview activity never counts as needing sign-in.
     */
    protected boolean isSignInRequired() {
        return !JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().isSignedIn()
                && !(this instanceof PreviewImageUriActivity);
    }

    protected boolean isSigningOut() {
        return JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().isSigningOut();
    }

    /**
     * The root dialog applies only once signed in; this returns the sign-in state and nothing
     * else.
     */
    protected boolean isRootDisallowed() {
        return JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().isSignedIn();
    }


    /**
     * The status bar is marked as reconnecting even when the banner view is missing from the
     * layout.
     */
    public void showReconnecting(@StringRes int resId) {
        if (reconnectingView == null) {
            reconnectingView = (ReconnectingView) findViewById(R.id.reconnecting_container_ll);
        }
        if (reconnectingView != null) {
            reconnectingView.showResText(resId);
        }
        progressController.refreshStatusBar(true);
    }

    /**
     * Like showReconnecting, but with an action button. The banner view decides through
     * showMessageIfAllowed whether to show it.
     */
    public void showReconnectingWithAction(String message, String btnText, View.OnClickListener listener) {
        if (reconnectingView == null) {
            reconnectingView = (ReconnectingView) findViewById(R.id.reconnecting_container_ll);
        }
        if (reconnectingView != null) {
            reconnectingView.showMessageIfAllowed(message, btnText, listener);
        }
        progressController.refreshStatusBar(true);
    }

    public void hideReconnecting() {
        if (reconnectingView != null) {
            reconnectingView.hide();
        }
        progressController.refreshStatusBar(false);
    }

    /**
     * The listener is added before the pending prompt is checked, so a prompt raised by the check
     * can see conversation updates.
     */
    public void startSessionMonitoring() {
        telephonyHandler.addConversationListener(sessionHelper);
        sessionHelper.checkPendingPrompt();
    }

    /**
     * Pending retries are cancelled before the listener is removed, so no retry fires against a
     * stopped activity.
     */
    public void stopSessionMonitoring() {
        sessionHelper.cancelPendingRetry();
        telephonyHandler.removeConversationListener(sessionHelper);
    }

    /**
     * Shows the reconnecting banner for the current connection problem, or hides it when there is none.
     */
    protected void refreshConnectionState() {
        // Only the first matching problem is shown: no network, then the MRA policy status, then
        // feature-set error 3006 with multi-service. For example, with network and
        // DisabledByMRAPolicy on an IM-only account, the banner shows imp_disabled_over_mra.
        if(!NetworkUtils.isNetworkConnectionAvailable()){
            showReconnecting(R.string.no_network);
            return;
        }
        ServerHealthInformation info= JcfServiceManager.getInstance().getSystemServiceManager().getServerHealthInformation();
        if (info != null && ServerConnectionStatus.DisabledByMRAPolicy == info.getConnectionStatus())
        {
            if (JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImOnly())
            {
                showReconnecting(R.string.imp_disabled_over_mra);
            }
            else
            {
                showReconnecting(R.string.multi_services_disabled_over_mra);
            }
            return;
        }
        if (isMultiServiceEnabled()) {
            if (featureSet != null && featureSet.getError() == 3006) {
                showReconnectingWithAction(
                        getString(R.string.register_else_where_error),
                        getString(R.string.reconnect),
                        internetSettingsClickListener);
                return;
            }
        }
        hideReconnecting();
    }
    /**
     * A null state is ignored. Otherwise the state's contents are not read; any state just
     * triggers a full refresh.
     */
    protected void handleConnectionState(IMPConnectionState connectionState) {
        if (connectionState != null) {
            refreshConnectionState();
        }
    }

    @Override
    public void onCallCountChanged(int counter) {
        // Any active call marks the status bar. A change in call count may also attach the
        // overlay, and while resumed outside multi-window it hides the self view and detaches the
        // sink.
        progressController.setReconnecting(counter > 0);
        attachRemoteVideoView();
        if (remoteVideoView != null && isResumed2() && !isMultiWindowActive()) {
            remoteVideoView.updateSelfView(false);
            remoteVideoView.detachVideoSink();
        }
    }

    @Override
    public void onUnreadCountChanged(UnReadBadgeType type) {
        int messageCount = messageCounter.getTotalCount();
        Logger.debug(Logger.LoggerModule.IM,this,"onMessageCountChanged()","updateActionbar()--All count: %d", messageCount);
        updateActionBarHome();
        // Accessibility is announced whenever the total count is above zero, including updates
        // that did not raise it.
        if (messageCount > 0) {
            AccessibilityUtils.announce(getWindow().getDecorView(), R.string.new_message_arrived);
        }
    }

    /**
     * Sets the badge icon and a matching spoken description; it does nothing when there is no
     * action bar.
     */
    protected void setHomeAsUpBadge(int messageCount) {
        final ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setHomeAsUpIndicator(createHomeAsUpIcon(messageCount));
            actionbar.setHomeActionContentDescription(getNavigateUpDescription(messageCount));
        }
    }

    /**
     * A count of 0 hides the badge, while a count of 5 shows JabberUtils.formatBadgeCount(5). The
     * inflated view is rendered to a bitmap. If that returns null, the plain back arrow is used
     * without a badge.
     */
    protected Drawable createHomeAsUpIcon(int messageCount) {

        View icon = getLayoutInflater().inflate(R.layout.action_bar_home_as_up, null);
        // The icon is inflated without a parent, so the layout direction is set explicitly to keep
        // the arrow mirrored correctly in right-to-left locales.
        icon.setLayoutDirection(getResources().getConfiguration().getLayoutDirection());
        TextView tv = (TextView) icon.findViewById(R.id.actionbar_badge_count);
        if(messageCount >0) {
            tv.setText(JabberUtils.formatBadgeCount(messageCount));
        }else {
            tv.setVisibility(View.GONE);;
        }

        Bitmap bitmap = ViewUtils.createBitmapFromView(icon);
        if (bitmap != null) {
            return new BitmapDrawable(getResources(), bitmap);
        }
        return ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_back_white_24dp, getTheme());
    }

    /**
     * Subclasses can override this. attachRemoteVideoView uses it to find the root for the overlay
     * and needs it to be positive.
     */
    public int getContentViewId() {
        return android.R.id.content;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    @Override
    public void onTimeExpired() {
        // Both PIN-dialog expiry callbacks end in the same sign-out and quit path.
        signOutJabber();
    }

    @Override
    public void onPinExpired() {
        signOutJabber();
    }

    /**
     * Device connection changes and failures both rebuild the banner from the current state.
     */
    @Override
    public void onConnectionStatusChanged2(@NonNull TelephonyDeviceConnectionStatus status) {
        refreshConnectionState();
    }

    /**
     * Checked before showing the self view, so in multi-window the overlay's sink is left
     * attached.
     */
    public boolean isMultiWindowActive() {
        return isInMultiWindowMode();
    }
}
