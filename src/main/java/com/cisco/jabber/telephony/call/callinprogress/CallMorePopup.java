/*
 * Shows a popup menu of in-call actions (hold, transfer, conference, merge, park, send to mobile,
 * call statistics, room lock, recording) for one conversation, placed above an anchor view.
 * showAboveAnchor first calls updateMenuState, which binds every item and its click listener
 * through bindViews. It then sets each item's visibility and label from the conversation
 * delegate's current capabilities and state, and only after that measures and positions the popup.
 * Each click either calls the conversation delegate directly, posts an EventBus event
 * (IndexHolder, SendToMobileEvent, ToggleState), or opens a confirmation dialog. Almost every
 * action dismisses the popup.
 */
package com.cisco.jabber.telephony.call.callinprogress;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate;
import com.cisco.jabber.service.telephony.TelephonyController;
import com.cisco.jabber.telephony.call.statistics.CallStatisticActivity;
import com.cisco.jabber.utils.Logger;

import app.startup.DialogUtils;
import app.state.model.IndexHolder;
import app.state.model.SendToMobileEvent;
import app.state.model.ToggleState;
import org.greenrobot.eventbus.EventBus;
import app.compat.ViewUtils;

import java.util.List;

public class CallMorePopup extends CallPopupWindow
{
    /**
     * The conversation every action and capability check applies to; it is set once by the
     * constructor and never replaced.
     */
    private TelephonyConversationDelegate conversationDelegate = null;
    /**
     * Fetched once in the constructor; used for queries that span all conversations: listing their
     * ids and asking whether calls can be merged.
     */
    private TelephonyController telephonyControl = null;
    /**
     * These item views are assigned by bindViews, so they stay null until updateMenuState has run
     * once.
     */
    private View mergeButton = null;
    private View conferenceButton = null;
    private View transferButton = null;
    private View parkButton = null;
    private View screenShareButton = null;
    private View sendToMobileButton = null;
    private View callStatisticButton = null;

    private TextView lockText;
    private TextView recordingHint;
    private TextView recordingText;
    private LinearLayout recordItem;

    /**
     * Inflates the menu layout as the popup content and sizes the popup to wrap it. The item views
     * are not looked up here; that waits for bindViews.
     */
    CallMorePopup(Context context, TelephonyConversationDelegate conversationDelegate)
    {
        super(context);
        telephonyControl = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController();
        this.conversationDelegate = conversationDelegate;
        View rootView = View.inflate(context, R.layout.call_more_menu, null);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A fully transparent background drawable, set together with focusable and
        // outside-touchable, lets a touch outside the popup dismiss it.
        setBackgroundDrawable(new ColorDrawable(0));
        setContentView(rootView);
        setFocusable(true);
        setOutsideTouchable(true);
    }

