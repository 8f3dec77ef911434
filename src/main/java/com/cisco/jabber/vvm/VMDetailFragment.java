/*
 * Shows one voicemail's detail screen and drives its playback through the player returned by
 * VoicemailPlayer.getInstance(). refreshAll looks up the voicemail by the id in the fragment
 * arguments, fills the header, recipients, icons and action buttons, then matches the play button
 * and seek bar to what the player is already doing. Playback needs the first attachment to be
 * fetched and cached: a tap either toggles the player or asks the attachment manager to fetch, and
 * onAttachmentStateChanged then starts playing. Player, attachment, contact, audio-route and
 * proximity callbacks update the screen, most of them ignoring paths other than this voicemail's
 * first attachment. Listeners are added in onStart and removed in onStop, and a playing state is
 * carried across recreation through saved instance state.
 */
package com.cisco.jabber.vvm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.ToolbarFragment;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.voicemailservicemodule.AttachmentsState;
import com.cisco.jabber.jcf.voicemailservicemodule.Voicemail;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailContact;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailContactVector;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailError;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailFolderType;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailObserver;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.audio.AudioServiceHelper;
import com.cisco.jabber.service.audio.AudioServiceManager;
import com.cisco.jabber.service.audio.AudioServiceManager.AudioDevice;
import com.cisco.jabber.service.config.delegate.ConfigChangedEvent;
import com.cisco.jabber.service.config.delegate.SettingsDelegate;
import com.cisco.jabber.service.presence.delegate.PresenceServiceDelegate;
import com.cisco.jabber.service.telephony.CallLauncher;
import com.cisco.jabber.service.telephony.CallStateListener;
import com.cisco.jabber.service.telephony.TelephonyController;
import com.cisco.jabber.service.vvm.VoicemailAttachmentManager;
import com.cisco.jabber.service.vvm.VoicemailListManager;
import com.cisco.jabber.service.vvm.VvmContactDelegate;
import com.cisco.jabber.system.widgets.AvatarLayout;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.IntentUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.Logger.LoggerModule;
import com.cisco.jabber.utils.ProximityDimManager;
import com.cisco.jabber.utils.DateTimeUtil;
import com.cisco.jabber.vvm.forward.VMActionActivity;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.snackbar.Snackbar;

import java.util.LinkedHashSet;
import java.util.Set;

import app.notification.NotificationHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.startup.ToastHelper;

import app.compat.ActivityFinder;
import app.compat.ViewUtils;

import app.voicemail.VoicemailUtils;

/**
 * The detail fragment of a voicemail.
 */
