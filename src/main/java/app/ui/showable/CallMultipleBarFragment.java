/*
 * Shows a compact bar for one call, identified by the CONVERSATION_ID argument that newInstance
 * sets, and keeps it in step with that call. onAttach looks up the conversation delegate,
 * onCreateView binds a RedBarHolder subclass to the view and delegate, and the fragment listens to
 * the delegate only between onResume and onPause, refreshing the bar on resume. Tapping the bar or
 * resuming the call dispatches a FlagMessage with the conversation id, false for a tap and true
 * for resume. Muting may first ask for microphone permission through a launcher registered at
 * construction.
 */
package app.ui.showable;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.telephonyservicemodule.CallPreservationEvent;
import com.cisco.jabber.jcf.telephonyservicemodule.RingtoneVolume;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversation;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationAssociationType;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationParticipantVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyVideoDirection;
import com.cisco.jabber.jcf.telephonyservicemodule.VoiceCallState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.PermissionUtils;
import com.google.android.material.snackbar.Snackbar;

import app.calls.minimized.RedBarHolder;
import app.startup.BaseFragment;
import app.startup.DialogUtils;
import app.compat.ActivityFinder;
import app.state.model.FlagMessage;
import app.telephony2.TelephonyConversationListener;

import kotlin.Unit;

import events.EventDispatcher;

public class CallMultipleBarFragment extends BaseFragment implements TelephonyConversationListener {

    private String conversationId;

    /**
     * Created in onCreateView; listener callbacks that use it only arrive after onResume, which
     * follows.
     */
    private CallBarActionHandler barActions;

    /**
     * Null when the fragment has no arguments; listener registration skips it then.
     */
    private TelephonyConversationDelegate delegate;

    private final ActivityResultLauncher<String[]> permissionLauncher;

    public CallMultipleBarFragment() {
        final CallMultipleBarFragment self = this;
        // The launcher has to be registered before the fragment is created, hence the constructor;
        // results go to onMicPermissionResult.
        permissionLauncher = PermissionUtils.registerFragmentPermissionLauncher(this, granted -> self.onMicPermissionResult(granted));
    }

    @Override
    public void onConversationChanged() {
    }

    @Override
    public void onAssociationChanged(TelephonyConversationAssociationType type, String conversationId) {

    }

    @Override
    public void onHoldChanged(boolean onHold, String conversationId) {

    }

    @Override
    public void onEnabledChanged(boolean enabled, String conversationId) {
        // The bar's mute state is the inverse of the enabled flag: disabled means muted.
        barActions.setMuted(!enabled);
    }

    @Override
    public void onRecordingChanged(boolean status, String conversationId) {

    }

    @Override
    public void onVideoStateChanged(boolean status, String conversationId) {

    }

    @Override
    public void onVideoDirectionChanged(TelephonyVideoDirection direction, String conversationId) {

    }

    @Override
    public void onAutoAnswerChanged(boolean status, String conversationId) {

    }

    @Override
    public void onMuteChanged(boolean status, String conversationId) {

    }

    @Override
    public void onRingtoneVolumeChanged(int state, RingtoneVolume host, String conversationId) {
        // Only state value 1 plays the reverting ringtone and requests audio focus; other values
        // are ignored.
        if (state == 1) {
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onRingStart", "Play Reverting RingTone : %s", conversationId);
            JcfServiceManager.getInstance().getRingtoneManager().playRevertingRingtone();
            JcfServiceManager.getInstance().getAudioServiceManager().requestAudioFocus();
        }
    }

    @Override
    public void onCallIdChanged(String callId) {

    }

    @Override
    public void onErrorChanged(String conversationId, String error) {

    }

    @Override
    public void onConferenceStarted() {

    }

    @Override
    public void onConversationEnded() {

    }

    @Override
    public void onCallCleared() {

    }

    @Override
    public void onConversationCreated() {

    }

