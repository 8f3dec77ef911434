/*
 * Shows one voicemail as a list row, with its caller, arrival time, flags and duration, and drives
 * the shared VoicemailPlayer from the row's play button. bind() first fills the caller name, time
 * and avatar, then sets the play state and inline playback controls from what the player reports
 * for the voicemail's first attachment, and last sets the accessibility text and typeface, which
 * read what the earlier steps set. A click on the play button plays or pauses a fetched and cached
 * attachment; otherwise it starts or cancels observing the voicemail through the attachment
 * manager and shows the preparing state meanwhile. Clicks are refused during calls.
 */
package com.cisco.jabber.vvm;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.cisco.im.intune.R;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.voicemailservicemodule.AttachmentsState;
import com.cisco.jabber.jcf.voicemailservicemodule.Voicemail;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailFolderType;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.presence.delegate.PresenceServiceDelegate;
import com.cisco.jabber.service.telephony.CallStateListener;
import com.cisco.jabber.system.widgets.AvatarLayout;
import com.cisco.jabber.utils.DateTimeUtil;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.ContactUtils;
import com.cisco.jabber.utils.JabberUtils;

import app.startup.DynamicUIUtil;
import app.startup.ToastHelper;
import app.compat.AudioRouteState;
import app.compat.ViewUtils;
import app.voicemail.VoicemailUtils;
import app.voicemail.audio.VoicemailSeekBarController;
import app.selection.CheckBoxViewHolder;

import java.util.HashMap;
import java.util.Map;

class VoicemailViewHolder extends CheckBoxViewHolder implements View.OnClickListener {
    public TextView callerName;
    public TextView arrivalTime;
    public ImageView actionButton;
    public ViewFlipper actionFlipper;
    public ImageView urgentIcon;
    public View emptyView;
    public ImageView secureIcon;
    public AvatarLayout avatar;
    public CheckBox checkBox;
    public TextView duration;
    public ImageView privacyIcon;
    public ViewGroup playbackContainer;
    /**
     * Keyed by voicemail identifier; TimestampCache has no removal, so it grows with each distinct
     * voicemail bound to this holder.
     */
    private final TimestampCache timestampCache = new TimestampCache();
    private VoicemailPlayer player = VoicemailPlayer.getInstance();
    /**
     * Set from outside by setActionMode and read only during bind(), so a change shows after the
     * next bind.
     */
    private boolean actionMode;
    private com.cisco.jabber.service.vvm.VoicemailAttachmentManager vvmService;
    private com.cisco.jabber.service.vvm.VvmContactDelegate mContactLookup;
    private com.cisco.jabber.service.telephony.TelephonyController telephony;
    private PresenceServiceDelegate presenceDelegate;
    private Voicemail voicemail;
    /**
     * Taken once from JabberUtils.checkAppStatus at construction; when it holds and
     * AudioRouteState is inactive, the play controls are hidden.
     */
    private boolean isTabletLayout;