    /**
     * Dismisses the menu, then opens CallStatisticActivity for this conversation.
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance forward instead of stacking a new
     * one.
     */
    private void showCallStatistic()
    {
        dismiss();
        Logger.info(Logger.LoggerModule.TELEPHONY, "CallMorePopup", "showCallStatistic", "[Jabber].[UI_ACTION].[CLICK]");
        Intent intent = new Intent(context, CallStatisticActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("CONVERSATION_ID", conversationDelegate.getConversationId());
        // True only when the call is neither a video call nor currently has video; for example, a
        // voice call that later gains video sends false.
        intent.putExtra("IS_AUDIO_CALL", !conversationDelegate.isVideoCall() && !conversationDelegate.hasVideo());
        context.startActivity(intent);
    }

    /**
     * Dismisses before posting the IndexHolder event, so whoever handles it finds the menu already
     * closed.
     */
    private void requestTransfer()
    {
        dismiss();
        EventBus.getDefault().post(new IndexHolder(5));
    }

    private void requestConference()
    {
        dismiss();
        EventBus.getDefault().post(new IndexHolder(4));
    }

    /**
     * Merges this call with another conversation, but only when the controller reports more than
     * one conversation id; with one id or none it does nothing.
     */
    private void selectOtherParticipant()
    {
        List<String> participants = telephonyControl.getConversationIds();
        boolean isMergeMode = participants.size() > 1;
        String otherParticipantId = null;
        if (isMergeMode)
        {
            for (String id: participants)
            {
                // Every id that differs from this conversation overwrites the previous pick, so
                // the last one wins: with ids [A, B, C] and current A, the call is merged with C.
                if (!id.equals(conversationDelegate.getConversationId()))
                {
                    otherParticipantId = id;
                }
            }
            if (otherParticipantId != null)
            {
                conversationDelegate.mergeCall(otherParticipantId);
            }
        }
    }

    /**
     * Runs only from the OK button of the send-to-mobile dialog. It first hands the call over
     * through the delegate, then announces that with a SendToMobileEvent.
     */
    private void sendToMobileConfirmed()
    {
        Logger.info(Logger.LoggerModule.TELEPHONY, "CallMorePopup", "handleSendToMobileConfirmDialog", "[Jabber].[UI_ACTION].[CLICK]");

        conversationDelegate.sendToMobile();
        EventBus.getDefault().post(new SendToMobileEvent());
    }

    /**
     * Puts the call on hold through the delegate before posting the event, then closes the menu.
     */
    private void holdCall()
    {
        conversationDelegate.hold();
        EventBus.getDefault().post(new IndexHolder(1));
        dismiss();
    }

    /**
     * Looks up every menu item in the content view and installs its click listener. Because
     * updateMenuState calls this on every show, the listeners are replaced each time rather than
     * added to. Items fetched with requireViewByIdOrThrow fail fast when missing; the others come
     * from plain findViewById.
     */
    private void bindViews(View contentView)
    {
        TextView holdButton = ViewUtils.requireViewByIdOrThrow(contentView, R.id.call_more_item_hold);
        holdButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logger.info(Logger.LoggerModule.TELEPHONY, "CallMorePopup", "HoldButton", "[Jabber].[UI_ACTION].[CLICK]");
                holdCall();
            }
        });

        transferButton = ViewUtils.requireViewByIdOrThrow(contentView, R.id.call_more_item_transfer);
        transferButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logger.info(Logger.LoggerModule.TELEPHONY, "CallMorePopup", "TransferButton", "[Jabber].[UI_ACTION].[CLICK]");
                requestTransfer();
            }
        });

        conferenceButton = contentView.findViewById(R.id.call_more_item_conference);
        conferenceButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logger.info(Logger.LoggerModule.TELEPHONY, "CallMorePopup", "ConferenceButton", "[Jabber].[UI_ACTION].[CLICK]");
                requestConference();
            }
        });

        mergeButton = contentView.findViewById(R.id.call_more_item_merge);
        mergeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logger.info(Logger.LoggerModule.TELEPHONY, "CallMorePopup", "MergeCallButton", "[Jabber].[UI_ACTION].[CLICK]");
                showMergeDialog();
            }
        });

        parkButton = contentView.findViewById(R.id.call_more_item_park);
        parkButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logger.info(Logger.LoggerModule.TELEPHONY, "CallMorePopup", "ParkButton", "[Jabber].[UI_ACTION].[CLICK]");
                parkCall();
            }
        });

        sendToMobileButton = contentView.findViewById(R.id.call_more_item_send2mobile);
        sendToMobileButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logger.info(Logger.LoggerModule.TELEPHONY, "CallMorePopup", "SendMobileButton", "[Jabber].[UI_ACTION].[CLICK]");
                showSendToMobileDialog();
            }
        });

        // Logs nothing here, because showCallStatistic writes its own log entry.
        callStatisticButton = contentView.findViewById(R.id.call_more_item_call_statistic);
        callStatisticButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showCallStatistic();
            }
        });

        screenShareButton = ViewUtils.requireViewByIdOrThrow(contentView, R.id.call_more_item_screen_share);
        screenShareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logger.info(Logger.LoggerModule.TELEPHONY, "CallMorePopup", "screenShareButton", "[Jabber].[UI_ACTION].[CLICK]");

                // Always posts a ToggleState of true; the button gives no way to post false.
                boolean enabled = true;
                EventBus.getDefault().post(new ToggleState(enabled));
            }
        });

        lockText = ViewUtils.requireViewByIdOrThrow(contentView, R.id.lock_text);
        lockText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The tag holds the current lock state; request the opposite one
                Object tag = v.getTag();
                // The tag is a Boolean only after updateMenuState has shown the lock item; without
                // one, the click requests no change but still closes the menu.
                if (tag instanceof Boolean)
                {
                    conversationDelegate.setRoomLocked(!(Boolean)tag);
                }
                dismiss();
            }
        });

        // The hint and the action text both live inside recordItem, which updateMenuState shows or
        // hides as a whole.
        recordingHint = ViewUtils.requireViewByIdOrThrow(contentView, R.id.recording_hit);
        recordingText = ViewUtils.requireViewByIdOrThrow(contentView, R.id.recording_text);
        recordItem = ViewUtils.requireViewByIdOrThrow(contentView, R.id.call_more_item_record);
        recordingText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The tag holds the current recording state; request the opposite one
                Object tag = v.getTag();
                if (tag instanceof Boolean)
                {
                    conversationDelegate.setRecording(!(Boolean)tag);
                }
                dismiss();
            }
        });
    }

    /**
     * When the controller can merge calls, the menu offers Merge in place of Conference and
     * Transfer.
     */
    private boolean isConferenceActive()
    {
        return telephonyControl.canMergeCalls();
    }

    /**
     * Asks for confirmation before merging. OK runs selectOtherParticipant; Cancel has no
     * listener, so it only closes the dialog.
     */
    private void showMergeDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.call_progress_merge_title);
        builder.setMessage(R.string.call_progress_merge_msg);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                selectOtherParticipant();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
        // The popup closes right after the dialog appears; the dialog's callback does not need the
        // popup to still be showing.
        dismiss();
    }

    private void parkCall()
    {
        conversationDelegate.park();
        EventBus.getDefault().post(new IndexHolder(2));
        dismiss();
    }

    /**
     * Confirms the hand-off in an OK dialog whose callback runs sendToMobileConfirmed. The popup
     * is dismissed straight away, whatever the user chooses.
     */
    private void showSendToMobileDialog()
    {
        DialogUtils.showOkDialog(context, context.getString(R.string.call_progress_send_to_mobile), context.getString(R.string.call_progress_send_to_mobile_msg),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        sendToMobileConfirmed();
                    }
                });
        dismiss();
    }

    /**
     * Refreshes every item from live call state; bindViews must run first because it assigns the
     * view fields used below. The view kept in focus is chosen by priority: Merge when calls can
     * merge, otherwise Conference, and Send to Mobile overrides either when it is available.
     */
    private void updateMenuState(View contentView)
    {
        bindViews(contentView);

        View focus = null;
        // Merge mode hides Conference and Transfer regardless of canConference or canTransfer.
        if (isConferenceActive())
        {
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "setupMoreMenu", "replace Conference with Merge");
            conferenceButton.setVisibility(View.GONE);
            transferButton.setVisibility(View.GONE);
            mergeButton.setVisibility(View.VISIBLE);
            focus = mergeButton;
        }
        else
        {
            if (conversationDelegate.canConference())
            {
                conferenceButton.setVisibility(View.VISIBLE);
            }
            else
            {
                conferenceButton.setVisibility(View.GONE);
            }
            if (conversationDelegate.canTransfer())
            {
                transferButton.setVisibility(View.VISIBLE);
            }
            else
            {
                transferButton.setVisibility(View.GONE);
            }
            mergeButton.setVisibility(View.GONE);
            focus = conferenceButton;
        }

        // Send to Mobile replaces the merge or conference choice as focus, so focus is never null
        // when it reaches the padding code.
        if (conversationDelegate.canSendToMobile())
        {
            sendToMobileButton.setVisibility(View.VISIBLE);
            focus = sendToMobileButton;
        }
        else
        {
            sendToMobileButton.setVisibility(View.GONE);
        }

        if (conversationDelegate.canPark())
        {
            parkButton.setVisibility(View.VISIBLE);
        }
        else
        {
            parkButton.setVisibility(View.GONE);
        }

        // Screen share is hidden on every refresh, so its click listener cannot be reached from
        // this menu as it is built here.
        ViewUtils.setVisibleOrGone(screenShareButton, false);

        boolean showLock = conversationDelegate.canLockRoom();
        ViewUtils.setVisibleOrGone(lockText, showLock);
        if (showLock)
        {
            boolean isLocked = conversationDelegate.isRoomLocked();
            // The click listener reads this tag to request the opposite lock state: a locked room
            // shows Unlock Room with the lock icon at the end, and an unlocked room shows Lock
            // Room with no icon.
            lockText.setTag(isLocked);
            lockText.setText(isLocked ? R.string.unlock_room: R.string.lock_room);
            lockText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, isLocked ? R.drawable.icon_lock_on : 0, 0);
        }

        boolean showRecord = conversationDelegate.canRecord();
        ViewUtils.setVisibleOrGone(recordItem, showRecord);
        if (showRecord)
        {
            boolean isRecording = conversationDelegate.isRecording();
            // Same tag scheme as the lock item. While recording, the hint reads Recording and the
            // button offers Stop; otherwise the hint prompts to start and carries no icon.
            recordingText.setTag(isRecording);
            if (isRecording)
            {
                recordingHint.setText(R.string.recording);
                recordingHint.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_call_record, 0, 0, 0);
                recordingText.setText(R.string.stop_recording);
                recordingText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_btn_stop_recording, 0, 0, 0);
            }
            else
            {
                recordingHint.setText(R.string.tap_to_start_recording);
                recordingHint.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                recordingText.setText(R.string.start_recording);
                recordingText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_call_record, 0, 0, 0);
            }
        }

        // The focus view's four padding values are captured here and written back below, after the
        // statistic button's visibility has changed.
        int l = focus.getPaddingLeft();
        int t = focus.getPaddingTop();
        int r = focus.getPaddingRight();
        int b = focus.getPaddingBottom();

        // The statistics item depends on a phone configuration setting, not on the conversation.
        boolean showRssButton = JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isMediaStatisticsEnabled();
        if (showRssButton)
        {
            callStatisticButton.setVisibility(View.VISIBLE);
        }
        else
        {
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "setupMoreMenu", "set show call statistic button to gone");
            callStatisticButton.setVisibility(View.GONE);
        }
        focus.setPadding(l, t, r, b);
    }

    /**
     * Refreshes the menu, then places it horizontally centred on the anchor with its bottom edge
     * at the anchor's top. update() applies the placement to the popup once it is showing.
     */
    void showAboveAnchor(View anchor)
    {
        View contentView = getContentView();
        updateMenuState(contentView);

        int[] pos = new int[2];
        anchor.getLocationInWindow(pos);
        // The content is measured with unconstrained specs so that the measured width and height
        // used for the position reflect the items just shown or hidden.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Example: anchor at (100, 800), 200 wide, menu measuring 120 by 300 gives x = 100 + (200
        // - 120) / 2 = 140 and y = 800 - 300 = 500.
        int x = pos[0] + (anchor.getWidth() - contentView.getMeasuredWidth()) / 2;
        int y = pos[1] - contentView.getMeasuredHeight();
        showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        update();
    }
}