    @Override
    public void onVoiceCallStateChanged(VoiceCallState state, String conversationId) {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "MutipleBar onCallStateChanged", "convid %s call state %s", conversationId, state.toString());
        // Call state and display name changes both redraw the bar from the delegate.
        barActions.updateInfo(delegate);
    }

    @Override
    public void onPhoneNumberChanged(String conversationId) {

    }

    @Override
    public void onCallPreservationChanged(CallPreservationEvent event, String callId) {

    }

    @Override
    public void onParticipantsChanged(TelephonyConversationParticipantVector participantsChanged, TelephonyConversationParticipantVector primaryRemoteSourceChanged, String conversationId) {

    }

    @Override
    public void onDisplayNameChanged(String conversationId) {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "MutipleBar OnVoiceMediaDisplayNameChanged", "convid %s", conversationId);
        barActions.updateInfo(delegate);
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);

        Bundle args = getArguments();
        if (args != null) {
            // Argument key must match the one newInstance writes.
            conversationId = args.getString("CONVERSATION_ID");

            delegate = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController()
                    .getConversation(conversationId);
        }

        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onAttach", "CallMultipleBar created with conversation = %s", conversationId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.call_in_progress_multiple, container, false);
        // The bar is bound inside the view with id multiple_call_view_2, not the root.
        initActionBar(contentView.findViewById(R.id.multiple_call_view_2));
        return contentView;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops listening while paused, so no callback touches the bar while the fragment is not
        // resumed.
        unregisterDelegateListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh first so the bar shows current state, then register for further changes.
        refreshBar();
        registerDelegateListener();
        if (delegate != null) {
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "MutipleBar onResume", "convid %s call state %s", delegate.getConversationId(), delegate.getCallState().toString());
        }
    }

    private void registerDelegateListener() {
        if (delegate != null) {
            delegate.addConversationListener(this);
        }
    }

    private void initActionBar(View view) {
        barActions = new CallBarActionHandler();
        barActions.bind(view, delegate, this);
    }

    /**
     * Granted permission replays the mute tap; a denial shows a snackbar and leaves the bar muted.
     * Returns Unit for the Kotlin callback type.
     */
    private Unit onMicPermissionResult(Boolean isGranted) {
        if (isGranted) {
            barActions.onMuteTapped();
        } else {
            ActivityFinder.showSnackbar(getActivity(), getView() ,R.string.permission_microphone_not_granted, Snackbar.LENGTH_LONG);
            barActions.setMuted(true);
        }
        return Unit.INSTANCE;
    }

    /**
     * Stores the conversation id under CONVERSATION_ID, read back in onAttach.
     */
    public static CallMultipleBarFragment newInstance(String conversationId) {
        CallMultipleBarFragment fragment = new CallMultipleBarFragment();
        Bundle args = new Bundle();
        args.putString("CONVERSATION_ID", conversationId);
        fragment.setArguments(args);
        return fragment;
    }

    private void postBarVisibility(boolean isSwitchToMain) {
        // Listeners receive the direction flag together with the conversation id.
        EventDispatcher.getInstance().dispatch(new FlagMessage(isSwitchToMain, conversationId));
    }

    private void unregisterDelegateListener() {
        if (delegate != null) {
            delegate.removeConversationListener(this);
        }
    }

    /**
     * Inner class so bar actions can reach the permission launcher and postBarVisibility of this
     * fragment.
     */
    private class CallBarActionHandler extends RedBarHolder {

        @Override
        protected void onBarTapped() {
            super.onBarTapped();
            postBarVisibility(false);
        }

        /**
         * Positive-button callback of the resume dialog; logs the click and posts a resume.
         */
        private void onResumeConfirmed(DialogInterface dialog, int which) {
            Logger.infoWithTag(Logger.LoggerModule.TELEPHONY, "CallMultipleBarFragment", "onResume", "[Jabber].[UI_ACTION].[CLICK]");
            postBarVisibility(true);
        }

        @Override
        protected void onMuteTapped() {
            super.onMuteTapped();
        }

        @Override
        protected void requestMicPermission() {
            // The result arrives in onMicPermissionResult.
            permissionLauncher.launch(PermissionUtils.audioPermissions);
        }

        /**
         * Runs the base behaviour first, then decides how to resume.
         */
        @Override
        protected void onResumeTapped() {
            super.onResumeTapped();
            // Checks the currently active call, not this fragment's; with no active call nothing
            // more happens.
            TelephonyConversation conversation = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().getActiveConversation();
            if (conversation != null) {
                // A point-to-point active call needs confirmation first, its dialog button reading
                // resume and end; other calls resume at once.
                if (conversation.getIsP2PCall()) {
                    DialogUtils.showDismissableMessage(
                            requireActivity(),
                            requireActivity().getString(R.string.end_current_call),
                            requireActivity().getString(R.string.resume_call_msg),
                            R.string.resume_and_end,
                            this::onResumeConfirmed);
                } else {
                    postBarVisibility(true);
                }
            }
        }
    }

    /**
     * Redraws the bar from the delegate; called on every resume.
     */
    private void refreshBar() {
        barActions.updateInfo(delegate);
    }
}
