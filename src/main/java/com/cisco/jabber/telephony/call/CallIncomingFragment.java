/*
 * Drives the incoming-call screen for one conversation, named by the activity intent's
 * CONVERSATION_ID extra. onViewCreated looks up the telephony delegate, fills in the caller
 * details and buttons, then listens for call state. Answer and decline both stop the ringtone
 * before acting. onDestroyView removes the listener and drops the binding.
 */
package com.cisco.jabber.telephony.call;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.AvatarLoader;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationParticipant;
import com.cisco.jabber.jcf.telephonyservicemodule.VoiceCallState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.CallLauncher;
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate;
import com.cisco.jabber.utils.Logger;

import app.startup.BaseFragment;
import app.telephony2.TelephonyConversationAdapter;
import app.ui.binding.CallIncomingPopupBinding;

/**
 * The ringing call of the incoming-call screen: who calls, and buttons to decline or answer. The
 * screen closes when the call is answered, declined or stops ringing.
 */
public class CallIncomingFragment extends BaseFragment {

    /**
     * Valid only between onCreateView and onDestroyView.
     */
    private CallIncomingPopupBinding binding;
    private TelephonyConversationDelegate conversationDelegate;
    private String conversationId;

    private final TelephonyConversationAdapter callListener = new TelephonyConversationAdapter() {
        @Override
        public void onVoiceCallStateChanged(VoiceCallState state, String id) {
            // Any state but RingIn closes the screen, so no list of the states a call can move to
            // is needed. The id is not checked, because the listener is attached only to this
            // conversation's delegate.
            if (state != VoiceCallState.RingIn) {
                close();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = CallIncomingPopupBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        conversationId = requireActivity().getIntent().getStringExtra("CONVERSATION_ID");
        conversationDelegate = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController()
                .getOrCreateDelegateById(conversationId);
        // With no delegate there is nothing to show, and returning here also keeps the button
        // handlers, which use the delegate, from being installed.
        if (conversationDelegate == null) {
            close();
            return;
        }
        showCaller();
        binding.bottomBinding.leftButtonText.setText(R.string.call_progress_decline);
        binding.bottomBinding.rightButtonText.setText(R.string.call_progress_answer);
        binding.bottomBinding.leftButton.setContentDescription(getString(R.string.call_progress_decline));
        binding.bottomBinding.rightButton.setContentDescription(getString(R.string.call_progress_answer));
        binding.bottomBinding.leftButton.setOnClickListener(v -> declineCall());
        binding.bottomBinding.rightButton.setOnClickListener(v -> answerCall());
        // Registered last; onDestroyView removes it, and only when a delegate was found.
        conversationDelegate.addConversationListener(callListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (conversationDelegate != null) {
            conversationDelegate.removeConversationListener(callListener);
        }
        binding = null;
    }

    private void showCaller() {
        String name = conversationDelegate.getDisplayName();
        String number = conversationDelegate.getRemoteNumber();
        // For name "Ann" and number "5551" the screen shows Ann over 5551. A name equal to the
        // number shows it once with an empty second line, and an empty name shows the unknown
        // string.
        binding.contentBinding.callerName.setText(TextUtils.isEmpty(name) ? getString(R.string.general_unknown_std) : name);
        binding.contentBinding.callerType.setText(TextUtils.equals(name, number) ? "" : number);
        binding.contentBinding.callerStatus.setText(conversationDelegate.isVideoCall()
                ? R.string.call_incoming_video_call : R.string.call_progress_incoming_call);
        binding.contentBinding.callerGroup.setVisibility(View.GONE);
        binding.contentBinding.forwardedForText.setVisibility(View.GONE);
        TelephonyConversationParticipant caller = conversationDelegate.getRemoteParticipant();
        // A missing participant passes a null contact to the avatar loader.
        AvatarLoader.loadContactAvatar(binding.contentBinding.callerImage, caller == null ? null : caller.getContact());
    }

    /**
     * Answers the ringing call and opens the call screen for it.
     */
    public void answerCall() {
        // Covers a call before onViewCreated has set the delegate, or after the lookup failed.
        if (conversationDelegate == null) {
            return;
        }
        Logger.info(Logger.LoggerModule.TELEPHONY, this, "answerCall", conversationId);
        JcfServiceManager.getInstance().getRingtoneManager().stopRingtone();
        conversationDelegate.answer();
        // Launched with the application context, which stays valid after close() finishes this
        // activity.
        CallLauncher.launchCallInProgress(requireContext().getApplicationContext(), conversationId);
        close();
    }

    private void declineCall() {
        Logger.info(Logger.LoggerModule.TELEPHONY, this, "declineCall", conversationId);
        JcfServiceManager.getInstance().getRingtoneManager().stopRingtone();
        // No null check here: the button that calls this is wired only after onViewCreated has
        // confirmed the delegate.
        conversationDelegate.decline();
        close();
    }

    private void close() {
        Activity activity = getActivity();
        // The state listener and a button can both call close, and this check keeps finish from
        // running twice; a detached fragment has no activity.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    @Override
    public boolean isStateSatisfied() {
        return true;
    }
}
