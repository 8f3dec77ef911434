/*
 * Plays a voicemail stored on the server and fetches its attachment on demand before playback. If
 * attachment 0 is already fetched and cached, a click toggles play and pause. Otherwise the click
 * asks the attachment manager to observe the voicemail and shows the preparing view, and a second
 * click while it is observed cancels the download. A listener, registered between onStart and
 * onStop, receives the fetch result and either plays attachment 0 or returns to idle. The nested
 * source reports ready only when the voicemail is not being observed, and the base player uses
 * this to choose between the preparing and idle views.
 */
package com.cisco.jabber.vvm.forward;

import android.view.View;
import android.widget.Toast;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.voicemailservicemodule.AttachmentsState;
import com.cisco.jabber.jcf.voicemailservicemodule.Voicemail;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.CallStateListener;
import com.cisco.jabber.service.vvm.VoicemailAttachmentManager;

import app.notification.NotificationHelper;
import app.startup.ToastHelper;

/**
 * Handle a server side audio {@link VoicemailPlayerBase}
 */
public class ServerVoicemailPlayer extends VoicemailPlayerBase implements VoicemailAttachmentManager.AttachmentListener {
    /**
     * Looked up once per instance from the service manager singleton; the nested source looks the
     * same manager up again on each call.
     */
    private VoicemailAttachmentManager vvmService = JcfServiceManager.getInstance().getVoicemailServiceManager().getAttachmentManager();
    private Voicemail voicemail;

    public ServerVoicemailPlayer(View playerView, VoicemailPlaybackSource source) {
        super(playerView, source);
        // Kept in a field so the click handler and refresh can ask the attachment manager about
        // this voicemail.
        voicemail = source.voicemail;
    }

    /**
     * Create voicemail player for audio playback.
     *
     * @param playerView the root view of audio UI
     * @param voicemail  voicemail which represent server side voicemail info
     * @return {@code NoOpVoicemailPlayer} if playerView or voicemail is missing, otherwise {@code ServerVoicemailPlayer} will be return.
     * @see NoOpVoicemailPlayer
     * @see ServerVoicemailPlayer
     */
    public static VoicemailPlayerBase create(View playerView, Voicemail voicemail) {
        if (playerView == null) {
            return new NoOpVoicemailPlayer();
        }
        if (voicemail == null) {
            return new NoOpVoicemailPlayer();
        }
        return new ServerVoicemailPlayer(playerView, new VoicemailPlaybackSource(voicemail));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so fetch results that arrive after onStop do not touch
        // this player's views.
        vvmService.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        vvmService.removeListener(this);
    }

    @Override
    public void onAttachmentStateChanged(Voicemail notifiedVoicemail, boolean isAttachmentFetched) {
        if (isAttachmentFetched) {
            views.seekBar.setEnabled(true);
            showPlaying();
            // Plays attachment 0 of the voicemail given in the notification, using that
            // voicemail's own secure flag and identifier.
            playbackController.play(vvmService.getAttachmentPath(notifiedVoicemail, 0),
                    notifiedVoicemail.getSecure());
            playbackController.setVoicemailId(notifiedVoicemail.getUniqueIdentifier());
            // The pending voicemail notification is cleared once playback of the fetched
            // attachment starts.
            NotificationHelper.cancelVoicemailNotification();
        } else {
            // A result that is not fetched disables seeking and restores the play button.
            views.seekBar.setEnabled(false);
            showIdle();
        }
    }

    @Override
    protected int getActionId() {
        return R.id.vm_forward_action;
    }

    @Override
    protected int getFlipperId() {
        return R.id.vm_forward_actionFlipper;
    }

    @Override
    protected int getDurationId() {
        return R.id.vm_forward_txt_duration;
    }

    @Override
    protected int getPositionId() {
        return R.id.vm_forward_txt_position;
    }

    @Override
    protected int getSeekBarId() {
        return R.id.vm_forward_seek_bar;
    }

    @Override
    protected void onActionClick() {
        if (telephony.hasActiveConversations() || CallStateListener.isInCall()) {
            ToastHelper.makeWarningToastFromResource(context, R.string.vvm_cannot_play_in_calling, Toast.LENGTH_SHORT).show();
        } else {
            if (voicemail == null) {
                return;
            }
            // Any click made outside a call marks the voicemail read, whether it plays, pauses,
            // downloads or cancels.
            voicemail.setRead(true);
            // Plays directly only when the server state is fetched and attachment 0 is also in the
            // local cache; if either check fails, the click goes to the download branch. The enum
            // values are compared by their integer values.
            if (voicemail.getAttachmentsState().swigValue() == AttachmentsState.AttachmentFetched.swigValue() && vvmService.isAttachmentCached(voicemail, 0)) {
                String path = vvmService.getAttachmentPath(voicemail, 0);
                if (playbackController.isPathPlaying(path)) {
                    playbackController.pause();
                } else {
                    seeking = false;
                    playbackController.play(path, voicemail.getSecure());
                    playbackController.setVoicemailId(voicemail.getUniqueIdentifier());
                }
            } else {
                // If this voicemail is already being observed, the click acts as a cancel.
                if (vvmService.isObservedVoicemail(voicemail)) {
                    //cancel the download
                    vvmService.stopObserving();
                } else {
                    vvmService.observeVoicemail(voicemail);
                    // Any current playback is stopped before the download begins, and the
                    // preparing view stays until onAttachmentStateChanged reports the result.
                    playbackController.stop();
                    showPreparing();
                }
            }
        }
    }

    @Override
    public void refresh() {
        super.refresh();
        // Shows the preparing view again if this voicemail's download is still observed when the
        // UI is refreshed.
        if (vvmService.isObservedVoicemail(voicemail)) {
            showPreparing();
        } else {
            showIdle();
        }
    }

    /**
     * Info to player
     */
    public static class VoicemailPlaybackSource implements PlaybackSource {
        Voicemail voicemail;

        public VoicemailPlaybackSource(Voicemail voicemail) {
            this.voicemail = voicemail;
        }

        @Override
        public boolean isReady() {
            // Not ready while the manager is observing this voicemail, so the base player shows
            // preparing instead of idle when playback stops.
            return !JcfServiceManager.getInstance().getVoicemailServiceManager().getAttachmentManager().isObservedVoicemail(voicemail);
        }

        @Override
        public String getPath() {
            return JcfServiceManager.getInstance().getVoicemailServiceManager().getAttachmentManager().getAttachmentPath(voicemail, 0);
        }

        @Override
        public int getDuration() {
            // Taken from the server voicemail; the base player treats this value as milliseconds.
            return voicemail.getDuration();
        }
    }
}
