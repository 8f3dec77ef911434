/*
 * Drives a conference bar in a chat screen: a button that escalates the chat to a bridge
 * conference, and a clickable text that joins a Webex meeting. setConversation must be called
 * before the bar is shown or clicked, because getConversation looks up the wrapper by that
 * conversation's ID on every use. setConferenceVisible shows or hides the whole bar and, when
 * showing it, picks the controls to reveal from the wrapper's bridge and Webex states. Both join
 * paths hide the bar; the Webex path waits until the meeting manager reports the launch.
 */
package com.cisco.jabber.im.chat;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.conference.ConversationWrapper;
import app.startup.BaseFragment;
import app.meeting.MeetingManager;
import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.conversationservicemodule.BridgeConferencingState;
import com.cisco.jabber.jcf.conversationservicemodule.ConferenceEscalationType;
import com.cisco.jabber.jcf.conversationservicemodule.WebExConferencingState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.service.telephony.CallLauncher;
import com.cisco.jabber.utils.MeetingUtils;

import java.lang.ref.WeakReference;

public class ConferenceJoinView implements View.OnClickListener {

    private final Button joinConferenceButton;
    private final TextView joinWebexView;
    private final View container;
    /**
     * The activity is held weakly so this view does not keep a finished activity alive;
     * joinWebexConference gives up once the activity has been collected.
     */
    private final WeakReference<Activity> activityRef;
    private final BaseFragment fragment;
    private IMConversation conversation;

    public ConferenceJoinView(Activity activity, View conferenceLayout, BaseFragment fragment) {
        container = conferenceLayout;
        this.activityRef = new WeakReference<>(activity);

        joinConferenceButton = conferenceLayout.findViewById(R.id.join_conference);
        joinConferenceButton.setOnClickListener(this);

        joinWebexView = conferenceLayout.findViewById(R.id.join_webex);
        JoinWebexSpan joinWebexSpan = new JoinWebexSpan();
        SpannableString spannableString = new SpannableString(conferenceLayout.getContext().getString(R.string.conference_in_progress_join_webex));
        // The span covers the whole string, so a tap anywhere on the text triggers it; the
        // LinkMovementMethod set below is what routes taps to the span.
        spannableString.setSpan(joinWebexSpan, 0, conferenceLayout.getContext().getString(R.string.conference_in_progress_join_webex).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        joinWebexView.setText(spannableString);
        joinWebexView.setMovementMethod(LinkMovementMethod.getInstance());

        this.fragment = fragment;
    }

    private class JoinWebexSpan extends ClickableSpan {
        @Override
        public void onClick(@NonNull View widget) {
            if (MeetingUtils.checkMeetingInstalled(fragment.requireActivity())) {
                joinWebexConference();
            }
        }

        /**
         * Keeps the link colouring from the superclass but drops the underline.
         */
        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);

        }
    }

    private ConversationWrapper getConversation() {
        return JcfServiceManager.getInstance().getConversationServiceManager().getConversationWrapper(conversation.getConversationInstance().getConversationId());
    }

    /**
     * Compares the telephony feature-set status against one fixed code; any other status sends the
     * join button to the invalid URI dialog.
     */
    private boolean isCallServiceEnabled() {
        return JcfServiceManager.getInstance().getSystemServiceManager().getTelephonyFeatureSet().getStatus() == 2001;
    }

    private void joinWebexConference() {
        ConversationWrapper conversation = getConversation();
        Activity activity = activityRef.get();
        if(conversation == null || activity == null) return;

        MeetingUtils.startCmrWithDelegate(activity, conversation);

        MeetingManager manager = JcfServiceManager.getInstance().getMeetingManager();
        // The listener is one-shot: on launch it hides the bar and then unregisters itself from
        // the shared meeting manager.
        manager.setListener(new MeetingManager.LaunchListener() {
            @Override
            public void onLaunch(Context context) {
                setConferenceVisible(false);
                manager.clearListener();
            }
        });
    }

    private void updateConferenceButtons(boolean visible) {
        if (visible) {
            ConversationWrapper conversationWrapper = getConversation();
            // Both controls are hidden first, and each is revealed only when its state is
            // JoinConference, so with neither state the container shows empty. When visible is
            // false nothing here changes, since the container itself is gone.
            joinConferenceButton.setVisibility(View.GONE);
            joinWebexView.setVisibility(View.GONE);
            if (conversationWrapper.getBridgeConferencing2() == BridgeConferencingState.JoinConference) {
                joinConferenceButton.setVisibility(View.VISIBLE);
                joinConferenceButton.setText(container.getContext().getString(R.string.imp_chat_group_join));
            }

            if (conversationWrapper.getWebExConferencing2() == WebExConferencingState.JoinConference) {
                joinWebexView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setConversation(IMConversation conversation) {
        this.conversation = conversation;
    }

    public void setConferenceVisible(boolean visible) {
        container.setVisibility(visible ? View.VISIBLE : View.GONE);
        updateConferenceButtons(visible);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.join_conference) {
            if (isCallServiceEnabled()) {
                // The bar is hidden right after the escalation request, without waiting for the
                // conference to start.
                getConversation().escalateToConference(ConferenceEscalationType.Bridge);
                setConferenceVisible(false);
            } else {
                CallLauncher.showInvalidUriDialog(container.getContext());
            }

        }
    }


}