    public VoicemailViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
        // Views are looked up before services are fetched; the playback controller field is
        // already set here, since field initializers run before this body wherever they appear in
        // the class.
        initServices();
    }

    private VoicemailSeekBarController playbackController = new VoicemailSeekBarController();

    private String nameOrDefault(String name) {
        // A null or empty name becomes the unknown-caller string.
        return TextUtils.isEmpty(name) ? JabberApplication.getApplication()
                .getString(R.string.vvm_caller_unknown)
                : name;
    }


    private void initServices() {
        JcfServiceManager jcfServiceManager = JcfServiceManager.getInstance();
        presenceDelegate = jcfServiceManager.getPresenceService().getPresenceDelegate();
        isTabletLayout = JabberUtils
                .checkAppStatus(JabberApplication.getApplication());
        vvmService = jcfServiceManager.getVoicemailServiceManager().getAttachmentManager();
        mContactLookup = jcfServiceManager.getVoicemailServiceManager().getContactDelegate();
        telephony = jcfServiceManager.getTelephonyServiceManager().getTelephonyController();
    }

    private boolean isActionMode() {
        return actionMode;
    }

    private void bindViews(View view) {
        callerName = (TextView) ViewUtils.requireViewByIdOrThrow(view, R.id.vm_txt_callername);
        arrivalTime = (TextView) ViewUtils.requireViewByIdOrThrow(view, R.id.vm_txt_arrivaltime);
        actionButton = (ImageView) ViewUtils.requireViewByIdOrThrow(view, R.id.vm_action);
        actionFlipper = (ViewFlipper) ViewUtils.requireViewByIdOrThrow(view, R.id.vm_actionFlipper);
        urgentIcon = (ImageView) ViewUtils.requireViewByIdOrThrow(view, R.id.vm_icon_urgent);
        emptyView = ViewUtils.requireViewByIdOrThrow(view, R.id.empty_white);
        secureIcon = (ImageView) ViewUtils.requireViewByIdOrThrow(view, R.id.vm_icon_secure);
        avatar = (AvatarLayout) ViewUtils.requireViewByIdOrThrow(view, R.id.contact_avatar);
        checkBox = (CheckBox) ViewUtils.requireViewByIdOrThrow(view, R.id.check_box);
        duration = (TextView) ViewUtils.requireViewByIdOrThrow(view, R.id.vm_txt_duration);
        privacyIcon = (ImageView) ViewUtils.requireViewByIdOrThrow(view, R.id.vm_icon_privacy);
        playbackContainer = (ViewGroup) ViewUtils.requireViewByIdOrThrow(view, R.id.vm_playback);

        actionFlipper.setOnClickListener(this);
    }

    private void updateDescription(Voicemail voicemail) {
        if (isActionMode()) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }
        // An unread voicemail that is not deleted gets the unread label and a comma before the
        // caller name, so a screen reader says the unread state first; the name is read back from
        // callerName, so bindData must have run.
        String message1 = voicemail.getRead() || voicemail.getDeleted()
                ? ""
                :
                JabberApplication.getApplication()
                        .getString(R.string.label_vm_unread) + ",";
        String message2 = "" + callerName.getText();
        callerName.setContentDescription(message1 + message2);
    }

    private void updatePlayStatus(final Voicemail voicemail) {
        // The play button is hidden in action mode, on tablets, or when isTabletLayout holds and
        // AudioRouteState is inactive.
        if (isActionMode() || DynamicUIUtil.isTablet(actionFlipper.getContext()) || (isTabletLayout && !AudioRouteState.isActive()) ) {
            Logger.debug(Logger.LoggerModule.VVM, JabberUtils.class, "updatePlayStatus", "isActionMode?: %s, isTabletLayout?: %s, isAccEnable?: %s",
                        Boolean.toString(isActionMode()),Boolean.toString(DynamicUIUtil.isTablet(actionFlipper.getContext())), isTabletLayout);
            actionFlipper.setVisibility(View.GONE);
        } else {
            actionFlipper.setVisibility(View.VISIBLE);
        }

        // The first attachment's path is the key by which the player knows this voicemail.
        String path = vvmService.getAttachmentPath(voicemail, 0);
        boolean isPlaying = player.isPathPlaying(path);
        boolean isPathLoaded = player.isPathLoaded(path);

        // Inline controls are managed only off tablets, and appear only on the row whose
        // identifier matches the player's voicemail id; with isTabletLayout they also need
        // AudioRouteState to be active.
        if (true != DynamicUIUtil.isTablet(actionFlipper.getContext()) ) {
            if (TextUtils.equals(player.getVoicemailId(), voicemail.getUniqueIdentifier()) && (!isTabletLayout || AudioRouteState.isActive())) {
                playbackContainer.setVisibility(View.VISIBLE);
                playbackController.setContent(playbackContainer);
                playbackController.refresh();
            } else {
                playbackContainer.setVisibility(View.GONE);
            }
        }

        // Playing comes first: the row shows pause, claims the player's voicemail id and attaches
        // the controller to the player.
        if (isPlaying) {
            showPlaying();
            player.setVoicemailId(voicemail.getUniqueIdentifier());
            if (true != DynamicUIUtil.isTablet(actionFlipper.getContext())) {
                playbackController.setContent(playbackContainer);
                playbackController.setVoicemail(voicemail.getUniqueIdentifier(), player);
            }
        } else if (vvmService.isObservedVoicemail(voicemail)) {
            // An observed voicemail shows the preparing state, with the controller at 0 played,
            // the full duration remaining and seeking disabled.
            showPreparing();
            if (true != DynamicUIUtil.isTablet(actionFlipper.getContext())) {
                playbackController.setContent(playbackContainer);
                playbackController.setPlayedTime(0);
                playbackController.setRemainingTime(voicemail.getDuration());
                playbackController.setSeekEnabled(false);
            }
        } else {
            // Otherwise the row is idle; if it owns the player's voicemail id, the controller
            // reattaches while the path is still loaded, and is reset to the full duration once it
            // is not.
            showIdle();
            if (true != DynamicUIUtil.isTablet(actionFlipper.getContext())) {
                if (isPathLoaded && TextUtils
                        .equals(voicemail.getUniqueIdentifier(), player.getVoicemailId())) {
                    playbackController.setContent(playbackContainer);
                    playbackController.setVoicemail(voicemail.getUniqueIdentifier(), player);
                } else if (TextUtils
                        .equals(voicemail.getUniqueIdentifier(), player.getVoicemailId())) {
                    stopPlayback();
                    playbackController.setRemainingTime(voicemail.getDuration());
                }
            }
        }

        // Duration text, plus a longer spoken form for accessibility, both taken from the
        // voicemail's own duration.
        String timeTag = VoicemailUtils.formatElapsed(voicemail.getDuration());
        duration.setText(timeTag);
        duration.setContentDescription(VoicemailUtils.formatDurationLong(voicemail.getDuration()));

        Logger.info(Logger.LoggerModule.VVM, this, "MessageViewHolder updatePlayStatus ", path,
                isPlaying, isPathLoaded);

    }

    private void bindData(final Voicemail voicemail) {
        // The sender display is a first guess that the contact lookup below may replace.
        String name = VoicemailUtils.getSenderDisplay(voicemail);
        if (TextUtils.isEmpty(name)) {
            callerName.setText(R.string.vvm_caller_unknown);
        } else {
            callerName.setText(name);
        }
        String voicemailId = voicemail.getUniqueIdentifier();
        // The formatted time is cached per voicemail identifier and reused as is for the holder's
        // lifetime. The division turns the framework's microseconds into the milliseconds the
        // formatter takes.
        String time = timestampCache.getTimestamp(voicemailId);
        if (time == null) {
            time = DateTimeUtil.formatChatTimestamp(JabberApplication.getApplication(), voicemail.getDate() / 1000L);
            timestampCache.putTimestamp(voicemailId, time);
        }

        arrivalTime.setText(time);
        Contact contact = mContactLookup.getContact(voicemail);
        // In the restricted setting the avatar shows a fixed restricted image and its blocked
        // state; otherwise the photo is hidden and only its description is set from the contact.
        if (JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isRestricted()) {
            avatar.setPhotoVisibility(View.VISIBLE);
            avatar.setImageResource(R.drawable.ic_avatar_restricted);
            avatar.updateBlockedState(contact);
        } else {
            avatar.setPhotoVisibility(View.GONE);
            avatar.setViewContentDescription(contact);
        }

        if (contact == null) {
            //repopulating resolved caller to contact
            mContactLookup.scheduleRefresh(voicemail);
            // An unresolved caller shows the caller display name, or the unknown-caller string
            // when that is empty, until a later lookup finds a contact.
            String callerDisplay = VoicemailUtils.getCallerDisplayName(voicemail);
            callerName.setText(nameOrDefault(callerDisplay));
        } else {
            // Anonymous contacts are shown as unknown callers, though their avatar is still set.
            if(presenceDelegate.isAnonymous(contact)) {
                callerName.setText(R.string.vvm_caller_unknown);
            } else {
                String callerNameDisplay = contact.getDisplayName();
                callerName.setText(callerNameDisplay);
            }

            avatar.setAvatar(contact);
        }

        avatar.setTag(voicemail);
        avatar.setOnClickListener(this);

        updateIndicators(voicemail);
        // The presence badge needs presence enabled and a contact with a non-empty URI; otherwise
        // it is hidden with no contact.
        if (ContactUtils.isPresenceEnabled() && contact != null && !TextUtils.isEmpty(contact.getUri())) {
            avatar.updatePresenceVisibility(contact, View.VISIBLE);
        } else {
            avatar.updatePresenceVisibility(null, View.INVISIBLE);
        }
    }

    private void updateIndicators(final Voicemail voicemail) {
        if (true == voicemail.getUrgent()) {
            urgentIcon.setVisibility(View.VISIBLE);
        } else {
            urgentIcon.setVisibility(View.GONE);
        }
        if (true == voicemail.getSecure()) {
            secureIcon.setVisibility(View.VISIBLE);
        } else {
            secureIcon.setVisibility(View.GONE);
        }
        if (true == voicemail.getExclusive()) {
            privacyIcon.setVisibility(View.VISIBLE);
        } else {
            privacyIcon.setVisibility(View.GONE);
        }
        // The spacer shows when at least one of the three icons is visible, so it is decided only
        // after all three are set.
        if ((privacyIcon.getVisibility() == View.GONE)
                && (secureIcon.getVisibility() == View.GONE) && (urgentIcon.getVisibility()
                == View.GONE)) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void bind(Voicemail voicemail) {
        // A null voicemail is ignored and the row keeps its previous content.
        if (null == voicemail) {
            return;
        }
        // Kept for onClick, which acts on the voicemail bound last.
        this.voicemail = voicemail;
        // Order matters: updateDescription reads the caller name that bindData sets.
        bindData(voicemail);
        updatePlayStatus(voicemail);
        updateDescription(voicemail);
        updateTypeface(voicemail);
    }

    public void showPlaying() {
        // Child 0 holds the action button; showing it with the pause icon marks playback.
        actionFlipper.setDisplayedChild(0);
        actionButton.setImageResource(R.drawable.ic_vm_pause);
        actionButton.setContentDescription(
                JabberApplication.getApplication().getString(R.string.lable_vm_playing));
    }

    public void showPreparing() {
        // Child 1 is shown while preparing; the button's image stays as it was and only its
        // description changes.
        actionFlipper.setDisplayedChild(1);
        actionButton.setContentDescription(
                JabberApplication.getApplication().getString(R.string.lable_vm_prepareing));
    }

    public void showIdle() {
        actionFlipper.setDisplayedChild(0);
        actionButton.setImageResource(R.drawable.ic_vm_play);
        actionButton.setContentDescription(
                JabberApplication.getApplication().getString(R.string.lable_vm_idle));
    }

    public void setActionMode(boolean actionMode) {
        this.actionMode = actionMode;
    }

    public void stopPlayback() {
        // Resets only the inline controller; the player itself is not called here.
        playbackController.reset();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.vm_actionFlipper) {
            // Playback is refused with a warning toast while any conversation is active or a call
            // is in progress.
            if (telephony.hasActiveConversations() || CallStateListener.isInCall()) {
                ToastHelper
                        .makeWarningToastFromResource(JabberApplication.getApplication(),
                                R.string.vvm_cannot_play_in_calling,
                                Toast.LENGTH_SHORT)
                        .show();
            } else {
                final Voicemail voicemail = this.voicemail;
                // Marked read on every click made outside a call, before deciding whether to play,
                // pause, cancel or fetch.
                voicemail.setRead(true);
                // Only a fetched attachment that is also cached can be played; clicking toggles
                // between pause and play for its path.
                if (voicemail.getAttachmentsState()
                        == AttachmentsState.AttachmentFetched && vvmService
                        .isAttachmentCached(voicemail, 0)) {
                    String path = vvmService.getAttachmentPath(voicemail, 0);
                    if (player.isPathPlaying(path)) {
                        player.pause();
                    } else {
                        //set secure mode
                        boolean secure = voicemail.getSecure();
                        // The secure flag is passed as the route flag, so true routes to the phone
                        // and false to the speaker; the voicemail id is set only after play()
                        // returns.
                        player.play(path, secure);
                        player.setVoicemailId(voicemail.getUniqueIdentifier());
                    }
                } else if (vvmService.isObservedVoicemail(voicemail)) {
                    // A second click on an observed voicemail cancels the observation.
                    vvmService.stopObserving();
                } else {
                    // Any current playback stops before this voicemail is observed, and the row
                    // switches to preparing at once.
                    player.stop();
                    showPreparing();
                    vvmService.observeVoicemail(voicemail);
                }
            }
        }
    }

    /**
     * A plain map with no removal or size limit.
     */
    static class TimestampCache {
        private final Map<String, String> timestamps = new HashMap<>();

        public String getTimestamp(String voicemailId) {
            return timestamps.get(voicemailId);
        }

        public void putTimestamp(String voicemailId, String formattedTime) {
            timestamps.put(voicemailId, formattedTime);
        }
    }

    /**
     * Bold only for unread, undeleted voicemails outside the Sent folder.
     */
    public void updateTypeface(Voicemail voicemail) {
        callerName.setTypeface(
                (voicemail.getRead() || voicemail.getDeleted() || voicemail.getFolderType()
                        == VoicemailFolderType.Sent) ?
                        Typeface.DEFAULT :
                        Typeface.DEFAULT_BOLD);
    }
}
