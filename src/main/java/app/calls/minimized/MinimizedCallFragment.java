/*
 * Shows up to two minimized call bars for the telephony controller's current conversations and
 * keeps them in step with telephony events. Service callbacks and per-conversation callbacks
 * mostly funnel into scheduleUpdate, which cancels any pending post on the shared Handler and
 * reposts updateRedbarRunnable. The runnable detaches conversation listeners and re-reads the
 * first two conversation IDs. It inflates a bar's ViewStub the first time that slot has a call,
 * pushes each call into its ConnectedCallHolder, then reattaches listeners to the new calls.
 * Microphone permission requests from a bar go through permissionLauncher, and onPermissionResult
 * feeds the outcome back to the connected bar.
 */
package app.calls.minimized;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;

import com.cisco.im.intune.R;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.telephonyservicemodule.CallPreservationEvent;
import com.cisco.jabber.jcf.telephonyservicemodule.RingtoneVolume;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyAuthenticationStatus;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationAssociationType;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationParticipantVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationRequestFailureReasonCode;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionFailureReason;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionStatus;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyVideoDirection;
import com.cisco.jabber.jcf.telephonyservicemodule.VoiceCallState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.CallLauncher;
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate;
import com.cisco.jabber.service.telephony.TelephonyController;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.PermissionUtils;
import com.google.android.material.snackbar.Snackbar;

import app.compat.ActivityFinder;
import app.startup.BaseFragment;
import app.telephony2.TelephonyConversationListener;
import app.telephony2.TelephonyServiceListener;

import java.util.List;

import kotlin.Unit;

