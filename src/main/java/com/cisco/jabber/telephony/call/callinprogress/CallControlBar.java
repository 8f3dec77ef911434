/*
 * Builds a row of six equal columns, each an icon button above its label, and wires each button to
 * the bound call's delegate. bind stores the delegate and toast layout, then runs refresh, which
 * sets mute, video, keypad, more and end from the call state. The call screen calls the narrower
 * refresh methods when single aspects change. Until bind runs, every handler and refresh method
 * returns early because the delegate is null.
 */
package com.cisco.jabber.telephony.call.callinprogress;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.common.widget.ToggleImageButton;
import com.cisco.jabber.jcf.telephonyservicemodule.VoiceCallState;
import com.cisco.jabber.service.telephony.TelephonyController;
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate;

import app.compat.ActivityFinder;
import app.ui.showable.Showable;

/**
 * The buttons of the call screen: mute, video, audio device, keypad, more and end call. Each
 * button follows what the call allows at the moment; a long press on the video button shows a
 * preview of this side's camera.
 */
public class CallControlBar extends LinearLayout implements Showable {
    private ToggleImageButton muteButton;
    private ToggleImageButton videoButton;
    private ImageButton audioButton;
    private ImageButton keypadButton;
    private ImageButton moreButton;
    private ImageButton endButton;
    private TextView muteLabel;

    private TelephonyConversationDelegate conversationDelegate;
    private CallToastLayout toastLayout;

    public CallControlBar(Context context) {
        this(context, null);
    }

    public CallControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Creation order is the left-to-right order on screen.
        muteButton = addToggle(R.drawable.call_control_mute, R.string.mute);
        // setup places the button at index 0 of its column and the label at index 1, so this cast
        // depends on that order.
        muteLabel = (TextView) ((ViewGroup) muteButton.getParent()).getChildAt(1);
        videoButton = addToggle(R.drawable.call_control_video, R.string.call_control_video);
        audioButton = addButton(R.drawable.call_control_audio, R.string.menu_audio_devices);
        keypadButton = addButton(R.drawable.call_control_keypad, R.string.menu_keypad);
        moreButton = addButton(R.drawable.call_control_more, R.string.call_progress_more);
        endButton = addButton(R.drawable.call_control_end, R.string.call_control_end);

