/*
 * Runs the in-call screen for one telephony conversation, whose id comes from the fragment
 * arguments. onCreate resolves the conversation delegate, or else the fallback passed to
 * newInstance, and registers with the event bus and with audio, remote-control, call-state and
 * proximity listeners. onViewCreated binds the toolbar, control bar, self view, video, PIN and
 * preparing layouts to that delegate and subscribes to its conversation, call-state, participant,
 * connection and key callbacks. Delegate callbacks and bus events then refresh those views, lay
 * out the self view around the control bar and participant list, and pass IntValue events on to
 * the shared FullScreenController. Teardown follows the same split: onDestroyView releases
 * delegate listeners and video views, and onDestroy releases the rest.
 */
package com.cisco.jabber.telephony.call.callinprogress;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;

import app.compat.AccessibilityUtils;
import app.compat.ActivityFinder;
import app.compat.AudioRouteState;
import app.compat.LocaleUtils;
import app.compat.ViewUtils;
import app.fecc.FeccController;
import app.notification.NotificationHelper;
import app.startup.BaseFragment;
import app.startup.DialogUtils;
import app.startup.ToastHelper;
import app.state.model.BooleanHolder;
import app.state.model.ConstBoolValue;
import app.state.model.IndexHolder;
import app.state.model.IntValue;
import app.state.model.NamedCount;
import app.state.model.PermissionUpdateEvent;
import app.state.model.RemoteCameraState;
import app.state.model.SendToMobileEvent;
import app.state.model.StringArrayHolder;
import app.state.model.ToggleState;
import app.state.model.ViewToggle;
import app.telephony2.CallStateListener;
import app.telephony2.TelephonyConversationListener;
import app.ui.showable.CallLayoutSwitcherFragment;
import app.ui.showable.SendToMobileDialog;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.telephonyservicemodule.CallPreservationEvent;
import com.cisco.jabber.jcf.telephonyservicemodule.ConferenceLayout;
import com.cisco.jabber.jcf.telephonyservicemodule.ConferenceNotify;
import com.cisco.jabber.jcf.telephonyservicemodule.RingtoneVolume;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationAssociationType;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationParticipantVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyVideoDirection;
import com.cisco.jabber.jcf.telephonyservicemodule.UDTEvent;
import com.cisco.jabber.jcf.telephonyservicemodule.VoiceCallState;
import com.cisco.jabber.fte.AnchoredFteOverlay;
import com.cisco.jabber.fte.VideoOnOffFteOverlay;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.audio.AudioServiceManager;
import com.cisco.jabber.service.audio.RemoteControlReceiver;
import com.cisco.jabber.service.telephony.CallLauncher;
import com.cisco.jabber.service.telephony.TelephonyController;
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate;
import com.cisco.jabber.telephony.call.CallMidActivity;
import com.cisco.jabber.telephony.call.DVOErrorDialogActivity;
import com.cisco.jabber.telephony.call.participants.AssignHostDialogFragment;
import com.cisco.jabber.telephony.call.participants.CallParticipantFragment;
import com.cisco.jabber.telephony.call.participants.ParticipantData;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.PermissionUtils;
import com.cisco.jabber.utils.ProximityDimManager;
import com.google.android.material.snackbar.Snackbar;

import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

import screen.capture.ScreenCapturer;

import telemetry.TelemetryReporter;

import java.util.ArrayList;
import java.util.Arrays;

