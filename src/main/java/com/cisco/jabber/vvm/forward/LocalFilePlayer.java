/*
 * Plays a recorded voicemail file from local storage through the shared playback controller held
 * by the base player. The static factory checks the view and the file, reads the audio length
 * once, and wraps the file in a playback source that always reports ready. The id overrides point
 * the base player at the attached-voicemail widgets. A click toggles play and pause on the file's
 * absolute path, and is refused with a warning while a call or conversation is active.
 */
package com.cisco.jabber.vvm.forward;

import android.view.View;
import android.widget.Toast;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.telephony.CallStateListener;

import java.io.File;

import app.startup.ToastHelper;

/**
 * Handle a local file audio {@link VoicemailPlayerBase}
 */
public class LocalFilePlayer extends VoicemailPlayerBase {

    public LocalFilePlayer(View playerView, VoicemailPlayerBase.PlaybackSource source) {
        super(playerView, source);
    }

    /**
     * Create voicemail player for forward voicemail file.
     *
     * @param playerView the root view of audio UI
     * @param file       voicemail file
     * @return {@code NoOpVoicemailPlayer} if playerView or file is missing, otherwise {@code LocalFilePlayer} will be return.
     * @see NoOpVoicemailPlayer
     * @see LocalFilePlayer
     */
    public static VoicemailPlayerBase create(View playerView, final File file) {
        if (playerView == null) {
            return new NoOpVoicemailPlayer();
        }
        // A file that is null or absent when the player is created gets the no-op player instead.
        if (file == null || !file.exists()) {
            return new NoOpVoicemailPlayer();
        }
        // The duration is measured once here and captured by the anonymous source, so it is not
        // re-read later.
        final int duration = VoicemailRecorder.getAudioDuration(file);
        return new LocalFilePlayer(playerView, new PlaybackSource() {
            @Override
            public boolean isReady() {
                // A local file needs no download, so the base player shows idle rather than
                // preparing when playback stops.
                return true;
            }

            @Override
            public String getPath() {
                return file.getAbsolutePath();
            }

            @Override
            public int getDuration() {
                return duration;
            }
        });
    }

    @Override
    protected int getActionId() {
        return R.id.vm_attached_action;
    }

    @Override
    protected int getFlipperId() {
        return R.id.vm_attached_actionFlipper;
    }

    @Override
    protected int getDurationId() {
        return R.id.vm_attached_txt_duration;
    }

    @Override
    protected int getPositionId() {
        return R.id.vm_attached_txt_position;
    }

    @Override
    protected int getSeekBarId() {
        return R.id.vm_attached_seek_bar;
    }

    @Override
    protected void onActionClick() {
        if (telephony.hasActiveConversations() || CallStateListener.isInCall()) {
            ToastHelper.makeWarningToastFromResource(context, R.string.vvm_cannot_play_in_calling,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // If this path is already playing, the click pauses it; in any other state the click
        // starts playback.
        if (playbackController.isPathPlaying(source.getPath())) {
            playbackController.pause();
        } else {
            // Clearing the flag lets progress callbacks from the new playback move the seek bar
            // again.
            seeking = false;
            // The second argument is the secure flag, which the server player takes from the
            // voicemail; a local recording plays with it off.
            playbackController.play(source.getPath(), false);
            // The recording has no server voicemail id, so a fixed identifier is set instead.
            playbackController.setVoicemailId("RECORDING");
        }
    }

    @Override
    public void refresh() {
        super.refresh();
        // After the base player syncs duration and progress, the button is forced to the idle play
        // icon.
        showIdle();
    }
}