        muteButton.setOnClickListener(v -> onMuteClicked());
        videoButton.setOnClickListener(v -> onVideoClicked());
        // Returning true consumes the long press, so the ordinary click does not also toggle
        // video.
        videoButton.setOnLongClickListener(v -> {
            if (conversationDelegate != null) {
                new SelfPreviewPopup(getContext()).showSelfPreview(videoButton, conversationDelegate);
            }
            return true;
        });
        audioButton.setOnClickListener(this::showAudioDevices);
        keypadButton.setOnClickListener(v -> {
            if (conversationDelegate != null) {
                new DtmfKeypadPopup(getContext(), conversationDelegate).showAboveOf(v, null);
            }
        });
        moreButton.setOnClickListener(v -> {
            if (conversationDelegate != null) {
                new CallMorePopup(getContext(), conversationDelegate).showAboveAnchor(v);
            }
        });
        endButton.setOnClickListener(v -> {
            if (conversationDelegate != null) {
                conversationDelegate.endCall();
            }
        });
    }

    private ToggleImageButton addToggle(int iconResId, int descriptionResId) {
        ToggleImageButton button = new ToggleImageButton(getContext());
        setup(button, iconResId, descriptionResId);
        return button;
    }

    private ImageButton addButton(int iconResId, int descriptionResId) {
        ImageButton button = new ImageButton(getContext());
        setup(button, iconResId, descriptionResId);
        return button;
    }

    /** Each button stands over its word. */
    private void setup(ImageButton button, int iconResId, int descriptionResId) {
        button.setImageResource(iconResId);
        // The description and the label use the same string, so each button reads out as its
        // label.
        button.setContentDescription(getContext().getString(descriptionResId));
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        TextView label = new TextView(getContext());
        label.setText(descriptionResId);
        column.addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Width 0 with weight 1 splits the bar's width evenly, so each of the six columns gets one
        // sixth.
        addView(column, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    /** The audio device menu, the same as the action bar's: the chosen device takes the call's audio. */
    private void showAudioDevices(View anchor) {
        // ActivityFinder resolves the hosting activity from this view's context for the popup
        // controller.
        new CallMenuController(ActivityFinder.findActivity(this)).showDevicesPopup(anchor);
    }

    public void bind(TelephonyController telephonyController, TelephonyConversationDelegate conversationDelegate,
                     CallToastLayout toastLayout) {
        this.conversationDelegate = conversationDelegate;
        this.toastLayout = toastLayout;
        // refresh runs at once, so the buttons match the newly bound call.
        refresh();
    }

    /** Every button again from the call's current state. */
    public void refresh() {
        if (conversationDelegate == null) {
            return;
        }
        // Any state but OnHook counts as live, so mute and end are disabled once the call is on
        // hook.
        boolean live = conversationDelegate.getCallState() != VoiceCallState.OnHook;
        setAudioMuted(conversationDelegate.isMuted());
        muteButton.setEnabled(live && conversationDelegate.canMute());
        refreshVideoState();
        refreshCapabilities();
        endButton.setEnabled(live);
    }

    public void refreshVideoState() {
        updateVideoButton();
    }

    /** The video button is on while this side sends video, and usable while the call allows video. */
    public void updateVideoButton() {
        if (conversationDelegate == null) {
            return;
        }
        videoButton.setChecked(conversationDelegate.isSendingVideo());
        // Enabled only when the call can send video and video is allowed. The checked state
        // follows isSendingVideo alone, so the button can show as on while being disabled.
        videoButton.setEnabled(conversationDelegate.canSendVideo() && conversationDelegate.isVideoAllowed());
    }

    public void refreshCapabilities() {
        if (conversationDelegate == null) {
            return;
        }
        // Keypad needs an active call; more stays usable in any state but OnHook.
        keypadButton.setEnabled(conversationDelegate.isCallActive());
        moreButton.setEnabled(conversationDelegate.getCallState() != VoiceCallState.OnHook);
    }

    /** A conference bridge joined or left the call; the more menu's choices may differ. */
    public void refreshBridge() {
        // Reruns refreshCapabilities; nothing else here is specific to the bridge.
        refreshCapabilities();
    }

    public void setAudioMuted(boolean muted) {
        muteButton.setChecked(muted);
        // The description and label name the action a tap performs, so they read unmute while
        // muted.
        muteButton.setContentDescription(getContext().getString(muted ? R.string.unmute : R.string.mute));
        muteLabel.setText(muted ? R.string.unmute : R.string.mute);
    }

    public void setMuteAudioButtonChecked(boolean checked) {
        // setMuteAudioButtonChecked and setAutoMuted only update the display; they do not mute the
        // call.
        setAudioMuted(checked);
    }

    /** The call started muted because the user asked for calls to start muted. */
    public void setAutoMuted() {
        setAudioMuted(true);
    }

    public void setRemoteMuted(boolean muted) {
        // Shows the remote mute state on this button and, when a toast layout was bound, announces
        // it.
        setAudioMuted(muted);
        if (toastLayout != null) {
            toastLayout.showMessage(getContext().getString(muted ? R.string.call_remote_muted : R.string.call_remote_unmuted));
        }
    }

    /** The screen turned; the buttons keep their order and state. */
    public void handleConfigurationChange() {
        // Only a new layout pass is requested; no buttons are rebuilt.
        requestLayout();
    }

    public void onFragmentStop() {
        if (toastLayout != null) {
            // Hides any toast when the hosting fragment stops.
            toastLayout.setVisibility(GONE);
        }
    }

    private void onMuteClicked() {
        if (conversationDelegate == null) {
            return;
        }
        if (conversationDelegate.isMuted()) {
            conversationDelegate.unmute();
        } else {
            conversationDelegate.mute();
        }
        // Reads the state back from the delegate instead of assuming the toggle took effect.
        setAudioMuted(conversationDelegate.isMuted());
    }

    private void onVideoClicked() {
        if (conversationDelegate == null) {
            return;
        }
        if (conversationDelegate.isSendingVideo()) {
            conversationDelegate.stopVideo();
        } else {
            conversationDelegate.startVideo();
        }
        // The same read-back for video: checked and enabled come from the delegate again.
        updateVideoButton();
    }

    @Override
    public void show() {
        setVisibility(VISIBLE);
    }

    @Override
    public void hide() {
        setVisibility(GONE);
    }

    @Override
    public boolean isShowing() {
        // INVISIBLE counts as not showing, as GONE does.
        return getVisibility() == View.VISIBLE;
    }
}