public class VMDetailFragment extends ToolbarFragment
    implements VoicemailPlayer.PlaybackListener,
               VoicemailAttachmentManager.AttachmentListener,
               VvmContactDelegate.VvmContactListener,
               VoicemailListManager.VoicemailListener,
               ProximityDimManager.DimListener,
               AudioServiceManager.AudioServiceListener,
               View.OnClickListener {

    /**
     * Obtained in onAttach from VoicemailPlayer.getInstance(); its callbacks can carry any loaded
     * path, so the handlers here compare that path with this voicemail's first attachment.
     */
    private VoicemailPlayer voicemailPlayer;
    /**
     * Lets onStop skip pausing the player once; onStop clears it again, so every stop that should
     * keep playing has to set it anew.
     */
    protected boolean keepPlaying;
    boolean backPressed;
    /**
     * Null until loadVoicemail finds the id; several methods return early on null, but others
     * dereference it directly and rely on onStart having loaded it.
     */
    private Voicemail voicemail;

    private VoicemailListManager voicemailService;
    private TelephonyController telephonyService;
    private VoicemailAttachmentManager vmService;
    private VvmContactDelegate contactLookup;
    private PresenceServiceDelegate presenceDelegate;
    private SettingsDelegate configDelegate;
    private AudioServiceManager audioServiceManager;

    /**
     * Local copy of the read flag. It is seeded from the voicemail in loadVoicemail, changed by a
     * play tap and the mark buttons, and written back to the voicemail by bindVoicemail.
     */
    private boolean markedRead;
    /**
     * True while the user drags the seek bar; onProgress skips its updates then, so player
     * progress does not move the thumb under the finger.
     */
    private boolean seeking;
    /**
     * Set when this voicemail's attachment becomes the player's current path and cleared when
     * another path is loaded; apart from these writes it is only logged in onProgress.
     */
    private boolean playbackActive;
    /**
     * Read from saved state in onViewCreated and consumed once in onStart, where it restarts the
     * player and is cleared.
     */
    private boolean pendingPlay;

    /**
     * Told the target folder name by toggleDeleted when not null.
     */
    private FolderChangeListener folderListener;

    private Snackbar snackbar;

    private TextView subjectView;
    private ChipGroup recipientChips;
    private ViewGroup recipientsContainer;
    private TextView durationView;
    private TextView positionView;
    private TextView callerNameView;
    private TextView callerNumberView;
    private ImageView urgentIcon;
    private ImageView secureIcon;
    private ImageView privacyIcon;
    private TextView dateTimeView;
    public AvatarLayout avatarLayout;
    private ViewStub actionStub;
    private ImageView startPhoneButton;
    private ImageView startChatButton;
    private View bodyView;
    private View headView;
    private SeekBar seekBar;
    public ViewFlipper actionFlipper;
    public Button actionButton;

    private TextView markReadView;
    private TextView markUnreadView;
    private TextView forwardView;
    private TextView replyView;
    private TextView replyAllView;
    private TextView sendMessageView;
    private TextView callerLabel;
    private TextView callerLabelAlt;

    /**
     * Receives the unique id of a voicemail and a folder name after a delete or restore toggle.
     */
    public interface FolderChangeListener {
        void onFolderChanged(String voicemailId, String folder);
    }

    /**
     * Leaves the voicemail null and finishes the host activity when the id is unknown. The menu is
     * invalidated in both branches so onCreateOptionsMenu can inflate it once a voicemail exists.
     */
    private void loadVoicemail(String voicemailId) {
        voicemail = voicemailService.findVoicemail(voicemailId);
        if (voicemail == null) {
            getActivity().finish();
        } else {
            markedRead = voicemail.getRead();
            // Removing before adding keeps the observer registered only once when this runs again
            // on every refreshAll.
            voicemail.removeObserver(voicemailObserver);
            voicemail.addObserver(voicemailObserver);
            Logger.debug(LoggerModule.VVM, this,
                "VMDetailFragment initVM", voicemail.getUniqueIdentifier());
        }

        // Update options menu
        getActivity().invalidateOptionsMenu();
    }

    /**
     * True when the contact found for the voicemail counts as hidden; used to hide the chat entry
     * points.
     */
    private boolean isCallerRestricted() {
        return ContactUtils.isHidden(contactLookup.getContact(voicemail));
    }

    /**
     * Shows an indefinite notice naming the route audio will take: a Bluetooth headset, or the
     * earpiece when the active device is phone-or-headset and no headset is connected. Any other
     * case dismisses the current notice. Device-change and proximity callbacks pass the inverse of
     * isPlaying, so isStartPlay is true when nothing is playing; play-state callbacks pass false.
     */
    private void showPlaybackRouteNotice(final boolean isStartPlay) {
        // Uses requireView and requireContext below, which throw when the fragment is not
        // attached, so it returns early.
        if (!isAdded()) {
            return;
        }

        if (JcfServiceManager.getInstance().getAudioServiceManager()
            .getActiveDevice().equals(AudioDevice.BLUETOOTH_HEADSET)) {
            // Chooses which snackbar builder to use; the false branch builds directly on this
            // fragment's view.
            if (isStartPlay) {
                snackbar = ActivityFinder.makeSnackbar(requireContext(), requireView(), R.string.vvm_play_by_bluetooth, Snackbar.LENGTH_INDEFINITE);
            } else {
                snackbar = Snackbar.make(requireView(), R.string.vvm_play_by_bluetooth, Snackbar.LENGTH_INDEFINITE);
            }

            snackbar.show();
        } else if (JcfServiceManager.getInstance().getAudioServiceManager()
            .getActiveDevice().equals(AudioDevice.PHONE_OR_HEADSET)) {
            // With a wired headset plugged in, phone-or-headset routing does not go to the
            // earpiece, so no notice is shown and any old one is dismissed.
            if (!JcfServiceManager.getInstance().getAudioServiceManager().isHeadsetConnected()) {
              if (isStartPlay) {
                snackbar = ActivityFinder.makeSnackbar(requireContext(), requireView(), R.string.vvm_play_by_earpiece,Snackbar.LENGTH_INDEFINITE);
              } else {
                snackbar = Snackbar.make(requireView(), R.string.vvm_play_by_earpiece, Snackbar.LENGTH_INDEFINITE);
              }
              snackbar.show();
            } else {
              dismissSnackbar();
            }
        } else {
            dismissSnackbar();
        }
    }

    /**
     * Pauses rather than stops, so a call started from here leaves the player on the same path.
     */
    private void stopPlayback() {
        voicemailPlayer.pause();
    }

    /**
     * Returns the controls to idle, position zero and the full duration when the player stops or
     * completes, but only for this voicemail's first attachment path, since the player also
     * reports other voicemails.
     */
    private void resetPlaybackUi(String path) {
        if (!TextUtils.equals(path, JcfServiceManager.getInstance()
            .getVoicemailServiceManager().getAttachmentManager().getAttachmentPath(voicemail, 0))) {
            return;
        }

        showIdleState();
        setPosition(0);
        if (voicemail != null) {
            showDuration(voicemail.getDuration());
        }
        seekBar.setEnabled(false);
    }

    /**
     * Sets the action row for the current mode. For a secondary voicemail it hides read, unread,
     * forward, the callerLabel view and send-message, and shows callerLabelAlt. Otherwise it only
     * hides send-message when SMS is unavailable or there is no caller number; it never makes it
     * visible here. A Sent voicemail shows neither read marker, others show the opposite of
     * secureMark, and forward is only ever made visible when canForward allows it.
     */
    private void updateActionVisibility(boolean isSecondary, boolean secureMark, boolean canSMS) {
        if (isSecondary) {
            markReadView.setVisibility(View.GONE);
            markUnreadView.setVisibility(View.GONE);
            forwardView.setVisibility(View.GONE);

            callerLabel.setVisibility(View.GONE);
            sendMessageView.setVisibility(View.GONE);
            callerLabelAlt.setVisibility(View.VISIBLE);
        } else {
            callerLabelAlt.setVisibility(View.GONE);
            callerLabel.setVisibility(View.VISIBLE);

            if (!canSMS || TextUtils.isEmpty(voicemail.getCallerNumber())) {
                sendMessageView.setVisibility(View.GONE);
            }

            if (voicemail.getFolderType() == VoicemailFolderType.Sent) {
                markReadView.setVisibility(View.GONE);
                markUnreadView.setVisibility(View.GONE);
            } else {
                // bindVoicemail passes markedRead here: a read voicemail offers "mark unread" and
                // an unread one offers "mark read".
                if (secureMark) {
                    markReadView.setVisibility(View.GONE);
                    markUnreadView.setVisibility(View.VISIBLE);
                } else {
                    markReadView.setVisibility(View.VISIBLE);
                    markUnreadView.setVisibility(View.GONE);
                }
            }

            if (canForward()) {
                forwardView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Looks up the caller's contact and, if none is known yet, asks the lookup to refresh it; the
     * avatar, badge, name and number are still drawn with a null contact, which falls back to the
     * voicemail's own data. onContactAdded calls this again.
     */
    private void refreshCaller() {
        Contact caller = contactLookup.getContact(voicemail);
        if (caller == null) {
            contactLookup.scheduleRefresh(voicemail);
        }
        showAvatar(caller);
        updateAvatarBadge(caller);
        showCallerName(caller);
        showCallerNumber(caller);
    }

    /**
     * Called from onAttach, so every service field is set before the view exists and before
     * onStart uses them.
     */
    private void initServices() {
        voicemailService = JcfServiceManager.getInstance()
            .getVoicemailServiceManager().getVoicemailListManager();
        telephonyService = JcfServiceManager.getInstance()
            .getTelephonyServiceManager().getTelephonyController();
        vmService = JcfServiceManager.getInstance()
            .getVoicemailServiceManager().getAttachmentManager();
        contactLookup = JcfServiceManager.getInstance()
            .getVoicemailServiceManager().getContactDelegate();
        presenceDelegate = JcfServiceManager.getInstance()
            .getPresenceService().getPresenceDelegate();
        configDelegate = JcfServiceManager.getInstance()
            .getConfigManager().getSettingsDelegate();
    }

    private void setSeekMax(int duration) {
        seekBar.setMax(duration);
    }

    private void setViewVisible(View v, boolean visible) {
        if (v == null) {
            return;
        }

        if (visible) {
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * A secondary voicemail dims the body to 30% opacity and disables the seek bar, play button
     * and flipper. Otherwise the controls are enabled, but the seek bar only when the player's
     * current path is this voicemail's first attachment, since seeking acts on whatever the player
     * holds.
     */
    private void setControlsEnabled(boolean secondary) {
        if (secondary) {
            bodyView.setAlpha(0.3f);
            seekBar.setEnabled(false);
            actionButton.setEnabled(false);
            actionFlipper.setEnabled(false);
        } else {
            bodyView.setAlpha(1.0f);
            actionButton.setEnabled(true);
            actionFlipper.setEnabled(true);
            String myPath = vmService.getAttachmentPath(voicemail, 0);
            boolean myContented = myPath.equals(voicemailPlayer.getCurrentPath());
            seekBar.setEnabled(myContented);
        }
    }

    /**
     * Seek bar units are one hundredth of the duration units passed to the formatters. With max
     * 300 and progress 120, the position text is built from 12000 and the remaining time from (300
     * - 120) * 100 = 18000.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            positionView.setContentDescription(VoicemailUtils.formatDurationLong(progress * 100));
            positionView.setText(VoicemailUtils.formatElapsed(progress * 100));
            // A negative max would give a nonsense remaining time, so the duration is left alone
            // then.
            if (seekBar.getMax() >= 0) {
                showDuration((seekBar.getMax() - progress) * 100);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The player is moved only once on release, not on every step of the drag.
            seeking = false;
            voicemailPlayer.seek(seekBar.getProgress());
        }
    };

    /**
     * Reattaches the UI to the player after a refresh. When the player already holds this
     * attachment, seek max, position, remaining time and the play or pause icon are copied from
     * it; otherwise the full duration is shown, plus the preparing spinner if a fetch is running.
     */
    private void syncPlayback() {
        if (voicemail == null) {
            return;
        }

        String myPath = vmService.getAttachmentPath(voicemail, 0);
        // Resets first so a bar left over from another voicemail never shows a stale position in
        // the branch that does not set one.
        setPosition(0);
        if (myPath.equals(voicemailPlayer.getCurrentPath())) {
            playbackActive = true;
            setSeekMax(voicemailPlayer.getTotalDuration());
            setPosition(voicemailPlayer.getPosition());
            // Remaining time is the voicemail duration minus the player position scaled by 100,
            // for example 30000 - 120 * 100 = 18000.
            showDuration(voicemail.getDuration() - (voicemailPlayer.getPosition() * 100));
            if (voicemailPlayer.isPathPlaying(myPath)) {
                onPlayStateChanged(myPath, true);
            } else {
                onPlayStateChanged(myPath, false);
            }
        } else {
            playbackActive = false;
            showDuration(voicemail.getDuration());
            if (vmService.isObservedVoicemail(voicemail)) {
                showPreparingState();
            } else {
                showIdleState();
            }
        }
    }

    /**
     * Shows the call and chat shortcut buttons only when the stub produced them. Call needs a
     * caller number. Chat is hidden during an active call, when telephony is disabled, with no
     * caller number, no contact URI, or a hidden caller; onPrepareOptionsMenu applies the same
     * rule to the menu items.
     */
    private void setupCallerActions() {
        if (voicemail == null) {
            return;
        }

        if (actionStub != null) {
            if (startPhoneButton != null) {
                if (TextUtils.isEmpty(voicemail.getCallerNumber())) {
                    startPhoneButton.setVisibility(View.GONE);
                } else {
                    startPhoneButton.setVisibility(View.VISIBLE);
                    startPhoneButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Playback is paused after starting the call so the voicemail does not
                            // keep sounding during it.
                            CallLauncher.callNumber(getActivity(), voicemail.getCallerNumber());
                            stopPlayback();
                        }
                    });
                }
            }

            if (startChatButton != null) {
                if (JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().hasActiveCall()
                    || !JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isTelephonyEnabled()
                    || TextUtils.isEmpty(voicemail.getCallerNumber())
                    || TextUtils.isEmpty(getCallerUri())
                    || isCallerRestricted()) {
                    startChatButton.setVisibility(View.GONE);
                } else {
                    startChatButton.setVisibility(View.VISIBLE);
                    startChatButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Reads the contact again at click time; the button was only shown
                            // when a URI existed.
                            ChatUtils.startChatByUri(getActivity(), contactLookup.getContact(voicemail).getUri());
                        }
                    });
                }
            }
        }
    }

    private void showDuration(final int duration) {
        durationView.setContentDescription(VoicemailUtils.formatDurationLong(duration));
        durationView.setText(VoicemailUtils.formatElapsed(duration));
    }

    /**
     * Takes a position in seek bar units; the text views get it scaled by 100, so 45 displays as
     * 4500.
     */
    private void setPosition(final int position) {
        seekBar.setProgress(position);
        positionView.setContentDescription(VoicemailUtils.formatDurationLong(position * 100));
        positionView.setText(VoicemailUtils.formatElapsed(position * 100));
    }

    /**
     * The stored date is divided by 1000 before formatting, with integer division, so 90500
     * becomes 90.
     */
    private void showDateTime() {
        String dayStr = DateTimeUtil.formatTimestamp(getActivity(), voicemail.getDate() / 1000L, null);
        String timeStr = DateTimeUtil.formatTime(getActivity(), voicemail.getDate() / 1000L);
        dateTimeView.setText(String.format("%s %s", dayStr, timeStr));
    }

    private void setCallerBold(boolean isBold) {
        callerNameView.setTypeface(Typeface.defaultFromStyle(isBold ? Typeface.NORMAL : Typeface.BOLD));
    }

    /**
     * Counts recipients that are neither the user nor the voicemail's sender, compared by SMTP
     * address. Reply-all is shown only when at least one such recipient exists, since replying to
     * all would otherwise reach nobody beyond the plain reply.
     */
    private void updateReplyAllVisibility() {
        int count = 0;
        for (int i = 0; i < voicemail.getRecipients().size(); i++) {
            VoicemailContact contact = voicemail.getRecipients().get(i);
            if (!contact.isUser()
                && !contact.getSmtpAddress().equals(voicemail.getSenderInfo().getSmtpAddress())) {
                count++;
            }
        }

        ViewUtils.setVisibleOrGone(replyAllView, count > 0);
    }

    private void updateIcons() {
        setViewVisible(urgentIcon, voicemail.getUrgent());
        setViewVisible(secureIcon, voicemail.getSecure());
        setViewVisible(privacyIcon, voicemail.getExclusive());
    }

    /**
     * Builds one non-clickable chip per distinct SMTP address, in the recipients' order, because
     * the LinkedHashSet rejects repeats and keeps insertion order. The container is hidden first
     * and made visible only when the first chip is added, so an empty list leaves it hidden.
     */
    private void showRecipients() {
        subjectView.setText(voicemail.getSubject());
        final VoicemailContactVector recipients = voicemail.getRecipients();
        ViewUtils.setVisibleOrGone(recipientsContainer, false);
        recipientChips.removeAllViews();
        Set<String> smtpAddresses = new LinkedHashSet<>();
        for (int i = 0; i < recipients.size(); i++) {
            VoicemailContact contact = recipients.get(i);
            if (smtpAddresses.add(contact.getSmtpAddress())) {
                ViewUtils.setVisibleOrGone(recipientsContainer, true);
                Chip chip = (Chip) LayoutInflater.from(getActivity())
                    .inflate(R.layout.vm_chip_item, recipientsContainer, false);
                chip.setText(getRecipientName(contact));
                chip.setClickable(false);

                recipientChips.addView(chip);
            }
        }
    }

    /**
     * All these views route through onClick, which switches on the view id.
     */
    private void setClickListeners() {
        actionFlipper.setOnClickListener(this);
        headView.setOnClickListener(this);
        sendMessageView.setOnClickListener(this);
        callerLabel.setOnClickListener(this);
        callerLabelAlt.setOnClickListener(this);
        markUnreadView.setOnClickListener(this);
        markReadView.setOnClickListener(this);
        forwardView.setOnClickListener(this);
        replyView.setOnClickListener(this);
        replyAllView.setOnClickListener(this);
    }

    /**
     * Shows the phone label and number together, for example label "Work" with number "1234" gives
     * "Work 1234"; with no label the trim removes the leading space and leaves "1234". An empty
     * caller number hides the view.
     */
    @SuppressLint("SetTextI18n")
    private void showCallerNumber(Contact contact) {
        String callerNumber = voicemail.getCallerNumber();
        if (TextUtils.isEmpty(callerNumber)) {
            Logger.info(LoggerModule.VVM, this, "vm detail", "caller number is empty");
            ViewUtils.setVisibleOrGone(callerNumberView, false);
        } else {
            ViewUtils.setVisibleOrGone(callerNumberView, true);
            callerNumberView.setText((resolveCallerName(callerNumber, contact) + " " + callerNumber).trim());
        }
    }

    /**
     * When not added, loadAvatar is not called with this fragment; the photo is hidden and only
     * the content description is set.
     */
    private void showAvatar(Contact contact) {
        if (!isAdded()) {
            avatarLayout.setPhotoVisibility(View.GONE);
            avatarLayout.setViewContentDescription(contact);
        } else {
            avatarLayout.loadAvatar(this, contact);
        }
    }

    /**
     * Update the presence icon/badge.
     */
    private void updateAvatarBadge(Contact contact) {
        // INVISIBLE rather than GONE keeps the badge's space in the layout when presence does not
        // apply.
        if (com.cisco.jabber.utils.ContactUtils.isPresenceEnabled() && contact != null && !TextUtils.isEmpty(contact.getUri())) {
            avatarLayout.updatePresenceVisibility(contact, View.VISIBLE);
        } else {
            avatarLayout.updatePresenceVisibility(contact, View.INVISIBLE);
        }
    }

    /**
     * Display the caller name. Without a contact the voicemail's own caller name is used; if that
     * is empty, or the contact is blocked, a generic "Unknown" string is used.
     */
    private void showCallerName(Contact contact) {
        if (contact == null) {
            String name = VoicemailUtils.getCallerDisplayName(voicemail);
            if (TextUtils.isEmpty(name)) {
                callerNameView.setText(R.string.vvm_caller_unknown);
            } else {
                callerNameView.setText(name);
            }
        } else if (presenceDelegate.isBlocked(contact)) {
            callerNameView.setText(R.string.vvm_caller_unknown);
        } else {
            String name = contact.getDisplayName();
            callerNameView.setText(name);
        }
    }

    /**
     * Forwarding needs both the configuration switch and a voicemail that is not exclusive; a null
     * voicemail gives false.
     */
    private boolean canForward() {
        boolean isVoicemailForwarded = configDelegate.isVoicemailForwarded();
        boolean isVoicemailForwardable = voicemail != null && !voicemail.getExclusive();
        return isVoicemailForwarded && isVoicemailForwardable;
    }

    /**
     * Flips the deleted flag. Deleting also marks the voicemail read and stops the player if it is
     * playing or holding this attachment, so deleted audio does not keep running. The folder
     * listener, when set, is told the id and folder.
     */
    private void toggleDeleted(Voicemail vm) {
        String destFolder;
        if (vm.getDeleted()) {
            vm.setDeleted(false);
            destFolder = "trash";
        } else {
            vm.setRead(true);
            vm.setDeleted(true);
            String path = vmService.getAttachmentPath(vm, 0);
            if (voicemailPlayer.isPathPlaying(path) || voicemailPlayer.isPathLoaded(path)) {
                voicemailPlayer.stop();
            }
            destFolder = "inbox";
        }
        if (folderListener != null) {
            folderListener.onFolderChanged(vm.getUniqueIdentifier(), destFolder);
        }
    }

    /**
     * Dismisses only a snackbar that is currently shown; a null or already hidden one is left
     * alone.
     */
    private void dismissSnackbar() {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    /**
     * Refuses to play during any conversation or call and shows a warning instead. Otherwise it
     * marks the voicemail read and, for a fetched and cached attachment, toggles between pause and
     * play. Without the attachment, a second tap during a fetch cancels it, and a first tap starts
     * the fetch, stops the player and shows the preparing state; playback then begins in
     * onAttachmentStateChanged.
     */
    private void onPlayClicked() {
        if (!telephonyService.hasActiveConversations() && !CallStateListener.isInCall()) {
            if (voicemail == null) {
                return;
            }

            markedRead = true;
            voicemail.setRead(true);
            if (voicemail.getAttachmentsState() == AttachmentsState.AttachmentFetched
                && vmService.isAttachmentCached(voicemail, 0)) {
                String path = vmService.getAttachmentPath(voicemail, 0);
                if (voicemailPlayer.isPathPlaying(path)) {
                    stopPlayback();
                } else {
                    playbackActive = true;
                    seeking = false;
                    // The voicemail id is given to the player right after play so it is tied to
                    // the path it just loaded.
                    voicemailPlayer.play(path, voicemail.getSecure());
                    voicemailPlayer.setVoicemailId(voicemail.getUniqueIdentifier());
                }
            } else if (vmService.isObservedVoicemail(voicemail)) {
                vmService.stopObserving();
            } else {
                vmService.observeVoicemail(voicemail);
                voicemailPlayer.stop();
                showPreparingState();
            }
        } else {
            ToastHelper.makeWarningToastFromResource(getActivity(),
                                                     R.string.vvm_cannot_play_in_calling, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null when no contact is known, which the chat checks treat as empty.
     */
    private String getCallerUri() {
        if (contactLookup.getContact(voicemail) == null) {
            return null;
        }

        return contactLookup.getContact(voicemail).getUri();
    }

    /**
     * Falls back from display name to the part of the SMTP address before the first @, then to a
     * generic unknown string. An address starting with @ yields an empty name, since split puts an
     * empty string first.
     */
    private String getRecipientName(VoicemailContact rec) {
        if (!TextUtils.isEmpty(rec.getDisplayName())) {
            return rec.getDisplayName();
        } else if (!TextUtils.isEmpty(rec.getSmtpAddress())) {
            return rec.getSmtpAddress().split("@")[0];
        } else {
            return getResources().getString(R.string.general_unknown_std);
        }
    }

    /**
     * The id always comes from the arguments, not from saved state, so a recreated fragment
     * reloads the same voicemail.
     */
    private void loadFromArguments() {
        String voicemailId = getArguments().getString("VM_UniqueIdentifier");
        loadVoicemail(voicemailId);
    }

    /**
     * Never returns null: without a contact URI, or when no label matches the number, it returns
     * an empty string for showCallerNumber to trim away.
     */
    private String resolveCallerName(@NonNull String callerNumber, Contact contact) {
        String callerName = "";
        if (contact != null && !TextUtils.isEmpty(contact.getUri())) {
            callerName = JabberUtils.getPhoneLabel(contact, callerNumber, getActivity());
            if (TextUtils.isEmpty(callerName)) {
                callerName = "";
            }
        }
        return callerName;
    }

    /**
     * Writes markedRead back to the voicemail first, then fills every part of the screen from it.
     * Sent voicemails have no read state, so their caller name is always normal weight; others use
     * setCallerBold with markedRead.
     */
    private void bindVoicemail() {
        if (voicemail == null) {
            return;
        }

        voicemail.setRead(markedRead);

        boolean isSecondary = voicemailService.isSecondary(voicemail);

        if (voicemail.getFolderType() == VoicemailFolderType.Sent) {
            // not read/unread status
            callerNameView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        } else {
            setCallerBold(markedRead);
        }

        // Setup components
        updateIcons();
        showRecipients();
        refreshCaller();
        showDateTime();
        setControlsEnabled(isSecondary);
        boolean canSMS = JabberUtils.canSendSms(getContext());
        updateActionVisibility(isSecondary, markedRead, canSMS);
        updateReplyAllVisibility();
    }

    /**
     * Drops any queued MSG_SET_CALLER messages from handler; onStop calls this so nothing queued
     * runs after the fragment stops.
     */
    private void cancelPendingMessages() {
        handler.removeMessages(MSG_SET_CALLER);
    }

    /**
     * Updates the read and unread buttons and the caller name weight when the voicemail's read
     * flag changes. The observer callback may arrive off the main thread, so the work is posted
     * through the seek bar, which runs it on the main thread after 500 ms and reads the flag at
     * that time.
     */
    private final VoicemailObserver voicemailObserver = new VoicemailObserver() {
        @Override
        public void OnReadChanged() {
            // Skips the update when the fragment is detached, since the views would no longer be
            // on screen.
            if (isAdded() && getActivity() != null) {
                seekBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final boolean read = voicemail.getRead();

                        if (voicemail.getFolderType() == VoicemailFolderType.Sent) {
                            // not read/unread status
                            markReadView.setVisibility(View.GONE);
                            markUnreadView.setVisibility(View.GONE);
                            callerNameView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                        } else if (read) {
                            markReadView.setVisibility(View.GONE);
                            markUnreadView.setVisibility(View.VISIBLE);
                            callerNameView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                        } else {
                            markUnreadView.setVisibility(View.GONE);
                            markReadView.setVisibility(View.VISIBLE);
                            callerNameView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        }
                    }
                }, 500);
            }
        }
    };

    public void onSlidingChanged(boolean isSliding) {
    }

    /**
     * A failed registration stops the player unconditionally; the offline warning is only shown if
     * audio was playing and an activity is still attached.
     */
    @Override
    public void onRegisterResult(boolean isSuccess, VoicemailError vmError) {
        if (!isSuccess) {
            if (voicemailPlayer.isPlaying() && getActivity() != null) {
                ToastHelper.makeWarningToastFromResource(getActivity(),
                    R.string.vvm_cannot_play_network_offline,
                    Toast.LENGTH_SHORT)
                    .show();
            }
            voicemailPlayer.stop();
        }
    }

    /**
     * Binds every view from the inflated layout. The action stub is inflated here once per view
     * tree, and only then are the call and chat buttons available. On first creation the voicemail
     * is usually still null, so canForward hides forward until bindVoicemail or onResume checks it
     * again.
     */
    private void bindViews(View baseView) {
        bodyView = baseView.findViewById(R.id.vm_detail_body);
        seekBar = (SeekBar) baseView.findViewById(R.id.vm_detail_seekbar);
        seekBar.setOnSeekBarChangeListener(seekListener);
        avatarLayout = (AvatarLayout) ViewUtils.requireViewByIdOrThrow(baseView, R.id.vm_detail_badge);
        // Initialize view references
        durationView = (TextView) ViewUtils.requireViewByIdOrThrow(baseView, R.id.vm_detail_txt_duration);
        positionView = (TextView) ViewUtils.requireViewByIdOrThrow(baseView, R.id.vm_detail_txt_position);
        callerNameView = (TextView) ViewUtils.requireViewByIdOrThrow(baseView, R.id.vm_detail_txt_callername);
        callerNumberView = (TextView) ViewUtils.requireViewByIdOrThrow(baseView, R.id.vm_detail_txt_number);
        actionButton = (Button) ViewUtils.requireViewByIdOrThrow(baseView, R.id.vm_detail_action);
        actionFlipper = (ViewFlipper) ViewUtils.requireViewByIdOrThrow(baseView, R.id.vm_actionFlipper);
        actionStub = (ViewStub) ViewUtils.requireViewByIdOrThrow(baseView, R.id.vm_detail_action_stub);
        if (actionStub != null) {
            View callerActionsView = actionStub.inflate();
            startChatButton = (ImageView) ViewUtils.requireViewByIdOrThrow(callerActionsView, R.id.start_chat);
            startPhoneButton = (ImageView) ViewUtils.requireViewByIdOrThrow(callerActionsView, R.id.start_phone);
        }
        subjectView = (TextView) ViewUtils.requireViewByIdOrThrow(baseView, R.id.subject);
        recipientChips = (ChipGroup) ViewUtils.requireViewByIdOrThrow(baseView, R.id.vm_to_chip_group);
        recipientsContainer = (ViewGroup) ViewUtils.requireViewByIdOrThrow(baseView, R.id.vm_detail_to_container);
        dateTimeView = (TextView) ViewUtils.requireViewByIdOrThrow(baseView, R.id.vm_detail_txt_datetime);

        markReadView = (TextView) ViewUtils.requireViewByIdOrThrow(baseView, R.id.vm_detail_mark_read);
        markUnreadView = (TextView) ViewUtils.requireViewByIdOrThrow(baseView, R.id.vm_detail_mark_unread);
        forwardView = (TextView) ViewUtils.requireViewByIdOrThrow(baseView, R.id.vm_detail_forward);
        // The tags carry the action type that onClick passes to VMActionActivity for forward,
        // reply and reply-all.
        forwardView.setTag(VMListFragment.VmActionType.FORWARD);
        replyView = (TextView) ViewUtils.requireViewByIdOrThrow(baseView, R.id.vm_detail_reply);
        replyView.setTag(VMListFragment.VmActionType.REPLY);
        replyAllView = (TextView) ViewUtils.requireViewByIdOrThrow(baseView, R.id.vm_detail_reply_all);
        replyAllView.setTag(VMListFragment.VmActionType.REPLY_ALL);
        if (!canForward()) {
            forwardView.setVisibility(View.GONE);
        }
        sendMessageView = (TextView) ViewUtils.requireViewByIdOrThrow(baseView, R.id.vm_detail_send_msg);
        callerLabel = (TextView) ViewUtils.requireViewByIdOrThrow(baseView, R.id.vm_detail_delete);
        callerLabelAlt = (TextView) ViewUtils.requireViewByIdOrThrow(baseView, R.id.vm_detail_restore);

        secureIcon = (ImageView) ViewUtils.requireViewByIdOrThrow(baseView, R.id.vm_icon_secure);
        privacyIcon = (ImageView) ViewUtils.requireViewByIdOrThrow(baseView, R.id.vm_icon_privacy);
        urgentIcon = (ImageView) ViewUtils.requireViewByIdOrThrow(baseView, R.id.vm_icon_urgent);

        headView = ViewUtils.requireViewByIdOrThrow(baseView, R.id.vm_detail_head);
    }

    /**
     * Order matters: the voicemail must be loaded before binding, and binding must finish before
     * playback state is copied onto the seek bar and button.
     */
    public void refreshAll() {
        loadFromArguments();
        bindVoicemail();
        syncPlayback();
    }

    /**
     * Child 0 of the flipper holds the play/pause button and child 1 the preparing view; the
     * playing and idle states differ only in icon and content description.
     */
    public void showPlayingState() {
        actionFlipper.setDisplayedChild(0);
        actionButton.setBackgroundResource(R.drawable.ic_vm_pause);
        actionButton.setContentDescription(getString(R.string.lable_vm_playing));
    }

    public void showPreparingState() {
        actionFlipper.setDisplayedChild(1);
        actionButton.setContentDescription(getString(R.string.lable_vm_prepareing));
    }

    public void showIdleState() {
        actionFlipper.setDisplayedChild(0);
        actionButton.setBackgroundResource(R.drawable.ic_vm_play);
        actionButton.setContentDescription(getString(R.string.lable_vm_idle));
    }

    /**
     * Player progress may arrive on another thread, so the UI update is posted to the main thread.
     * It is ignored while the user drags and when the path is not this voicemail's first
     * attachment. requireActivity throws if the fragment is detached when progress arrives.
     */
    @Override
    public void onProgress(final String path, final int progress) {
        Logger.debug(LoggerModule.VVM, this,
            "voicemail detail fragment",
            path, progress, playbackActive, seeking);
        if (!seeking) {
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    VoicemailAttachmentManager vmService = JcfServiceManager.getInstance()
                        .getVoicemailServiceManager().getAttachmentManager();
                    if (voicemail == null
                        || !TextUtils.equals(path, vmService.getAttachmentPath(voicemail, 0))) {
                        return;
                    }

                    setPosition(progress);
                    // Remaining time uses the player's current position rather than the reported
                    // progress, for example 30000 - 150 * 100 = 15000.
                    int rem = voicemail.getDuration() - (voicemailPlayer.getPosition() * 100);
                    showDuration(rem);
                }
            });
        }
    }

    @Override
    public void onProximityChanged(boolean isClose) {
        // Passes true when nothing is playing, so the notice uses the builder for a playback that
        // is about to start.
        showPlaybackRouteNotice(!voicemailPlayer.isPlaying());
    }

    /**
     * Dims the screen on a dim request only while audio is playing; otherwise the request is
     * ignored.
     */
    public void onDimRequested(boolean isDimmed) {
        if (isDimmed) {
            if (voicemailPlayer.isPlaying()) {
                ProximityDimManager.getInstance(getActivity()).tryDim(getActivity());
            }
        }
    }

    /**
     * Any list change reloads the voicemail and rebinds the whole screen, finishing the activity
     * if the voicemail is gone.
     */
    @Override
    public void onVoicemailChanged() {
        refreshAll();
    }

    @Override
    public void onServiceStopped() {
    }

    @Override
    public void onContactAdded(Contact contact) {
        refreshCaller();
    }

    @Override
    public void onAttachmentStateChanged(final Voicemail vm, boolean isFetched) {
        if (isFetched) {
            showPlaybackRouteNotice(false);
            seekBar.setEnabled(true);
            showPlayingState();
            playbackActive = true;
            voicemailPlayer.play(vmService.getAttachmentPath(vm, 0),
                vm.getSecure());
            voicemailPlayer.setVoicemailId(vm.getUniqueIdentifier());
            NotificationHelper.cancelVoicemailNotification();
        } else {
            seekBar.setEnabled(false);
            showIdleState();
        }
    }

    @Override
    public void onBluetoothStateChanged(boolean isActive) {
        showPlaybackRouteNotice(!voicemailPlayer.isPlaying());
    }

    /**
     * Stop and completion share the same reset, and both are filtered to this voicemail's path in
     * resetPlaybackUi.
     */
    @Override
    public void onStopped(String path) {
        resetPlaybackUi(path);
    }

    @Override
    public void onContactPhotoUpdated(String oldUri, String newUri) {
        // The old and new URIs are not compared; the avatar is reloaded for the current contact on
        // any photo change.
        showAvatar(contactLookup.getContact(voicemail));
    }

    /**
     * Only errors for this voicemail's path disable the controls and show the unsupported-format
     * warning.
     */
    @Override
    public void onError(String path) {
        VoicemailAttachmentManager vmService = JcfServiceManager.getInstance()
            .getVoicemailServiceManager()
            .getAttachmentManager();
        if (!TextUtils.equals(path, vmService.getAttachmentPath(voicemail, 0))) {
            return;
        }

        seekBar.setEnabled(false);
        showIdleState();

        ToastHelper.makeWarningToastFromResource(getActivity(),
            R.string.vvm_format_not_support,
            Toast.LENGTH_SHORT)
            .show();
    }

    @Override
    public void onCompleted(String path) {
        onStopped(path);
    }

    /**
     * Ignores changes for other contacts by comparing URIs without regard to case, then refreshes
     * only the presence badge.
     */
    @Override
    public void onContactChanged(Contact contact) {
        Contact caller = contactLookup.getContact(voicemail);
        if (caller == null || !contact.getUri().equalsIgnoreCase(caller.getUri())) {
            return;
        }
        updateAvatarBadge(contactLookup.getContact(voicemail));
    }

    /**
     * On tablets the menu is hidden; on phones this fragment's menu items are shown.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!isTablet()) {
            setMenuVisibility(true);
        } else {
            setMenuVisibility(false);
        }
    }

    /**
     * The player and services are fetched here so they exist before onCreate, onCreateView and
     * onStart use them.
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        voicemailPlayer = VoicemailPlayer.getInstance();
        initServices();
    }

    /**
     * Mark read and unread only update markedRead and the voicemail; the button swap happens later
     * in the voicemail observer. Forward, reply and reply-all share one branch and read the action
     * type from the view tag set in bindViews.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.vm_detail_mark_read:
                if (voicemail != null) {
                    markedRead = true;
                    voicemail.setRead(true);
                }
                break;
            case R.id.vm_detail_mark_unread:
                if (voicemail != null) {
                    markedRead = false;
                    voicemail.setRead(false);
                }
                break;
            case R.id.vm_detail_delete: {
                if (voicemail != null) {
                    toggleDeleted(voicemail);
                    // Delete and restore both go through toggleDeleted. On a phone the detail
                    // screen is its own activity, which is then finished.
                    if (!isTablet()) {
                        getActivity().finish();
                    }
                }
            }
            break;
            case R.id.vm_detail_restore: {
                if (voicemail != null) {
                    toggleDeleted(voicemail);
                    if (!isTablet()) {
                        getActivity().finish();
                    }
                }
            }
            break;
            case R.id.vm_detail_forward:
            case R.id.vm_detail_reply:
            case R.id.vm_detail_reply_all:
                VMActionActivity.launch(getContext(),
                                             voicemail.getUniqueIdentifier(), (VMListFragment.VmActionType) view.getTag());
                break;
            case R.id.vm_detail_send_msg:
                // Sends an SMS only when the voicemail has a caller number.
                if (!TextUtils.isEmpty(voicemail.getCallerNumber())) {
                    IntentUtils.sendSms(getActivity(), voicemail.getCallerNumber());
                }
                break;
            case R.id.vm_detail_head:
                // Returns from onClick outright rather than breaking, which has the same effect
                // here as this is the last statement reached.
                if (voicemail == null) {
                    return;
                }
                Contact caller = contactLookup.getContact(voicemail);
                // Opens the profile only for a known contact with a URI.
                if (caller != null && !TextUtils.isEmpty(caller.getUri())) {
                    ContactUtils.openProfileByUri(getActivity(), caller.getUri());
                }
                break;

            case R.id.vm_actionFlipper:
                onPlayClicked();
                break;
        }
    }

    /**
     * Enables the options menu and keeps the audio manager for the listener calls in onStart and
     * onStop.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        audioServiceManager = JcfServiceManager.getInstance().getAudioServiceManager();
        // Registration happens while the fragment is added. Removal in onDestroy runs while an
        // activity is still attached, so the registration is always released.
        if (isAdded()) {
            ProximityDimManager.getInstance(getActivity()).addListener(this);
        }
    }

    /**
     * Nothing is inflated until a voicemail is loaded; loadVoicemail invalidates the menu so this
     * runs again afterwards.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (voicemail != null) {
            inflater.inflate(R.menu.vvm_detail_action, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // bindViews runs before setClickListeners because the listeners are set on the fields it
        // fills.
        View baseView = inflater.inflate(R.layout.vvm_fragment_messagedetail, container, false);
        bindViews(baseView);
        setClickListeners();
        setupNavButton(baseView, R.id.back_button);
        return baseView;
    }

    @Override
    public void onDestroy() {
        // Removal needs an attached activity to reach the proximity manager instance.
        super.onDestroy();
        if (getActivity() != null) {
            ProximityDimManager.getInstance(getActivity()).removeListener(this);
        }
    }

    /**
     * Delivered on the main thread by EventBus because a dialog is shown and views are changed.
     * Only changes to the forwarding key matter: turning it off shows a non-cancelable notice, and
     * the forward button is re-evaluated either way.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConfigChangedEvent event) {
        if (event.hasKey("ForwardVoicemail")) {
            boolean isVoicemailForwarded = configDelegate.isVoicemailForwarded();
            if (!isVoicemailForwarded) {
                new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.service_disabled))
                    .setMessage(getString(R.string.forward_voicemail_disable_dialog_content))
                    .setPositiveButton(R.string.ok, null)
                    .setCancelable(false)
                    .create().show();
            }
            if (canForward()) {
                forwardView.setVisibility(View.VISIBLE);
            } else {
                forwardView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Showing or hiding the fragment re-evaluates the audio route notice.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        showPlaybackRouteNotice(false);
    }

    /**
     * The call item pauses playback after starting the call. The chat item checks the contact's
     * URI before starting a chat.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.vm_action_start_call:
                Logger.action(LoggerModule.VVM, "VMDetailFragment",
                         "onOptionsItemSelected#startCall", "[Jabber].[UI_ACTION].[CLICK]");
                if (!TextUtils.isEmpty(voicemail.getCallerNumber())) {
                    CallLauncher.callNumber(getActivity(), voicemail.getCallerNumber());
                    stopPlayback();
                }
                return true;
            case R.id.vm_action_chat:
                Logger.action(LoggerModule.VVM, "VMDetailFragment",
                         "onOptionsItemSelected#startChat", "[Jabber].[UI_ACTION].[CLICK]");
                if (!TextUtils.isEmpty(contactLookup.getContact(voicemail).getUri())) {
                    ChatUtils.startChatByUri(getActivity(), contactLookup.getContact(voicemail).getUri());
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Mirrors setupCallerActions: call needs a caller number, and chat is hidden during an active
     * call, with telephony disabled, without a caller number or contact URI, or for a hidden
     * caller. Items are hidden and disabled together.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem callItem = menu.findItem(R.id.vm_action_start_call);
        MenuItem chatItem = menu.findItem(R.id.vm_action_chat);
        if (callItem != null) {
            if (TextUtils.isEmpty(voicemail.getCallerNumber())) {
                callItem.setVisible(false);
                callItem.setEnabled(false);
            } else {
                callItem.setVisible(true);
                callItem.setEnabled(true);
            }
        }
        if (chatItem != null) {
            if (JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().hasActiveCall()
                || !JcfServiceManager.getInstance()
                .getConfigManager()
                .getPhoneConfigDelegate()
                .isTelephonyEnabled()
                || TextUtils.isEmpty(voicemail.getCallerNumber())
                || TextUtils.isEmpty(getCallerUri())
                || isCallerRestricted()) {
                chatItem.setVisible(false);
                chatItem.setEnabled(false);
            } else {
                chatItem.setVisible(true);
                chatItem.setEnabled(true);
            }
        }
    }

    /**
     * Forwarding can change while the fragment is paused, so the forward button is re-evaluated
     * each time it resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (canForward()) {
            forwardView.setVisibility(View.VISIBLE);
        } else {
            forwardView.setVisibility(View.GONE);
        }
    }

    /**
     * Stores whether audio was playing and the voicemail id; onViewCreated reads the playing flag
     * back into pendingPlay.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("voicemail.need.play", voicemailPlayer.isPlaying());
        outState.putString("VM_UniqueIdentifier", voicemail.getUniqueIdentifier());
    }

    /**
     * Reloads and binds the voicemail first, then shows the shortcut buttons only for a
     * non-secondary voicemail. It then registers the player, voicemail observer, attachment,
     * audio, EventBus and config watchers, each undone in onStop. A playing state saved before
     * recreation restarts the player here once.
     */
    @Override
    public void onStart() {
        super.onStart();

        refreshAll();
        final boolean isSecondary = voicemailService.isSecondary(voicemail);

        if (isAdded() && !isSecondary) {
            setupCallerActions();
        } else {
            startPhoneButton.setVisibility(View.GONE);
            startChatButton.setVisibility(View.GONE);
        }

        voicemailPlayer.addListener(this);
        if (voicemail != null) {
            // Removing before adding keeps the observer single even though refreshAll has just
            // added it.
            voicemail.removeObserver(voicemailObserver);
            voicemail.addObserver(voicemailObserver);
        }

        vmService.addListener(this);
        audioServiceManager.addListener(this);

        if (pendingPlay) {
            voicemailPlayer.start();
            pendingPlay = false;
        }
        EventBus.getDefault().register(this);
        JcfServiceManager.getInstance().getConfigManager().watchConfig("ForwardVoicemail");
    }

    /**
     * Releases everything onStart registered. The player is paused unless keepPlaying was set or
     * the screen is dimmed by proximity, which is when the phone is held to the ear; keepPlaying
     * is reset so it only spares one stop.
     */
    @Override
    public void onStop() {
        JcfServiceManager.getInstance().getConfigManager().unwatchConfig("ForwardVoicemail");
        EventBus.getDefault().unregister(this);

        if (!keepPlaying && !ProximityDimManager.getInstance(getActivity()).getDimmed()) {
            voicemailPlayer.pause();
        } else {
            keepPlaying = false;
        }

        voicemailPlayer.removeListener(this);

        if (voicemail != null) {
            voicemail.removeObserver(voicemailObserver);
        }

        cancelPendingMessages();

        // Unregister listeners and clean up
        audioServiceManager.removeListener(this);
        vmService.removeListener(this);

        dismissSnackbar();
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only a recreated fragment has saved state; a fresh one keeps pendingPlay false.
        if (savedInstanceState != null) {
            // Whether we need to automatically play the selected voicemail.
            pendingPlay = savedInstanceState
                .getBoolean("voicemail.need.play", false);
        }
    }

    /**
     * With Bluetooth connected, audio playing and speaker use allowed, the speaker follows the dim
     * state: dimmed turns it off and undimmed turns it on.
     */
    @Override
    public void onDimChanged(boolean isDimmed) {
        boolean speakerNeverUsed = configDelegate.isSpeakerNeverUsed();

        if (AudioServiceHelper.isBluetoothConnected(audioServiceManager)
            && VoicemailPlayer.getInstance().isPlaying()
            && !speakerNeverUsed) {
            audioServiceManager.setSpeakerOn(!isDimmed);
        }
    }

    /**
     * Passes true when nothing is playing, so the notice uses the builder for a playback that is
     * about to start.
     */
    @Override
    public void onAudioDeviceChanged(AudioDevice audioDevice) {
        showPlaybackRouteNotice(!voicemailPlayer.isPlaying());
    }

    /**
     * Only this voicemail's path is handled. Starting play shows the route notice, enables
     * seeking, sets the seek max from the player and shows the pause icon. A pause or stop removes
     * the notice and shows the spinner if a fetch for this voicemail is still running, or the idle
     * icon otherwise.
     */
    @Override
    public void onPlayStateChanged(String path, boolean isPlaying) {
        VoicemailAttachmentManager vmService = JcfServiceManager.getInstance()
            .getVoicemailServiceManager()
            .getAttachmentManager();
        if (!TextUtils.equals(path, vmService.getAttachmentPath(voicemail, 0))) {
            return;
        }

        if (isPlaying) {
            showPlaybackRouteNotice(false);
            seekBar.setEnabled(true);
            setSeekMax(voicemailPlayer.getTotalDuration());
            showPlayingState();
        } else {
            dismissSnackbar();
            if (voicemail != null && vmService.isObservedVoicemail(voicemail)) {
                showPreparingState();
            } else {
                showIdleState();
            }
        }
    }

    private static final int MSG_SET_CALLER = 15;

    /**
     * Created on the thread that builds the fragment; cancelPendingMessages clears MSG_SET_CALLER
     * from it.
     */
    private final Handler handler = new Handler();
}