public class CallConversationFragment extends BaseFragment
        implements TelephonyConversationListener, CallStateListener,
        AudioServiceManager.AudioServiceListener,
        RemoteControlReceiver.RemoteControlListener,
        com.cisco.jabber.service.telephony.CallStateListener.CallStateObserver,
        TelephonyConversationDelegate.ParticipantListener,
        TelephonyConversationDelegate.ConnectionListener, TelephonyConversationDelegate.KeyEventListener, ProximityDimManager.DimListener {

    /**
     * Shared full-screen and hold-mode state. It receives its views in onViewCreated and is
     * disposed in onDestroyView. onEvent(IntValue), the hold and park branches and the UDT
     * handlers all push state into it.
     */
    private final FullScreenController callStateHandler = new FullScreenController();
    /**
     * Shared by the conference (index 4) and transfer (index 5) paths of onEvent(IndexHolder).
     * Both return to onTransferResult, which cannot tell them apart, so any non-OK result cancels
     * a prepared transfer and clears the adding-participant flag together.
     */
    private final ActivityResultLauncher<Intent> transferLauncher;
    /**
     * Launched from onEvent(ToggleState) with the system screen-capture consent intent; the
     * consent result goes to onScreenCaptureResult.
     */
    private final ActivityResultLauncher<Intent> screenCaptureLauncher;
    /**
     * Requested from requestPermissions and from onEvent(StringArrayHolder); every result,
     * whatever was asked for, is judged by handlePermissionResult.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher;

    /**
     * Taken in onCreate from the same telephony service manager used to look up the delegate. It
     * supplies the DVO callback number and is bound into the control bar.
     */
    private TelephonyController telephonyManager;

    /**
     * Read in onCreate from "key_conversation_id". NamedCount, bridge, parked-number and
     * local-video callbacks compare against it, so events for other conversations are dropped.
     */
    private String conversationId;

    /**
     * Null only when onCreate found neither a controller delegate nor a fallback. In that case the
     * activity is finished, and onViewCreated, onStart, onStop and onDestroyView return early on
     * the null check.
     */
    private TelephonyConversationDelegate conversationDelegate;

    /**
     * Set only once an overlay was actually created. After that, showAcfteIfNeeded returns at once
     * for the life of this instance; a null overlay leaves it false so later triggers retry.
     */
    private boolean acfteShown = false;
    private CallMenuController callMenuHelper;
    private CallControlBar controlBar;
    private CallIndicatorLayout indicatorLayout;
    private CallVideoLayout videoLayout;
    private RemoteInfoToolbar remoteInfoToolbar;
    private SelfView selfView;
    private FrameLayout preparingLayout;
    private View udtTipsContainer;
    private LinearLayout tipsContainer;
    private FeccController feccController;
    /**
     * Non-null exactly while the DVO progress dialog is up. Both the cancel handler and
     * dismissDvoProgressDialog null it, so a later RingOut can create a new one.
     */
    private ProgressDialog dvoProgressDialog;
    private CallPinLayout pinLayout;
    private FrameLayout callInProgressLayout;
    /**
     * Set only by newInstance and not written into the arguments bundle. A fragment that the
     * system recreates through the no-arg constructor therefore has no fallback and relies on the
     * controller lookup alone.
     */
    private TelephonyConversationDelegate fallbackDelegate;
    /**
     * Monotonic time captured in onCreate, so wall-clock changes do not affect it. onKeyDown
     * measures headset-hook presses against it.
     */
    private long startTime;

    private boolean dialogPending = false;

    /**
     * Creates all three result launchers at construction time, so they exist before the fragment
     * is created and never depend on a view or a delegate.
     */
    public CallConversationFragment() {
        super();

        transferLauncher = registerActivityResult(this::onTransferResult);
        screenCaptureLauncher = registerActivityResult(this::onScreenCaptureResult);
        permissionLauncher = PermissionUtils.registerFragmentPermissionLauncher(this, this::handlePermissionResult);
    }

    /**
     * Ignores the aggregate flag and re-checks the audio and camera groups one by one, so a
     * partial grant still gets per-permission handling. If both are missing, one combined snackbar
     * is shown and no event is posted. Otherwise each missing group gets its own snackbar. Returns
     * null because the launcher callback is typed as a Kotlin function returning Unit.
     */
    private Unit handlePermissionResult(Boolean allGranted) {
        final boolean audioGranted = PermissionUtils.fragmentHasPermissions(this, PermissionUtils.audioPermissions);
        final boolean cameraGranted = PermissionUtils.fragmentHasPermissions(this, PermissionUtils.cameraPermissions);
        if (!audioGranted && !cameraGranted) {
            ActivityFinder.showSnackbar(getContext(), getView(), R.string.permission_microphone_camera_not_granted, Snackbar.LENGTH_LONG);
        } else {
            if (audioGranted) {
                // A fresh microphone grant clears the checked state of the mute button in the
                // control bar.
                controlBar.setMuteAudioButtonChecked(false);
            } else {
                ActivityFinder.showSnackbar(getContext(), getView(), R.string.permission_microphone_not_granted, Snackbar.LENGTH_LONG);
            }

            if (cameraGranted) {
                // If self video is already on, it is restarted so capture starts from the newly
                // granted camera; otherwise only the video button is refreshed to reflect that
                // video can now be enabled.
                if (conversationDelegate.isSelfVideoOn()) {
                    conversationDelegate.restartSelfVideo();
                } else {
                    controlBar.updateVideoButton();
                }
            } else {
                ActivityFinder.showSnackbar(getContext(), getView(), R.string.permission_camera_not_granted, Snackbar.LENGTH_LONG);
            }

            // Posted only when at least one of the two groups is granted; other subscribers use it
            // to re-read permission state.
            EventBus.getDefault().post(new PermissionUpdateEvent());
        }
        return null;
    }

    /**
     * The call is ended before the dialog is dismissed. The field is then cleared so that
     * showDvoProgressDialog, which only acts on null, can show a fresh dialog for a later call.
     */
    private void onDvoProgressCancel(DialogInterface dialog, int id) {
        Logger.action(Logger.LoggerModule.TELEPHONY, "CallConversationFragment", "showDVOProgressDialog", "[Jabber].[UI_ACTION].[CLICK]");
        conversationDelegate.endCall();
        dvoProgressDialog.dismiss();
        dvoProgressDialog = null;
    }

    /**
     * True only when video is enabled globally or the call already has video, and the call also
     * allows video, can send video, and is neither in call preservation nor network-lost.
     * requestPermissions uses it to decide whether camera permissions are requested at all.
     */
    private boolean isAutoMuteAllowed() {
        return (JcfServiceManager.getInstance().getTelephonyServiceManager().getCallController().isVideoEnabled() || conversationDelegate.hasVideo()) && conversationDelegate.isVideoAllowed() && conversationDelegate.canSendVideo() && !conversationDelegate.isInCallPreservation() && !conversationDelegate.isInNetworkLost();
    }

    /**
     * The id travels in the arguments bundle and survives recreation; the fallback delegate is
     * held only in a field and does not.
     */
    public static CallConversationFragment newInstance(String id, TelephonyConversationDelegate fallbackDelegate) {
        CallConversationFragment fragment = new CallConversationFragment();
        fragment.fallbackDelegate = fallbackDelegate;
        Bundle args = new Bundle();
        args.putString("key_conversation_id", id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Tests whether a participant list is currently attached to the participant container, whether
     * shown by the menu item or restored with the fragment.
     */
    private boolean hasParticipantFragment() {
        return getChildFragmentManager().findFragmentById(R.id.participant_container) != null;
    }

    /**
     * Opens the send-to-mobile progress dialog in the child fragment manager; onStateChanged
     * closes it again once the call-state observer reports a non-zero state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final SendToMobileEvent e) {
        SendToMobileDialog.showSendToMobileProgressDialog(getChildFragmentManager(), conversationId);
    }

    /**
     * Passes the toggle's flag and view straight to the self view. onViewCreated and
     * onIsRemoteSharingChanged post this event with false while content is shared.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ViewToggle event) {
        selfView.updateVisibilityWithView(event.enabled, event.view);
    }

    /**
     * Events naming another conversation are ignored. Count 2 runs the park-no-slot flow. Count 3
     * shows a warning toast placed at the top, offset down by the toolbar height so it appears
     * just below it, then refreshes self view and video button. Count 4 does the same refresh
     * without a toast. Every other count does nothing.
     */
    @Subscribe
    public void onEvent(final NamedCount namedCount) {
        if (conversationId.equals(namedCount.name)) {
            switch (namedCount.count) {
                case 2:
                    handleParkNoSlot();
                    break;
                case 3:
                    Toast message = ToastHelper.makeWarningToastFromResource(getActivity(), R.string.low_bandwidth_cause_video_stop, Toast.LENGTH_LONG);
                    message.setGravity(Gravity.TOP, 0, remoteInfoToolbar.getHeight());
                    message.show();
                    selfView.refreshVisibility(conversationDelegate);
                    controlBar.refreshVideoState();
                    break;
                case 4:
                    selfView.refreshVisibility(conversationDelegate);
                    controlBar.refreshVideoState();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A true value posts IntValue(0) and hides the control bar and popups; false posts
     * IntValue(1). Either way, the self view is laid out again for the new participant-list width,
     * and the menu icon for the participant list is updated to match.
     */
    @Subscribe
    public void onEvent(final ConstBoolValue event) {
        if (event.value) {
            EventBus.getDefault().post(new IntValue(0));
            hideCallControls();
        } else {
            EventBus.getDefault().post(new IntValue(1));
        }
        // The value doubles as the participant-list flag. With true, updateSelfViewLayout
        // subtracts the list width from the available width before laying out.
        updateSelfViewLayout(false, event.value);
        callMenuHelper.setParticipantListIcon(event.value);
    }

    @Subscribe
    public void onEvent(final ConferenceLayout layout) {
        // Only logs and stores the layout. Posts from onIsRemoteSharingChanged come back through
        // here because this fragment is itself registered on the bus.
        Logger.info(Logger.LoggerModule.TELEPHONY, "CallConversationFragment", "onEvent", "ConferenceLayout: " + layout.toString());
        conversationDelegate.setConferenceLayout(layout);
    }

    /**
     * Value 2 gets extra handling first. If the toolbar is hidden and video control is available,
     * the video FTE overlay may be shown. When a participant list or tablet layout switcher is up,
     * controls are hidden, the self view toggled, and the method returns without passing the event
     * on. Otherwise controls are hidden while the toolbar shows and the self view is relaid.
     */
    @Subscribe
    public void onEvent(IntValue value) {
        if (value.value == 2) {
            if (!remoteInfoToolbar.isShowing()) {
                if (conversationDelegate.isVideoControlAvailable()) {
                    showAcfteIfNeeded();
                }
            }
            if (hasParticipantFragment() || isLayoutSwitcherShowing()) {
                hideCallControls();
                selfView.toggleShowing();
                // This early return is the only path that keeps an event from reaching
                // callStateHandler.
                return;
            } else {
                if (remoteInfoToolbar.isShowing()) {
                    hideCallControls();
                }
                relayoutSelfView(remoteInfoToolbar.isShowing());
            }
        }
        // All other values, and value 2 when no panel is open, end up in the shared full-screen
        // controller.
        callStateHandler.handleEvent(value);
    }

    /**
     * Index 4 marks the call-state manager as adding a participant and opens the mid-call dialer
     * with the conference title. Index 5 prepares a transfer and opens the same dialer with the
     * transfer title. Any other index is treated as a status code for showCallStateMessage.
     */
    @Subscribe
    public void onEvent(IndexHolder indexHolder) {
        if (indexHolder.getIndex() == 4) {
            // Set before launching; onTransferResult clears it only on a non-OK result. After a
            // successful pick the flag stays set here.
            JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager().setAddingParticipant(true);
            Intent intent = CallMidActivity.createIntent(this, conversationId, R.string.call_progress_conference_call);
            transferLauncher.launch(intent);
        } else if (indexHolder.getIndex() == 5) {
            // The transfer is prepared before the dialer opens, so that cancelTransfer in
            // onTransferResult has something to undo.
            conversationDelegate.prepareTransfer();
            Intent intent = CallMidActivity.createIntent(this, conversationId, R.string.call_progress_transfer);
            transferLauncher.launch(intent);
        } else {
            showCallStateMessage(indexHolder.getIndex());
        }
    }

    /**
     * Only RESULT_OK places a call, to the "result_number" extra; otherwise a pending transfer is dropped.
     */
    private void onTransferResult(final ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            final Intent intent = result.getData();
            final String phoneNumber = intent.getStringExtra("result_number");
            CallLauncher.callNumber(getActivity(), phoneNumber);
        } else {
            conversationDelegate.cancelTransfer();
            JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager().setAddingParticipant(false);
        }
    }

    /**
     * The FECC panel follows the flag. A delegate is attached only when the panel is shown, and
     * hiding it leaves the previously attached delegate in place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final BooleanHolder holder) {
        feccController.setVisible(holder.flag);
        if (holder.flag) {
            feccController.setDelegate(conversationDelegate);
        }
    }

    /**
     * Any result other than RESULT_OK, including a declined consent, leaves screen capture off.
     */
    private void onScreenCaptureResult(final ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }

        // Each consent builds a new capturer on the application context. The projection data must
        // be set before prepare, and prepare must come before start, which takes the activity's
        // current screen metrics.
        ScreenCapturer screenCapturer = new ScreenCapturer(getActivity().getApplication());
        screenCapturer.setProjectionData(result.getData());
        screenCapturer.prepare();
        screenCapturer.start(LocaleUtils.getScreenMetrics(getActivity()));
    }

    @Subscribe
    public void onEvent(final ToggleState state) {
        // Only an enabled toggle starts the consent flow; a disabled toggle does nothing here. If
        // the projection service is unavailable, nothing is launched.
        if (state.enabled) {
            final MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) requireActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (mediaProjectionManager != null) {
                final Intent intent = mediaProjectionManager.createScreenCaptureIntent();
                screenCaptureLauncher.launch(intent);
            }
        }
    }

    /**
     * Guarded against a null delegate, because this bus subscriber stays registered even when
     * onCreate returned early.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final RemoteCameraState state) {
        if (conversationDelegate != null) {
            conversationDelegate.controlRemoteCamera(state.action, state.enabled);
        }
    }

    /**
     * Stores the sharing layout on the delegate, updates the layout menu item, then refreshes the
     * sharing view, which takes effect only while content is being shared.
     */
    @Subscribe
    public void onEvent(final SharingLayoutType type) {
        conversationDelegate.setSharingLayoutType(type);
        callMenuHelper.updateLayoutItem(conversationDelegate);
        refreshVideoLayout();
    }

    /**
     * Launches the runtime dialog for whatever permissions the event carries; the result is still
     * judged only on the audio and camera groups.
     */
    @Subscribe
    public void onEvent(final StringArrayHolder holder) {
        permissionLauncher.launch(holder.values);
    }

    /**
     * Hides popup menus and lets the control bar adapt. Both are null-checked, because the menu
     * helper does not exist when onCreate returned early and the control bar exists only after
     * onViewCreated.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (callMenuHelper != null) {
            callMenuHelper.hidePopupMenus();
        }

        if (controlBar != null) {
            controlBar.handleConfigurationChange();
        }
    }

    /**
     * Sets the recording indicator straight from the delegate, without the hold and park masking
     * that updateIndicatorView applies.
     */
    @Override
    public void onConferenceRecordingChanged() {
        indicatorLayout.setConferenceRecordingIndicator(conversationDelegate.isConferenceRecorded());
    }

    /**
     * Uses the callback value directly and does not check the conversation id, unlike several
     * other callbacks here.
     */
    @Override
    public void onSecurityStatusChanged(boolean populationSecurityStatus, String telephonyConvId) {
        indicatorLayout.setSecureIndicator(populationSecurityStatus);
    }

    @Override
    public void onConferenceLockChanged() {
        indicatorLayout.setConferenceLockIndicator(conversationDelegate.isConferenceLocked());
    }

    @Override
    public void onNetworkConnectionChanged(boolean hasNetworkConnected) {
    }

    @Override
    public void onDvoCallbackNumberChanged(String dvoCallbackNumber) {
    }

    /**
     * Reports whether a view of the given width fits twice beside the toolbar, with four margins.
     * If the view is null, the large self-view width dimension is used. Example: toolbar 400 px,
     * view 120 px, margin 8 px gives 400 + 240 + 32 = 672, so a 720 px layout fits and a 600 px
     * one does not.
     */
    private boolean canFitSelfViewBeside(View toolbar, @Nullable View selfViewDrag, int margin, int videoLayoutWidth) {
        final int width = (selfViewDrag == null) ?
            getResources().getDimensionPixelSize(R.dimen.call_self_view_large_width)
            : selfViewDrag.getWidth();
        return videoLayoutWidth > toolbar.getWidth() + (width << 1) + (margin << 2);
    }

    /**
     * Three display names, compared case-insensitively, are used as the title as they are; any
     * other name is wrapped in "Call with %s". Without a delegate the title falls back to a fixed
     * string.
     */
    private void updateTitle() {
        if (conversationDelegate != null) {
            String title = conversationDelegate.getDisplayName();
            if (title.equalsIgnoreCase("Park Number")
                    || title.equalsIgnoreCase("voicemail")
                    || title.equalsIgnoreCase("Conference")) {
                getActivity().setTitle(title);
            } else {
                getActivity().setTitle(String.format("Call with %s", title));
            }
        } else {
            getActivity().setTitle("Call In Progress");
        }
    }

    /**
     * onStart calls this at most once across runs, because it sets the persisted auto-mute-alert
     * flag right after showing the dialog.
     */
    private void showAutoMuteWarningDialog() {
        DialogUtils.showResourceMessageDialog(requireContext(), R.string.call_automute_alert_title, R.string.call_automute_alert_description,
                R.string.i_got_it, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        Logger.action(Logger.LoggerModule.TELEPHONY, "CallConversationFragment", "showAutoMuteWarningDialog", "[Jabber].[UI_ACTION].[CLICK]");
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Started with FLAG_ACTIVITY_NEW_TASK. onVoiceCallStateChanged calls it only after a DVO call
     * has been ended and its progress dialog dismissed.
     */
    private void startDvoErrorActivity() {
        final Intent intent = new Intent(getActivity(), DVOErrorDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Idempotent: while a dialog exists, repeated RingOut callbacks do nothing. The message embeds
     * the controller's current DVO callback number, and cancelling ends the call.
     */
    private void showDvoProgressDialog() {
        if (dvoProgressDialog == null) {
            final String messageTemplate = getString(R.string.call_dvo_progress_dialog, telephonyManager.getDvoCallbackNumber());
            dvoProgressDialog = DialogUtils.showProgressDialog(  requireActivity(),
                    getString(R.string.call_dvo_progress_dialog_title),
                    messageTemplate, (d, w) -> onDvoProgressCancel(d, w));
        }
    }

    /**
     * True only when the switcher exists and reports itself as the tablet variant. A phone
     * switcher does not count for the self-view handling in onEvent(IntValue).
     */
    private boolean isLayoutSwitcherShowing() {
        final CallLayoutSwitcherFragment switcher
                = (CallLayoutSwitcherFragment) getChildFragmentManager().findFragmentByTag("layout switcher tag");
        return switcher != null && switcher.isTablet();
    }

    /**
     * The first call adds the switcher under the shared tag with commitAllowingStateLoss, so the
     * transaction is not rejected after state has been saved. Later calls find it by tag and
     * toggle it against the current delegate.
     */
    private void toggleLayoutSwitcher() {
        CallLayoutSwitcherFragment switcher
                = (CallLayoutSwitcherFragment) getChildFragmentManager().findFragmentByTag("layout switcher tag");
        if (switcher == null) {
            switcher = CallLayoutSwitcherFragment.newInstance(conversationId);
            getChildFragmentManager().beginTransaction().add(
                    R.id.call_conversation_layout,
                    switcher,
                    "layout switcher tag").commitAllowingStateLoss();
        } else {
            switcher.toggle(conversationDelegate);
        }
    }

    /**
     * Returns early when the single-mode resource is true, leaving layout to other code. It reads
     * the width of the fragment's root view, so it must run after onCreateView. Example: a 1200 px
     * root with a 400 px participant list gives an 800 px layout width.
     */
    private void updateSelfViewLayout(final boolean needSimpleLayout, final boolean showPartipantList) {
        if (getResources().getBoolean(R.bool.call_participant_list_single_mode)) {
            return;
        }
        final View view = getView();
        final int width = view.getWidth();
        if (showPartipantList) {
            final int participant_length = getResources().getDimensionPixelSize(R.dimen.participant_list_width);
            layoutSelfView(needSimpleLayout, width - participant_length);
        } else {
            layoutSelfView(needSimpleLayout, width);
        }
    }

    /**
     * Does nothing unless a video layout exists and content sharing is active.
     */
    private void refreshVideoLayout() {
        if (videoLayout != null && conversationDelegate.isContentSharing()) {
            videoLayout.refreshSharingLayout();
        }
    }

    /**
     * When a PIN is required, the video layout is hidden, the PIN layout is shown and rebound, and
     * IntValue(0) is posted. When no PIN is needed, the PIN layout is hidden and video shown
     * again. onSetPinResultChanged performs the same swap back after a valid PIN.
     */
    private void updateCallPinLayout() {
        if (conversationDelegate.isPinRequired()) {
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "updateCallPinLayout", "meeting needs PIN, show PIN layout");
            videoLayout.setVisibility(View.GONE);
            pinLayout.setVisibility(View.VISIBLE);
            pinLayout.bind(conversationDelegate);
            EventBus.getDefault().post(new IntValue(0));
        } else {
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "updateCallPinLayout", "meeting does not need PIN");
            pinLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.VISIBLE);
        }
    }

    private void resetVideoLayout() {
        if (videoLayout != null) {
            videoLayout.reset();
        }
    }

    private void updateDvoProgressDialog() {
        // Shows the progress dialog only for a DVO call that is already in RingOut when the view
        // is created; later transitions are handled in onVoiceCallStateChanged.
        if (conversationDelegate.getCallState().equals(VoiceCallState.RingOut)) {
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "updateDVOProgressDialog", "DVO ringout,callState %s  id : %s", conversationDelegate.getCallState(), conversationDelegate.getConversationId());
            if (conversationDelegate.isDvoCall()) {
                showDvoProgressDialog();
            }
        }
    }

    /**
     * Positions the self view and remote video inside videoLayoutWidth, minus the control bar
     * width. Corner layout (needSimpleLayout, accessibility off) uses top = margin + indicator.
     * Example: margin 8 and indicator 24 give margins 32 top and 8 bottom, with tips at top 0.
     * Otherwise the UDT tips height and action bar height are added: tips 40 and bar 56 give top
     * 128.
     */
    private void layoutSelfView(final boolean needSimpleLayout, final int videoLayoutWidth) {
        final boolean isAccessibility = AccessibilityUtils.isAccessibilityEnabled(getContext());
        // With accessibility enabled, the corner layout is never used, so the self view always
        // keeps clear of the toolbar and control bar.
        final boolean needCornerLayout = (isAccessibility ? false : needSimpleLayout);
        final int selfViewMargin = getResources().getDimensionPixelSize(R.dimen.call_self_view_margin);
        final int indicatorHeight = getResources().getDimensionPixelSize(R.dimen.call_indicator_size);
        int selfViewMarginTop = selfViewMargin + indicatorHeight;
        if (needCornerLayout) {
            selfView.setMargins(selfViewMarginTop, selfViewMargin);
            layoutVideo(selfViewMarginTop, selfViewMargin, videoLayoutWidth - controlBar.getWidth());
            setTopMargin(tipsContainer, 0);
        } else {
            final int actionBarHeight = ViewUtils.getActionBarHeight(getActivity());
            final boolean canFitSelfViewBeside = canFitSelfViewBeside(controlBar, selfView, selfViewMargin, videoLayoutWidth);
            final int controlBarMargin = getResources().getDimensionPixelSize(R.dimen.call_control_bar_marginBottom);
            // When two self views cannot fit beside the control bar, the bottom margin also clears
            // the control bar. Example: bar height 64, bar margin 16 and self margin 8 give a
            // bottom margin of 88; if they fit, it is just 8.
            final int selfViewMarginBottom = (canFitSelfViewBeside ? 0 : controlBar.getHeight() + controlBarMargin) + selfViewMargin;
            // Uses the measured height, which is still counted when the container is hidden but
            // has been measured, so the top offset does not depend on its visibility.
            final int udtTipsHeight = udtTipsContainer.getMeasuredHeight();
            selfViewMarginTop += udtTipsHeight;
            selfView.setMargins(selfViewMarginTop + actionBarHeight, selfViewMarginBottom);
            setTopMargin(tipsContainer, actionBarHeight);

            // The remote drag view is checked on its own width, so the video bottom margin can
            // differ from the self-view bottom margin. If there is no drag view, the large
            // self-view width dimension is used.
            final boolean canFitDropViewBesideSelfView = canFitSelfViewBeside(controlBar, videoLayout.getDragView(), selfViewMargin, videoLayoutWidth);
            final int activeDragViewMarginBottom = (canFitDropViewBesideSelfView) ? 0 : controlBar.getHeight() + controlBarMargin;
            layoutVideo(selfViewMarginTop + actionBarHeight, activeDragViewMarginBottom + selfViewMargin, videoLayoutWidth - controlBar.getWidth());
        }
    }

    /**
     * Every indicator is forced off while the call is on hold or parked. Otherwise each indicator
     * follows its delegate state: muted, secure, locked and recorded. The two debug lines log the
     * inputs of that decision.
     */
    private void updateIndicatorView() {
        final boolean needShowIndicator = !conversationDelegate.isOnHold() && !conversationDelegate.isOnParked();
        Logger.LoggerModule module = Logger.LoggerModule.TELEPHONY;
        Logger.debug(module, this, "updateIndicatorView", "["+ "needShowIndicator:" + needShowIndicator + "], ["
                + "isOnHold:" + conversationDelegate.isOnHold() + "], ["
                + "isOnParked:" + conversationDelegate.isOnParked() + "]");
        Logger.debug(module, this, "updateIndicatorView", "["+ "isConversationMuted:" + conversationDelegate.isConversationMuted() + "], ["
                + "isSecure:" + conversationDelegate.isSecure() + "], ["
                + "isConferenceLocked:" + conversationDelegate.isConferenceLocked() + "], ["
                + "isConferenceRecorded:" + conversationDelegate.isConferenceRecorded() + "]");
        indicatorLayout.setMuteAudioIndicator(needShowIndicator && conversationDelegate.isConversationMuted());
        indicatorLayout.setSecureIndicator(needShowIndicator && conversationDelegate.isSecure());
        indicatorLayout.setConferenceLockIndicator(needShowIndicator && conversationDelegate.isConferenceLocked());
        indicatorLayout.setConferenceRecordingIndicator(needShowIndicator && conversationDelegate.isConferenceRecorded());

    }

    /**
     * Syncs the switcher's selection to the delegate's conference layout when the switcher exists;
     * onLayoutChanged skips it while content is shared.
     */
    private void updateLayoutSwitcherState() {
        final CallLayoutSwitcherFragment fragment = (CallLayoutSwitcherFragment) getChildFragmentManager().findFragmentByTag("layout switcher tag");
        if (fragment != null) {
            fragment.updateSelection(conversationDelegate.getConferenceLayout());
        }
    }

    @Override
    public void onRingtoneVolumeChanged(int type, RingtoneVolume volume, final String telephonyConvId) {
        // Only type 1 is handled; all other types and volume values are ignored.
        if (type == 1) {
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onRingStart", "Play Reverting RingTone : %s", telephonyConvId);

            // Stop other ringtones if they are playing.
            JcfServiceManager.getInstance().getAudioServiceManager().stopTone();
            JcfServiceManager.getInstance().getRingtoneManager().stopRingtone();
        }
    }

    /**
     * Writes the top margin and requests layout only when the value changes, which avoids extra
     * layout passes on repeated calls. The child's layout params must be FrameLayout.LayoutParams
     * or the cast throws.
     */
    private void setTopMargin(final View child, final int top) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
        if (top != lp.topMargin) {
            lp.topMargin = top;
            child.requestLayout();
        }
    }

    /**
     * Only entering preservation calls enterPreservationMode and posts IntValue(0); leaving posts
     * IntValue(1). Menu, timer bar, self view and control bar are refreshed in both cases. Callers
     * pass preservation or network-lost as a single flag.
     */
    private void handleCallPreservation(boolean inCallPreservation) {
        if (inCallPreservation) {
            conversationDelegate.enterPreservationMode();
            EventBus.getDefault().post(new IntValue(0));
        } else {
            EventBus.getDefault().post(new IntValue(1));
        }
        callMenuHelper.refresh(conversationDelegate);
        remoteInfoToolbar.updateChronoBar2(conversationDelegate);
        selfView.refreshVisibility(conversationDelegate);
        controlBar.refresh();
    }

    private void keepScreenOn() {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Uses the video layout's current width rather than the root width, so videoLayout must
     * already be bound from onViewCreated.
     */
    private void relayoutSelfView(final boolean isActionBarShowing) {
        layoutSelfView(isActionBarShowing, videoLayout.getWidth());
    }

    /**
     * Null-guarded so layout requests that arrive before the video layout is bound are dropped.
     */
    private void layoutVideo(final int top, final int spaceBottom, final int width) {
        if (videoLayout != null) {
            videoLayout.updateLayout(top, spaceBottom, width);
        }
    }

    private void setVideoSharing(final boolean isVideoSharing) {
        if (videoLayout != null) {
            videoLayout.setVideoSharing(isVideoSharing);
        }
    }

    /**
     * Requests audio focus only when the audio service does not already hold it; called once a
     * call reaches Connected.
     */
    private void ensureAudioActive() {
        final AudioServiceManager audioService = JcfServiceManager.getInstance().getAudioServiceManager();
        if (!audioService.isAudioFocused()) {
            audioService.requestAudioFocus();
        }
    }

    /**
     * Adds only the conversation and call-state listeners. onViewCreated adds the participant,
     * connection and key listeners itself, and onDestroyView removes the first four.
     */
    private void registerListeners() {
        conversationDelegate.addConversationListener(this);
        conversationDelegate.addCallStateListener(this);
    }

    private void stopRingback() {
        JcfServiceManager.getInstance().getAudioServiceManager().stopTone();
    }

    /**
     * Collects only the missing permissions. Audio is always requested when absent; camera only
     * when absent and isAutoMuteAllowed. Example: audio missing, camera missing, auto-mute not
     * allowed gives an audio-only request. If nothing is missing, the launcher is not started.
     */
    private void requestPermissions() {
        ArrayList<String> permissions = new ArrayList<>(2);

        final String[] audio = PermissionUtils.audioPermissions;
        final boolean audioGranted = PermissionUtils.fragmentHasPermissions(this, audio);
        final String[] cameras = PermissionUtils.cameraPermissions;
        final boolean videoGranted = PermissionUtils.fragmentHasPermissions(this, cameras);

        if (!audioGranted) {
            permissions.addAll(Arrays.asList(audio));
        }

        if (!videoGranted && isAutoMuteAllowed()) {
            permissions.addAll(Arrays.asList(cameras));
        }

        if (!permissions.isEmpty()) {
            permissionLauncher.launch(permissions.toArray(new String[0]));
        }
    }

    /**
     * Runs at most once per instance and only when shouldShowAcfte holds. When the overlay factory
     * returns null, the flag stays false so later callbacks can try again. The control bar is
     * hidden before the overlay is shown.
     */
    private void showAcfteIfNeeded() {
        if (acfteShown) {
            return;
        }
        if (!shouldShowAcfte()) {
            return;
        }
        final AnchoredFteOverlay fteOverlay = VideoOnOffFteOverlay.create(getContext(), conversationDelegate);
        if (fteOverlay != null) {
            acfteShown = true;
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "checkAndShowACFTE", null);
            if (controlBar != null) {
                controlBar.hide();
            }
            fteOverlay.showInActivity();
        }
    }

    private void refreshLayoutSwitcher() {
        final CallLayoutSwitcherFragment fragment = (CallLayoutSwitcherFragment) getChildFragmentManager().findFragmentByTag("layout switcher tag");
        if (fragment != null) {
            fragment.getBaseActivity();
        }
    }

    /**
     * Refreshes call state, video and controls immediately, then shows the no-slot dialog. Its
     * click handler refreshes menu, timer bar, controls and indicators, posts IntValue(3), and
     * closes any DVO progress dialog.
     */
    private void handleParkNoSlot() {
        refreshCallState();
        resetVideoLayout();
        controlBar.refresh();

        String parkNoSlotTitle = getActivity().getResources().getString(R.string.call_park_no_slot_available_hint);
        String parkNoSlotText = getActivity().getResources().getString(R.string.call_park_no_slot_available_dialog);
        DialogUtils.showMessageWithListener(getActivity(), parkNoSlotText, parkNoSlotTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.action(Logger.LoggerModule.TELEPHONY, "CallConversationFragment", "handleParkNoSlot", "[Jabber].[UI_ACTION].[CLICK]");
                callMenuHelper.refresh(conversationDelegate);
                remoteInfoToolbar.updateChronoBar2(conversationDelegate);
                controlBar.refresh();
                EventBus.getDefault().post(new IntValue(3));
                updateIndicatorView();

                if (conversationDelegate.isDvoCall()) {
                    dismissDvoProgressDialog();
                }
            }
        });

    }

    /**
     * Both parts are null-checked because bus events and callbacks can reach here before
     * onViewCreated or after onCreate returned early.
     */
    private void hideCallControls() {
        if (controlBar != null) {
            controlBar.hide();
        }

        if (callMenuHelper != null) {
            callMenuHelper.hidePopupMenus();
        }
    }

    private void dismissDvoProgressDialog() {
        if (dvoProgressDialog != null) {
            dvoProgressDialog.dismiss();
            dvoProgressDialog = null;
        }
    }

    /**
     * Stricter than isAutoMuteAllowed on one point: global video must be enabled. It accepts a
     * video call or existing video, requires video to be allowed and the network not lost, and
     * does not check canSendVideo or preservation.
     */
    private boolean shouldShowAcfte() {
        return JcfServiceManager.getInstance().getTelephonyServiceManager().getCallController().isVideoEnabled()
            && (conversationDelegate.isVideoCall() || conversationDelegate.hasVideo())
            && conversationDelegate.isVideoAllowed()
            && !conversationDelegate.isInNetworkLost();
    }

    /**
     * Resolves the delegate first, from the controller and then the fallback. If both are missing,
     * it finishes the activity and returns before any registration. Everything after depends on a
     * non-null delegate. startTime is taken here so headset timing starts at creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        conversationId = requireArguments().getString("key_conversation_id");
        conversationDelegate = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().getConversationDelegate(conversationId);
        if (conversationDelegate == null) {
            Logger.warn(Logger.LoggerModule.TELEPHONY, this, "onCreate", "mTelephonyConvDelegate == null, use activity's delegate");
            conversationDelegate = fallbackDelegate;
            if (conversationDelegate == null) {
                requireActivity().finish();
                return;
            }
        }
        startTime = SystemClock.elapsedRealtime();
        JcfServiceManager.getInstance().getAudioServiceManager().addListener(this);
        telephonyManager = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController();
        callMenuHelper = new CallMenuController(getActivity());
        callMenuHelper.setParticipantListAltIcon(!conversationDelegate.getFlaggedParticipants().isEmpty());
        RemoteControlReceiver.addListener(this);
        EventBus.getDefault().register(this);
        // The returning-to-call flag is consumed once. For a held or parked call, IndexHolder(0)
        // goes to this instance's own subscriber, registered just above. Because no view exists
        // yet, showToastMessage skips the toast, but IntValue(0) is still posted.
        if (JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager().isReturningToCall()) {
            JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager().setReturningToCall(false);
            if (conversationDelegate.isOnHold() || conversationDelegate.isOnParked()) {
                EventBus.getDefault().post(new IndexHolder(0));
            }
        }
        // The sticky IndexHolder is removed as it is read, so its message is handled only by the
        // first fragment created after it was posted. As above, the toast is skipped while there
        // is no view.
        final IndexHolder indexHolder = EventBus.getDefault().removeStickyEvent(IndexHolder.class);
        if (indexHolder != null) {
            showCallStateMessage(indexHolder.getIndex());
        }

        com.cisco.jabber.service.telephony.CallStateListener.getInstance().addListener(this);

        // Permissions are requested only on a fresh start, not when the fragment is recreated from
        // saved state, so rotation does not show the dialog again.
        if (savedInstanceState == null) {
            requestPermissions();
        }

        // The proximity dim listener is only used on phones; onDestroy removes it under the same
        // condition.
        if (!isTablet()) {
            ProximityDimManager.getInstance(getActivity()).addListener(this);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedState) {
        return inflater.inflate(R.layout.call_conversation_contianer, container, false);
    }

    /**
     * Undoes the onCreate registrations: bus, audio, remote control, call-state observer and, on
     * phones, proximity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        JcfServiceManager.getInstance().getAudioServiceManager().removeListener(this);

        RemoteControlReceiver.removeListener(this);
        com.cisco.jabber.service.telephony.CallStateListener.getInstance().removeListener(this);
        if (!isTablet()) {
            ProximityDimManager.getInstance(getActivity()).removeListener(this);
        }
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
    }

    /**
     * Skipped when onCreate had no delegate. Otherwise it detaches the self-view render sink and
     * clears the active render view, then the delegate's video views. It then removes the delegate
     * listeners, hides the toast, and finally disposes the full-screen controller.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (conversationDelegate == null) {
            return;
        }
        selfView.removeRenderSink();
        JcfServiceManager.getInstance().getTelephonyServiceManager().getRenderManager().setActiveView(null);

        conversationDelegate.clearVideoViews();
        conversationDelegate.removeConversationListener(this);
        conversationDelegate.removeCallStateListener(this);
        conversationDelegate.removeParticipantListener(this);
        conversationDelegate.removeConnectionListener(this);
        refreshCallState();
        callStateHandler.dispose();
    }

    /**
     * The layout switcher item hides the participant list before toggling the switcher. The
     * participant list item refreshes the switcher and then shows the list. Any other item hides
     * the list and delegates to the menu helper, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.actionbar_call_layout_switcher) {
            CallParticipantFragment.hideParticipantList(getChildFragmentManager());
            toggleLayoutSwitcher();
            return true;
        } else if (item.getItemId() == R.id.actionbar_participant_list) {
            refreshLayoutSwitcher();
            CallParticipantFragment.showParticipantList(getChildFragmentManager(), R.id.participant_container, conversationId);
            return true;
        } else {
            CallParticipantFragment.hideParticipantList(getChildFragmentManager());
            refreshLayoutSwitcher();
            return callMenuHelper.onMenuItemSelected(item);
        }
    }

    /**
     * The auto-mute check runs only while the delegate's connected time is still zero and the
     * activity is not finishing. With mute-by-default, the control bar is marked auto-muted and
     * audio muted, and the one-time alert is shown. Telemetry records ON or OFF.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (conversationDelegate == null) {
            return;
        }
        videoLayout.onFragmentStart();

        if (conversationDelegate.getConnectedTime() == 0L) {
            if (!getBaseActivity().isFinishing()) {
                if (JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isAudioMutedByDefault()) {
                    controlBar.setAutoMuted();
                    conversationDelegate.muteAudio();
                    if (!JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isAutoMuteAlertShown()) {
                        showAutoMuteWarningDialog();
                        JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().setAutoMuteAlertShown(true);
                    }
                    TelemetryReporter.sendEventWithValue("call_auto_mute", "auto_mute_status", "ON");
                } else {
                    TelemetryReporter.sendEventWithValue("call_auto_mute", "auto_mute_status", "OFF");
                }
            }
        }
    }

    /**
     * Only the video layout and control bar are told about the stop; both exist because the
     * null-delegate case has already returned.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (conversationDelegate == null) {
            return;
        }

        videoLayout.onFragmentStop();
        controlBar.onFragmentStop();

    }

    /**
     * Binds each view to the delegate before any delegate listener is registered, so callbacks
     * never reach unbound views. The toolbar becomes the support action bar before the up button
     * is enabled. The full-screen controller gets its views only after the control bar, self view
     * and drag containers are resolved.
     */
    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (conversationDelegate == null) {
            return;
        }
        remoteInfoToolbar = ViewUtils.requireViewByIdOrThrow(view, R.id.remote_info_toolbar);
        remoteInfoToolbar.updateChronoBar2(conversationDelegate);
        udtTipsContainer = ViewUtils.requireViewByIdOrThrow(view, R.id.udt_tips_container);
        tipsContainer = ViewUtils.requireViewByIdOrThrow(view, R.id.call_tips_container);
        getBaseActivity().setSupportActionBar(remoteInfoToolbar);
        getSupportActionBarOrNull().setDisplayHomeAsUpEnabled(true);
        indicatorLayout = ViewUtils.requireViewByIdOrThrow(view, R.id.call_indicator_layout);
        controlBar = ViewUtils.requireViewByIdOrThrow(view, R.id.call_control_bar);
        controlBar.bind(telephonyManager, conversationDelegate, ViewUtils.<CallToastLayout>requireViewByIdOrThrow(view, R.id.call_control_toast));
        // The host activity must be a CallInProgressActivity or the cast throws; the button
        // resumes this conversation.
        view.findViewById(R.id.call_resume).setOnClickListener(v -> ((CallInProgressActivity) requireActivity()).resumeConversation(conversationId));
        selfView = ViewUtils.requireViewByIdOrThrow(view, R.id.self_view);
        selfView.addRenderSink();
        selfView.refreshVisibility(conversationDelegate);
        videoLayout = ViewUtils.requireViewByIdOrThrow(view, R.id.video_audio_screen);
        videoLayout.bind(conversationDelegate);
        pinLayout = ViewUtils.requireViewByIdOrThrow(view, R.id.call_pin_layout);
        preparingLayout = ViewUtils.requireViewByIdOrThrow(view, R.id.call_preparing_layout);
        // Setting a null click listener still makes the preparing overlay clickable, so it takes
        // touches that would otherwise reach the controls underneath.
        preparingLayout.setOnClickListener(null);
        DragFrameLayout main = ViewUtils.requireViewByIdOrThrow(view, R.id.remote_video_container);
        DragFrameLayout share = ViewUtils.requireViewByIdOrThrow(view, R.id.remote_share_container);
        callStateHandler.setViews(remoteInfoToolbar, controlBar, main, share, selfView, requireActivity().getApplicationContext());
        callStateHandler.setToolbarView(udtTipsContainer);
        // A UDT connection error that already exists when the view is created shows the tips and
        // turns full-screen mode on, matching what onUDTChanged does for later errors.
        if (conversationDelegate.getUdtEvent() == UDTEvent.ConnectionError) {
            udtTipsContainer.setVisibility(View.VISIBLE);
            callStateHandler.setFullScreenEnabled(true);
        }
        feccController = new FeccController(view.findViewById(R.id.fecc_layout), conversationDelegate);
        callInProgressLayout = ViewUtils.requireViewByIdOrThrow(view, R.id.call_in_progress);
        final FrameLayout participantContainer = ViewUtils.requireViewByIdOrThrow(view, R.id.participant_container);
        // On layouts whose resource flag hides the participant title, adding the participant list
        // hides the toolbar and call layout. Removing it always shows both again.
        participantContainer.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onChildViewAdded",
                        "participants layout add to layout");
                if (!getResources().getBoolean(R.bool.show_tablet_participant_title)) {
                    remoteInfoToolbar.setVisibility(View.GONE);
                    callInProgressLayout.setVisibility(View.GONE);
                    Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onChildViewAdded",
                            "participants layout attach to layout for phone");
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                remoteInfoToolbar.setVisibility(View.VISIBLE);
                callInProgressLayout.setVisibility(View.VISIBLE);
                Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onChildViewRemoved",
                        "participants layout removed from layout");
            }
        });
        // Runs once after the first layout pass, because the listener removes itself. The isAdded
        // check skips the relayout if the fragment has already been detached.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (isAdded()) {
                    relayoutSelfView(false);
                }
            }
        });
        updateDvoProgressDialog();
        // A call that is already held or parked starts in hold mode; later transitions go through
        // onVoiceCallStateChanged.
        if (conversationDelegate.isOnHold() || conversationDelegate.isOnParked()) {
            callStateHandler.enterHoldMode();
        }
        updateIndicatorView();
        keepScreenOn();
        // Hides the self view when content is already being shared, by way of this fragment's
        // ViewToggle subscriber.
        if (conversationDelegate.isContentSharing()) {
            EventBus.getDefault().post(new ViewToggle(false));
        }
        registerListeners();
        conversationDelegate.addParticipantListener(this);
        conversationDelegate.addConnectionListener(this);
        conversationDelegate.addKeyEventListener(this);
        // After recreation, the participant-list icons are synced to the restored child fragment
        // and the flagged participants.
        if (savedInstanceState != null) {
            callMenuHelper.setParticipantListIcon(hasParticipantFragment());
            callMenuHelper.setParticipantListAltIcon(!conversationDelegate.getFlaggedParticipants().isEmpty());
        }
        // A call still preparing shows the touch-blocking preparing overlay and posts IntValue(0);
        // onPreparingChanged updates both later.
        if (conversationDelegate.isPreparing()) {
            preparingLayout.setVisibility(View.VISIBLE);
            EventBus.getDefault().post(new IntValue(0));
        }
        updateCallPinLayout();
    }

    public TelephonyConversationDelegate getConversationDelegate() {
        return conversationDelegate;
    }

    /**
     * The layout menu item is always updated; the switcher selection is synced only while no
     * content is shared.
     */
    @Override
    public void onLayoutChanged() {
        callMenuHelper.updateLayoutItem(conversationDelegate);
        if (!conversationDelegate.isContentSharing()) {
            updateLayoutSwitcherState();
        }
    }

    @Override
    public void onVideoDirectionChanged(TelephonyVideoDirection videoDirection, String telephonyConvId) {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onVideoDirectionChanged", "mTelephonyConvId:%s, conversationId:%s",
                conversationId, telephonyConvId);
        // Any direction other than disabled turns the video-direction flag on. This method never
        // turns it back off.
        if (videoDirection != TelephonyVideoDirection.VideoEnableMode_Disabled) {
            conversationDelegate.getCallFlags().setVideoDirectionEnabled(true);
        }
        updateIndicatorView();
        selfView.refreshVisibility(conversationDelegate);
        callMenuHelper.refresh(conversationDelegate);
        controlBar.refreshVideoState();
    }

    /**
     * The PIN input is cleared on every result. Only a valid PIN brings video back; an invalid one
     * keeps the PIN layout showing for another try.
     */
    @Override
    public void onSetPinResultChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onSetPinResultChanged", "");
        boolean pinInvalid = conversationDelegate.isPinInvalid();
        pinLayout.resetInput();
        if (!pinInvalid) {
            pinLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the mute indicator from the callback value alone, without the hold and park masking.
     */
    @Override
    public void onMuteChanged(boolean isAudioMute, String telephonyConvId) {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onAudioMuteChanged", "mTelephonyConvId:%s, conversationId:%s, isAudioMute:%b",
                this.conversationId, telephonyConvId, isAudioMute);
        indicatorLayout.setMuteAudioIndicator(isAudioMute);
        controlBar.setAudioMuted(isAudioMute);
    }

    /**
     * Indicators, menu and controls are refreshed every time; the video layout is reset only while
     * the app is in the foreground.
     */
    @Override
    public void onRemoteVideoActiveChanged(boolean populationVideoStatus, String telephonyConvId) {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onRemoteVideoActiveChanged",
                "mTelephonyConvId:%s, conversationId:%s", conversationId, telephonyConvId);
        updateIndicatorView();
        callMenuHelper.refresh(conversationDelegate);
        controlBar.refresh();
        if (JabberUtils.isAppForeground()) {
            resetVideoLayout();
        }
    }

    /**
     * Re-evaluates the flagged-participants icon, then posts IntValue(3) followed by IntValue(1).
     */
    @Override
    public void onParticipantListChanged() {
        callMenuHelper.setParticipantListAltIcon(!conversationDelegate.getFlaggedParticipants().isEmpty());
        EventBus.getDefault().post(new IntValue(3));
        EventBus.getDefault().post(new IntValue(1));
    }

    @Override
    public void onVideoOnChanged(boolean isVideoOn) {
    }

    /**
     * Asks the proximity manager to try dimming only when the request says the dim state changed.
     */
    @Override
    public void onDimRequested(boolean isDimChanged) {
        if (isDimChanged) {
            ProximityDimManager.getInstance(getActivity()).tryDim(getActivity());
        }
    }

    /**
     * A connection error turns full-screen on. Tips are shown and the regular layout used only
     * while the control bar is visible; otherwise the corner layout is applied without tips.
     * UDTEvent.None hides the tips and turns full-screen off. Other events change nothing.
     */
    @Override
    public void onUDTChanged() {
        final UDTEvent udtEvent = conversationDelegate.getUdtEvent();
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onUDTChanged", "UDT event = " + udtEvent.toString());
        if (udtEvent == UDTEvent.ConnectionError && udtTipsContainer != null) {
            callStateHandler.setFullScreenEnabled(true);
            if (controlBar.isShowing() && videoLayout != null) {
                udtTipsContainer.setVisibility(View.VISIBLE);
                layoutSelfView(false, videoLayout.getWidth());
            } else {
                if (videoLayout != null) {
                    layoutSelfView(true, videoLayout.getWidth());
                }
            }
        } else if (udtEvent == UDTEvent.None && udtTipsContainer != null){
            udtTipsContainer.setVisibility(View.GONE);
            callStateHandler.setFullScreenEnabled(false);
        }
    }

    /**
     * True starts video and false stops it, but neither happens while the call is preserved or
     * network-lost. The proximity dim handling in onDimChanged uses this to stop and restart
     * video.
     */
    public void setAutoMuteState(boolean isAutoMute) {
        boolean isInCallPreserved = conversationDelegate.isInCallPreservation();
        boolean isInNetworkLost = conversationDelegate.isInNetworkLost();
        boolean isInHold = isInCallPreserved || isInNetworkLost;
        if (!isInHold) {
            if (isAutoMute) {
                conversationDelegate.startVideo();
            } else {
                conversationDelegate.stopVideo();
            }
        }
    }

    /**
     * Preservation and network loss are treated as one flag for the UI refresh. A LocalNetworkLost
     * event while the call is still OffHook or RingOut ends the call.
     */
    @Override
    public void onCallPreservationChanged(CallPreservationEvent callPreservationEvent, String phoneNumber) {
        boolean isInCallPreservation = conversationDelegate.isInCallPreservation();
        boolean isInNetworkLost = conversationDelegate.isInNetworkLost();
        VoiceCallState voiceCallState = conversationDelegate.getCallState();

        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onCallPreservationChanged",
                "ConvId : %s,  Event : %s, call state : %s, isInCallPreservation : %b, isInNetworkLost : %b",
                phoneNumber, callPreservationEvent, voiceCallState, isInCallPreservation, isInNetworkLost);

        handleCallPreservation(isInCallPreservation || isInNetworkLost);
        remoteInfoToolbar.updateChronoBar2(conversationDelegate);
        selfView.refreshVisibility(conversationDelegate);

        if (CallPreservationEvent.LocalNetworkLost.equals(callPreservationEvent)) {
            if (voiceCallState == VoiceCallState.OffHook || voiceCallState == VoiceCallState.RingOut) {
                conversationDelegate.endCall();
            }
        }
    }

    /**
     * Headset-hook presses in the first 1500 ms after onCreate are ignored. Later, an ACTION_DOWN
     * ends the call. Example: a press at 900 ms does nothing; a press at 2000 ms hangs up.
     */
    @Override
    public void onKeyDown(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
            long duration = SystemClock.elapsedRealtime() - startTime;
            boolean isCallValidated = ( duration < 1500L );
            if (event.getAction() == KeyEvent.ACTION_DOWN && !isCallValidated) {
                if (null != conversationDelegate) {
                    conversationDelegate.endCall();
                }
            }
        }
    }

    /**
     * Logs the FECC capabilities, refreshes the menu, and refreshes the layout switcher when
     * conference layouts are not supported. It then updates the timer bar and control
     * capabilities, and may show the video FTE overlay once video control becomes available.
     */
    @Override
    public void onCapabilitiesChanged() {
        Logger.info(Logger.LoggerModule.FECC, this, "Capabilities Changed", "FECC : %b, TiltUp : %b, TiltDown : %b, PanLeft : %b, PanRight : %b, ZoomIn : %b, ZoomOut : %b",
                conversationDelegate.isFeccSupported(),conversationDelegate.canTiltUp(),conversationDelegate.canTiltDown(),conversationDelegate.canPanLeft(),conversationDelegate.canPanRight(),conversationDelegate.canZoomIn(),conversationDelegate.canZoomOut());
        callMenuHelper.refresh(conversationDelegate);
        if (!conversationDelegate.isConferenceLayoutSupported()) {
            refreshLayoutSwitcher();
        }
        if (remoteInfoToolbar != null) {
            remoteInfoToolbar.updateChronoBar2(conversationDelegate);
        }
        controlBar.refreshCapabilities();
        if (conversationDelegate.isVideoControlAvailable() && !acfteShown) {
            showAcfteIfNeeded();
        }
    }

    @Override
    public void onAssociationChanged(TelephonyConversationAssociationType associationType, String telephonyConvId) {
    }

    /**
     * Only bridge updates for this conversation refresh the timer bar and the control bar's bridge
     * state.
     */
    @Override
    public void onBridgeUpdated(String bridgeId) {
        if (conversationId.equals(bridgeId)) {
            remoteInfoToolbar.updateChronoBar2(conversationDelegate);
            controlBar.refreshBridge();
        }
    }

    /**
     * Every state first refreshes the timer bar, menu, self view, controls, resume button, video
     * layout and title. Then each state gets its own handling. Connected shows the ongoing-call
     * notification, closes the DVO dialog, leaves hold mode, claims audio focus and may show the
     * FTE overlay. Preservation is checked separately after the chain, and indicators are always
     * updated last.
     */
    @Override
    public void onVoiceCallStateChanged(VoiceCallState voiceCallState, String telephonyConvId) {
        Logger.LoggerModule module = Logger.LoggerModule.TELEPHONY;
        Logger.debug(module, this, "onCallStateChanged", "callState %s  id : %s", voiceCallState, telephonyConvId);
        remoteInfoToolbar.updateChronoBar2(conversationDelegate);
        callMenuHelper.refresh(conversationDelegate);
        selfView.refreshVisibility(conversationDelegate);
        controlBar.refresh();
        // The resume button is visible only while the call is on hold.
        ViewUtils.setVisibleOrGone(requireView().findViewById(R.id.call_resume), conversationDelegate.isOnHold());
        resetVideoLayout();
        updateTitle();
        if (voiceCallState.equals(VoiceCallState.Connected)) {
            NotificationHelper.showOngoingCallNotification(getContext(), telephonyConvId);
            refreshCallState();
            if (conversationDelegate.isDvoCall()) {
                dismissDvoProgressDialog();
            }
            EventBus.getDefault().post(new IntValue(1));
            callStateHandler.exitHoldMode();
            ensureAudioActive();
            showAcfteIfNeeded();
        } else if (voiceCallState.equals(VoiceCallState.OnHook)) {
            Logger.debug(module, this, "onCallStateChanged", "OnHook id : %s", telephonyConvId);
            hideCallControls();
            JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().setCallStateDirty(true);
            // A transferred flag shows a one-time toast on hang-up and is then cleared, so a later
            // OnHook does not repeat it.
            if (conversationDelegate.getCallFlags().isTransferred()) {
                ToastHelper.makeErrorToastFromResource(getActivity(), R.string.call_transferred, Toast.LENGTH_LONG).show();
                conversationDelegate.getCallFlags().setTransferred(false);
            }
            if (conversationDelegate.isDvoCall()) {
                dismissDvoProgressDialog();
            }
            refreshCallState();
        } else if (voiceCallState.equals(VoiceCallState.Parked)
                || voiceCallState.equals(VoiceCallState.ParkRevert)
                || voiceCallState.equals(VoiceCallState.ParkRetrieved)) {
            Logger.debug(module, this, "onCallStateChanged", "CallPark id : %s", telephonyConvId);
            refreshCallState();
            hideCallControls();
            callStateHandler.enterHoldMode();
        } else if (voiceCallState.equals(VoiceCallState.Hold)
                || voiceCallState.equals(VoiceCallState.HoldRevert)) {
            refreshCallState();
            hideCallControls();
            callStateHandler.enterHoldMode();
            JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().setCallStateDirty(true);
        } else if (voiceCallState.equals(VoiceCallState.Busy)
                || voiceCallState.equals(VoiceCallState.Proceed)
                || voiceCallState.equals(VoiceCallState.ReOrder)) {
            // For a DVO call, Busy, Proceed and ReOrder count as a failed callback: the call is
            // ended, the dialog closed and the error activity started. For any call, ringback
            // stops if the audio route state says so.
            if (conversationDelegate.isDvoCall()) {
                Logger.debug(module, this, "onCallStateChanged", "DVO failed id : %s", telephonyConvId);
                conversationDelegate.endCall();
                dismissDvoProgressDialog();
                startDvoErrorActivity();
            }
            if (AudioRouteState.shouldStopRingback()) {
                stopRingback();
            }
        } else if (voiceCallState.equals(VoiceCallState.RingOut)) {
            if (conversationDelegate.isDvoCall()) {
                Logger.debug(module, this, "onCallStateChanged", "DVO RingOut id : %s", telephonyConvId);
                showDvoProgressDialog();
            }
            if (AudioRouteState.shouldStopRingback()) {
                stopRingback();
            }
        }

        if (VoiceCallState.Preservation.equals(voiceCallState)) {
            handleCallPreservation(true);
        }
        updateIndicatorView();
    }

    /**
     * The null checks let this run before the view exists. The visible participant list and the
     * host-assignment dialog, found by tag, get the same delta. When someone was removed, the icon
     * is re-derived from the highlighted participants.
     */
    @Override
    public void onParticipantsChanged(TelephonyConversationParticipantVector addedParticipantsVector, TelephonyConversationParticipantVector removedParticipantsVector, String telephonyConvId) {
        if (null != callMenuHelper) {
            callMenuHelper.refresh(conversationDelegate);
        }
        if (null != remoteInfoToolbar) {
            remoteInfoToolbar.updateChronoBar2(conversationDelegate);
        }
        resetVideoLayout();
        updateTitle();
        CallParticipantFragment callFragment = (CallParticipantFragment) getChildFragmentManager().findFragmentByTag("callParticipantFragmentTag");
        AssignHostDialogFragment assignHostFragment = (AssignHostDialogFragment) getParentFragmentManager().findFragmentByTag("ParticipantListDialog");
        if (callFragment != null) {
            callFragment.onParticipantsUpdated(addedParticipantsVector, removedParticipantsVector, telephonyConvId);
        }
        if (assignHostFragment != null) {
            assignHostFragment.onParticipantsChanged(addedParticipantsVector, removedParticipantsVector, telephonyConvId);
        }
        if ((removedParticipantsVector != null) && (!removedParticipantsVector.isEmpty())) {
            callMenuHelper.setParticipantListAltIcon(!conversationDelegate.getHighlightedParticipants().isEmpty());
        }
    }

    @Override
    public void onFlaggedParticipantChanged(ParticipantData participantData) {
        callMenuHelper.setParticipantListAltIcon(!conversationDelegate.getFlaggedParticipants().isEmpty());
    }

    @Override
    public void onHostDetectionChanged(boolean isHostDetectionFailed) {
        callMenuHelper.updateActionBarIcon();
    }

    @Override
    public void onHighlightedParticipantChanged(ParticipantData participantData) {
        callMenuHelper.setParticipantListAltIcon(!conversationDelegate.getHighlightedParticipants().isEmpty());
    }

    @Override
    public void onFlaggedParticipantUpdated(ParticipantData participantData) {
        callMenuHelper.setParticipantListAltIcon(!conversationDelegate.getFlaggedParticipants().isEmpty());
    }

    @Override
    public void onConferenceNotifyChanged() {
        // Only remote mute and unmute notifications act. They post IntValue(3) then IntValue(1)
        // and set the control bar's remote-muted state; other values are ignored.
        ConferenceNotify conferenceNotify = conversationDelegate.getConferenceNotify();
        if (conferenceNotify == ConferenceNotify.MuteByRemote
            || conferenceNotify == ConferenceNotify.UnmuteByRemote) {
            EventBus.getDefault().post(new IntValue(3));
            EventBus.getDefault().post(new IntValue(1));
            final boolean toMute = conferenceNotify == ConferenceNotify.MuteByRemote;
            controlBar.setRemoteMuted(toMute);
        }
    }

    @Override
    public void onPreparingChanged() {
        // Shows or hides the preparing overlay and posts IntValue(0) while preparing or
        // IntValue(1) once done.
        if (conversationDelegate.isPreparing()) {
            ViewUtils.setVisibleOrGone(preparingLayout, true);
            EventBus.getDefault().post(new IntValue(0));
        } else {
            ViewUtils.setVisibleOrGone(preparingLayout, false);
            EventBus.getDefault().post(new IntValue(1));
        }
    }

    @Override
    public void onParticipantDataChanged(ParticipantData participantData) {
    }

    @Override
    public void onHighlightedParticipantUpdated(ParticipantData participantData) {
        callMenuHelper.setParticipantListAltIcon(!conversationDelegate.getHighlightedParticipants().isEmpty());
    }

    @Override
    public void onLocalVideoActiveChanged(boolean isLocalVideoActive, String conversationId) {
        // Events for other conversations are ignored.
        if (!TextUtils.equals(conversationId, this.conversationId)) {
            return;
        }

        final boolean isBackground = !JabberUtils.isAppForeground() || !JabberUtils.isActivityInForeground(getContext());
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onLocalVideoActiveChanged",
                "mTelephonyConvId:" + this.conversationId + " conversationId:"
                + conversationId + " isLocalVideoActive:" + isLocalVideoActive
                + " isBackground:" + isBackground);

        // On phones, proximity dimming, if currently enabled, is switched off while local video is
        // active.
        if (!isTablet() && ProximityDimManager.getInstance(getActivity()).isEnabled()) {
            ProximityDimManager.getInstance(getActivity()).setEnabled(!isLocalVideoActive);
        }

        controlBar.refresh();
        selfView.refreshVisibility(conversationDelegate);
        callMenuHelper.refresh(conversationDelegate);

        // If local video becomes active while the app or activity is in the background, video is
        // stopped at once and marked as paused in the background.
        if (isLocalVideoActive && isBackground) {
            JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager().setVideoPausedInBackground(true);
            conversationDelegate.stopVideo();
        }
    }

    @Override
    public void onDimChanged(boolean dim) {
        // Synchronized on the fragment so overlapping dim changes apply in order. On dim, self
        // video that is on while the device is not near is stopped, proximity disabled and near
        // set; IntValue(0) follows. On undim, a near flag set that way restarts video, re-enables
        // proximity and clears near; IntValue(1) follows.
        synchronized (this) {
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onDimChanged", "dim = %b , ifSelfVideoStopWhenDim = %b", dim, ProximityDimManager.getInstance(getActivity()).isNear());
            if (dim) {
                if (conversationDelegate != null && (conversationDelegate.isSelfVideoOn() || ProximityDimManager.getInstance(getActivity()).isEnabled())) {
                    if (!ProximityDimManager.getInstance(getActivity()).isNear() && conversationDelegate.isSelfVideoOn()) {
                        setAutoMuteState(false);
                        ProximityDimManager.getInstance(getActivity()).setEnabled(false);
                        ProximityDimManager.getInstance(getActivity()).setNear(true);
                    }
                }
                EventBus.getDefault().post(new IntValue(0));
            } else {
                if (ProximityDimManager.getInstance(getActivity()).isNear() && conversationDelegate != null) {
                    setAutoMuteState(true);
                    ProximityDimManager.getInstance(getActivity()).setEnabled(true);
                    ProximityDimManager.getInstance(getActivity()).setNear(false);
                }
                EventBus.getDefault().post(new IntValue(1));
            }
        }
    }

    @Override
    public void onPinRequiredChanged() {
        updateCallPinLayout();
    }

    /**
     * Refreshing call state here amounts to hiding the call toast.
     */
    public void refreshCallState() {
        hideToastMessage();
    }

    /**
     * Status 1, 0, 2 and 3 each show their own string resource; any other status shows nothing.
     * IntValue(0) is posted for every status, including unmapped ones.
     */
    public void showCallStateMessage(int status) {
        if (status == 1) {
            this.showToastMessage(R.string.resume_to_hold);
        } else if (status == 0) {
            this.showToastMessage(R.string.hold_to_resume);
        } else if (status == 2) {
            this.showToastMessage(R.string.call_park_placing);
        } else if (status == 3) {
            this.showToastMessage(R.string.call_park_reverting);
        }
        EventBus.getDefault().post(new IntValue(0));
    }

    @Override
    public void onParkedDirectoryNumberChanged(String parkDirectoryNumber, String telephonyConvId) {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onParkedDirectoryNumberChanged",
                "parkedDirectoryNumber %s  id : %s", parkDirectoryNumber, telephonyConvId);
        // Acts only for this conversation and a non-null number, refreshing the timer bar and
        // title.
        if (conversationId.equals(telephonyConvId) && parkDirectoryNumber != null) {
            remoteInfoToolbar.updateChronoBar2(conversationDelegate);
            updateTitle();
        }
    }

    @Override
    public void onIsRemoteSharingChanged(boolean isRemoteSharing, final String telephonyConvId) {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onIsRemoteSharingChanged", ": [%s]", isRemoteSharing);
        // Ignores sharing changes for other conversations.
        if (!TextUtils.equals(telephonyConvId, conversationDelegate.getConversationId())) {
            return;
        }
        callMenuHelper.refresh(conversationDelegate);
        updateIndicatorView();
        if (isRemoteSharing) {
            // When sharing starts and conference layouts are supported, the current layout's
            // integer value is saved in phone config and Fullscreen is posted. When sharing stops,
            // the saved value is converted back and posted. Both posts return to
            // onEvent(ConferenceLayout).
            if (conversationDelegate.isConferenceLayoutSupported()) {
                JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().setActiveControlLayout(conversationDelegate.getConferenceLayout().swigValue());
                EventBus.getDefault().post(ConferenceLayout.Fullscreen);
            }
            EventBus.getDefault().post(new ViewToggle(false));
        } else {
            if (conversationDelegate.isConferenceLayoutSupported()) {
                int layout = JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().getActiveControlLayout();
                EventBus.getDefault().post(ConferenceLayout.swigToEnum(layout));
            }
            selfView.refreshVisibility(conversationDelegate);
        }
        refreshLayoutSwitcher();
        setVideoSharing(isRemoteSharing);
        callMenuHelper.updateLayoutItem(conversationDelegate);
    }

    @Override
    public void onConferenceChanged(boolean isConference, String telephonyConvId) {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onConferenceChanged", "onConferenceChanged: %b", isConference);
        resetVideoLayout();
        if (null != remoteInfoToolbar) {
            remoteInfoToolbar.updateChronoBar2(conversationDelegate);
        }
    }

    /**
     * Any non-zero observer state dismisses an open send-to-mobile dialog; state 0 leaves it as it
     * is.
     */
    @Override
    public void onStateChanged(int state) {
        if (state != 0) {
            SendToMobileDialog.dismissExisting(getChildFragmentManager());
        }
    }

    @Override
    public void onBandwidthChanged(String bwString) {
    }

    /**
     * Inflates through the menu helper, then refreshes items for the delegate and sets the
     * flagged-participants icon.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        callMenuHelper.inflateMenu(menu, inflater);
        callMenuHelper.refresh(conversationDelegate);
        callMenuHelper.setParticipantListAltIcon(!conversationDelegate.getFlaggedParticipants().isEmpty());
    }

    @Override
    public void onAudioDeviceChanged(AudioServiceManager.AudioDevice currentDevice) {
        callMenuHelper.updateActionBarIcon();
    }


    /**
     * These observer and dim callbacks need no handling here.
     */
    @Override public void onCallStateStarted() {}
    @Override public void onCallStateStopped() {}
    @Override public void onCallStateReset() {}
    @Override public void onProximityChanged(boolean near) {}

    /**
     * Skipped when there is no view, which is the case during onCreate, so status messages posted
     * then are not shown.
     */
    private void showToastMessage(int resId) {
        if (getView() != null) {
            ViewUtils.<CallToastLayout>requireViewByIdOrThrow(getView(), R.id.call_control_toast).showMessage(getString(resId));
        }
    }

    /**
     * Hides the toast by visibility only; a later showMessage is expected to make it visible
     * again.
     */
    private void hideToastMessage() {
        if (getView() != null) {
            getView().findViewById(R.id.call_control_toast).setVisibility(View.GONE);
        }
    }
}