public class MinimizedCallFragment extends BaseFragment implements TelephonyServiceListener,
        TelephonyConversationListener {
    /**
     * Static, so one Handler and its queue are shared by every instance;
     * removeCallbacksAndMessages(null) here clears posts made by any instance. The no-argument
     * constructor binds it to the looper of whichever thread first initializes this class.
     */
    private static Handler updateHandler = new Handler();
    /**
     * Registered while the fragment is being constructed; results arrive in onPermissionResult.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher = PermissionUtils.registerFragmentPermissionLauncher(this, this::onPermissionResult);
    private CallCountListener callCountListener;
    /**
     * Each holder stays null until its slot first has a call and its stub is inflated, and is
     * reset to null in onDestroyView.
     */
    private ConnectedCallHolder firstHolder;
    private ConnectedCallHolder secondHolder;
    /**
     * The first and second conversations in the controller's ID order, replaced on every
     * refreshCalls; null when that slot has no call.
     */
    private TelephonyConversationDelegate firstCall;
    private TelephonyConversationDelegate secondCall;

    private final Runnable updateRedbarRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable is posted with a delay and may run after the fragment is detached, when
            // getView() would no longer return this fragment's view.
            if (!isAdded()) {
                return;
            }

            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "updateRedbarRunnable", null);
            // Listeners come off the old delegates before refreshCalls replaces firstCall and
            // secondCall, and go back on the new ones at the end, so ended conversations stop
            // calling this fragment.
            removeDelegateListeners();
            View minimized;

            refreshCalls();

            if (firstCall != null) {
                if (firstHolder != null) {
                    firstHolder.updateInfo(firstCall);
                } else {
                    // A ViewStub leaves the hierarchy once inflated, so it is looked up and
                    // inflated only while firstHolder is null; a second lookup would find nothing.
                    minimized = ((ViewStub) getView().findViewById(R.id.call1_minimized_stub)).inflate();
                    createFirstHolder(minimized);
                    firstHolder.updateInfo(firstCall);
                }
            } else {
                // With no call in this slot the bar is hidden through updateInfo(null), but the
                // holder is kept so the next call reuses the inflated view.
                if (firstHolder != null)
                    firstHolder.updateInfo(null);
            }

            if (secondCall != null) {
                if (secondHolder != null) {
                    secondHolder.updateInfo(secondCall);
                } else {
                    minimized = ((ViewStub) getView().findViewById(R.id.call2_minimized_stub)).inflate();
                    createSecondHolder(minimized);
                    secondHolder.updateInfo(secondCall);
                }
            } else {
                if (secondHolder != null)
                    secondHolder.updateInfo(null);
            }

            addDelegateListeners();
        }
    };


    private void addDelegateListeners() {
        if (firstCall != null)
            firstCall.addConversationListener(this);
        if (secondCall != null)
            secondCall.addConversationListener(this);
    }

    private void registerCallListener() {
        JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().addServiceListener(this);
    }

    /**
     * Checks the first slot before the second, so when both calls are connected the first bar is
     * returned; null when neither is connected.
     */
    private ConnectedCallHolder getConnectedHolder() {
        if (firstCall != null && firstCall.getVoiceCallState().equals(VoiceCallState.Connected)) {
            return firstHolder;
        }
        if (secondCall != null && secondCall.getVoiceCallState().equals(VoiceCallState.Connected)) {
            return secondHolder;
        }
        return null;
    }

    private void createFirstHolder(View minimized) {
        firstHolder = new ConnectedCallHolder();
        firstHolder.bind(minimized, firstCall, this);
    }

    private void createSecondHolder(View minimized) {
        secondHolder = new ConnectedCallHolder();
        secondHolder.bind(minimized, secondCall, this);
    }

    /**
     * When granted, re-runs the bar's mute tap with the button's current checked state. When
     * denied, shows a snackbar and forces the bar's mute toggle to checked, matching how a missing
     * permission is shown. Returns Unit for the launcher callback.
     */
    private Unit onPermissionResult(Boolean granted) {
        if (granted) {
            ConnectedCallHolder holder = getConnectedHolder();
            if (holder != null) {
                holder.onMuteTapped();
            }
        } else {
            ActivityFinder.showSnackbar(getActivity(), getView(), R.string.permission_microphone_not_granted, Snackbar.LENGTH_LONG);
            RedBarHolder holder = getConnectedHolder();
            if (holder != null) {
                holder.setMuted(true);
            }
        }
        return Unit.INSTANCE;
    }


    /**
     * New instance.
     *
     * @return the minimized call fragment
     */
    public static MinimizedCallFragment newInstance() {
        return new MinimizedCallFragment();
    }

    private void removeDelegateListeners() {
        if (firstCall != null)
            firstCall.removeConversationListener(this);
        if (secondCall != null)
            secondCall.removeConversationListener(this);
    }

    private void unregisterCallListener() {
        JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().removeServiceListener(this);
    }

    @Override
    public void onCallCleared() {
    }

    @Override
    public void onConversationsChanged(TelephonyConversationVector telephonyConversations, TelephonyConversationVector telephonyConversations1) {
    }

    @Override
    public void onVideoDirectionChanged(TelephonyVideoDirection telephonyVideoDirection, String s) {
    }

    @Override
    public void onLineCountChanged(int i) {

    }

    @Override
    public void onRingtoneVolumeChanged(int ringState, RingtoneVolume ringtoneVolume, String s) {
        // Only ringState 1 acts: audio is reset before the reverting ringtone starts; every other
        // value is ignored.
        if (ringState == 1) {
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onRingStart", "Play Reverting RingTone : %s", s);

            JcfServiceManager.getInstance().getAudioServiceManager().resetAudio();
            JcfServiceManager.getInstance().getRingtoneManager().playRevertingRingtone();
        }
    }

    @Override public void onErrorChanged(String error, String conversationId) {}

    @Override
    public void onAssociationChanged(TelephonyConversationAssociationType telephonyConversationAssociationType, String s) {
    }

    @Override
    public void onPhoneNumberChanged(String s) {
    }

    @Override
    public void onRegistrationChanged(boolean b, String s) {
    }

    @Override
    public void onConversationCreated() {
    }

    @Override
    public void onCallPreservationChanged(CallPreservationEvent callPreservationEvent, String s) {
    }

    @Override
    public void onConferenceStarted() {
    }

    @Override
    public void onAutoAnswerChanged(boolean b, String s) {

    }


    @Override
    public void onConversationListChanged(TelephonyConversationVector telephonyConversations, TelephonyConversationVector telephonyConversations1) {
        // List changes only schedule a delayed refresh; the passed vectors are not read, since
        // refreshCalls re-queries the controller.
        scheduleUpdate(false);
    }

    @Override
    public void onServiceReset() {

    }

    @Override
    public void onAuthenticationChanged(TelephonyAuthenticationStatus telephonyAuthenticationStatus) {

    }

    @Override
    public void onConnectionStatusChanged2(TelephonyDeviceConnectionStatus telephonyDeviceConnectionStatus) {
    }

    @Override
    public void onCapabilitiesChanged(boolean b, boolean b1) {

    }

    @Override
    public void onCallIdChanged(String s) {

    }

    @Override
    public void onMuteChanged(boolean b, String s) {
        scheduleUpdate(false);

    }
    @Override
    public void onEnabledChanged(boolean isMeetingReady, String conversationId) {

        // Schedules a refresh, then starts the ringtone when the flag is true and stops it when
        // false.
        scheduleUpdate(false);

        if (isMeetingReady) {
            JcfServiceManager.getInstance().getRingtoneManager().startRingtone();
        } else {
            JcfServiceManager.getInstance().getRingtoneManager().stopRingtone();
        }
    }

    @Override
    public void onRecordingChanged(boolean b, String s) {

    }

    @Override
    public void onVoiceCallStateChanged(VoiceCallState voiceCallState, String s) {
        scheduleUpdate(false);

    }

    @Override
    public void onHoldChanged(boolean b, String s) {
        scheduleUpdate(false);
    }

    @Override
    public void onParticipantsChanged(TelephonyConversationParticipantVector telephonyConversationParticipants, TelephonyConversationParticipantVector telephonyConversationParticipants1, String s) {
        scheduleUpdate(false);
    }

    @Override
    public void onDisplayNameChanged(String s) {
        scheduleUpdate(false);

    }

    @Override
    public void onConnectionFailed(TelephonyDeviceConnectionFailureReason telephonyDeviceConnectionFailureReason) {

    }

    @Override
    public void onConversationEnded() {

    }

    @Override
    public void onParkedDirectoryNumberChanged(String parkedDirectoryNumber, String id) {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onParkedDirectoryNumberChanged", "parkedDirectoryNumber %s  id : %s", parkedDirectoryNumber,  id);
        // A null parked number triggers no refresh.
        if(parkedDirectoryNumber != null) {
            scheduleUpdate(false);
        }
    }

    @Override
    public void onConversationChanged() {
        scheduleUpdate(false);
    }

    @Override
    public void onVideoStateChanged(boolean b, String s) {

    }

    @Override
    public void onConversationRequestFailed(TelephonyConversationRequestFailureReasonCode telephonyConversationRequestFailureReasonCode, String s) {

    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // The count listener is only set when the host activity implements it; otherwise
        // refreshCalls reports nothing.
        if (activity instanceof CallCountListener) {
            callCountListener = (CallCountListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.call_in_progress_minimized, container, false);

        // addDelegateListeners here reattaches to calls remembered from a previous view; on first
        // creation both are null and nothing is added.
        registerCallListener();
        addDelegateListeners();

        return root;
    }

    @Override
    public void onDestroyView() {

        // remove service and  conversation listeners
        unregisterCallListener();
        removeDelegateListeners();
        // Drops the pending refresh so it cannot touch a destroyed view; because the Handler is
        // static this also drops posts from other instances.
        updateHandler.removeCallbacksAndMessages(null);
        // The holders belong to this view, so the next view inflates its own stubs.
        firstHolder = null;
        secondHolder = null;

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A zero delay, so the bars reflect current calls as soon as the fragment starts.
        scheduleUpdate(true);
    }

    /**
     * Notified of the number of current calls.
     */
    public interface CallCountListener {
        /**
         * Receives the number of conversation IDs the controller reports, including any beyond the
         * two shown.
         */
        void onCallCountChanged(int i);
    }


    /**
     * Call bar that opens its own call and requests the microphone permission through this fragment.
     */
    private class ConnectedCallHolder extends RedBarHolder {
        /**
         * Opens the full call screen for this conversation through the application context; a null
         * delegate does nothing.
         */
        protected void openConversation(TelephonyConversationDelegate delegate) {
            if (delegate != null) {
                CallLauncher.launchCallInProgress(JabberApplication.getApplication(), delegate.getConversationId());
            }
        }

        @Override
        protected void onBarTapped() {
            super.onBarTapped();
            openConversation(delegate);
        }

        @Override
        protected void onMuteTapped() {
            super.onMuteTapped();
        }

        @Override
        protected void requestMicPermission() {
            // Uses the enclosing fragment's launcher, so the answer comes back to
            // onPermissionResult, not to this holder.
            permissionLauncher.launch(PermissionUtils.audioPermissions);
        }

        @Override
        protected void onResumeTapped() {
            super.onResumeTapped();
            // Resumes the call before opening its screen, then reports the resume to the call
            // state manager.
            resumeDelegate(delegate);
            openConversation(delegate);

            // Call resume
            JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager().reportResumed(true);
        }


    }

    /**
     * Schedule the next update.
     * @param immediate if true, schedule immediately, otherwise delay by 1 second
     */
    private void scheduleUpdate(boolean immediate) {
        // Cancelling before posting debounces events: three events at 0 ms, 400 ms and 900 ms give
        // a single refresh at 1900 ms.
        updateHandler.removeCallbacksAndMessages(null);
        updateHandler.postDelayed(updateRedbarRunnable, immediate ? 0 : 1000);
    }

    private void refreshCalls() {
        TelephonyController mgr = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController();
        List<String> callList = mgr.getConversationIds();
        firstCall = null;
        secondCall = null;
        // Only the first two non-null delegates are kept. With three IDs, the third is not shown
        // but still counts in callList.size(). A null from getConversation leaves the slot open
        // for the next ID.
        for (String callId : callList) {
            TelephonyConversationDelegate delegate = mgr.getConversation(callId);
            if (firstCall == null) {
                firstCall = delegate;
            } else if (secondCall == null) {
                secondCall = delegate;
            }
        }

        if (callCountListener != null) {
            // An empty list always reports 0. A non-empty list is reported only when the first
            // call exists and is not hidden; otherwise the listener keeps its previous count.
            if (callList.size() > 0) {
                if (firstCall != null && !firstCall.isHidden()) {
                    callCountListener.onCallCountChanged(callList.size());
                }
            } else {
                callCountListener.onCallCountChanged(callList.size());
            }
        }
    }
}
