/*
 * Shared base for the voicemail players. It binds five widgets by ids that subclasses supply,
 * listens to the singleton VoicemailPlayer, and keeps the seek bar, the position and
 * remaining-time texts and the play or pause button in step with playback of the source's path.
 * Every playback callback first checks that the reported path equals the source's path, because
 * all players share the controller. The seek bar works in 100 ms steps, while durations and texts
 * use milliseconds. The constructor calls the subclass id getters before subclass fields are set,
 * so those getters must return constants.
 */
package com.cisco.jabber.vvm.forward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.TelephonyController;
import com.cisco.jabber.vvm.VoicemailPlayer;

import app.startup.ToastHelper;
import app.voicemail.VoicemailUtils;

/**
 * Handle voicemail player UI tag, handle event of player user action {@link VoicemailPlayer }
 */
public abstract class VoicemailPlayerBase implements VoicemailPlayer.PlaybackListener {
    protected Context context;
    /**
     * True while the user drags the seek bar; progress callbacks are ignored then, so they do not
     * move the thumb under the finger.
     */
    protected boolean seeking;
    protected PlayerViews views;
    protected VoicemailPlayer playbackController;
    protected PlaybackSource source;
    protected TelephonyController telephony;

    /**
     * Leaves every field null. It is used by the no-op player, which overrides the lifecycle
     * methods so it never registers as a listener.
     */
    protected VoicemailPlayerBase() {
    }

    public VoicemailPlayerBase(View playerView, PlaybackSource source) {
        views = PlayerViews.create(this, playerView);
        this.context = playerView.getContext();
        this.playbackController = VoicemailPlayer.getInstance();
        this.source = source;
        this.telephony = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController();
    }

    /**
     * Listen to voicemail player UI user action.
     */
    protected static class PlayerViews {
        ViewFlipper flipper;
        SeekBar seekBar;
        Button actionButton;
        TextView positionText;
        TextView durationText;

        public static PlayerViews create(final VoicemailPlayerBase player, View playerView) {
            PlayerViews views = new PlayerViews();
            views.flipper = (ViewFlipper) playerView.findViewById(player.getFlipperId());
            views.seekBar = (SeekBar) playerView.findViewById(player.getSeekBarId());
            views.actionButton = (Button) playerView.findViewById(player.getActionId());
            views.positionText = (TextView) playerView.findViewById(player.getPositionId());
            views.durationText = (TextView) playerView.findViewById(player.getDurationId());
            // Clicks on the flipper are routed to the subclass's onActionClick.
            views.flipper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    player.onActionClick();
                }
            });
            views.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    views.positionText.setContentDescription(
                            VoicemailUtils.formatDurationLong(progress * 100));
                    views.positionText.setText(VoicemailUtils.formatElapsed(progress * 100));
                    // Example: with max 600 and progress 150, the remaining time is (600 - 150) *
                    // 100 = 45,000 ms. A progress of 0 leaves the duration text unchanged.
                    if ((seekBar.getMax() >= 0) && (progress > 0)) {
                        player.showDuration((seekBar.getMax() - progress) * 100);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    player.seeking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    player.seeking = false;
                    // The released thumb position is passed in seek-bar units, the same units
                    // getPosition returns.
                    player.playbackController.seek(seekBar.getProgress());
                }
            });
            return views;
        }
    }

    /**
     * Handle the click event, playing is pausing, idle will be play.
     */
    protected abstract void onActionClick();

    /**
     * @return Action button id
     */
    protected abstract int getActionId();

    /**
     * @return Player root Id
     */
    protected abstract int getFlipperId();

    /**
     * @return Seekbar duration TextView Id
     */
    protected abstract int getDurationId();

    /**
     * @return Seekbar position TextView Id
     */
    protected abstract int getPositionId();

    /**
     * @return VoicemailSeekBar Id
     */
    protected abstract int getSeekBarId();

    @Override
    public void onPlayStateChanged(String path, boolean playing) {
        if (!TextUtils.equals(path, source.getPath())) {
            return;
        }
        if (playing) {
            views.seekBar.setEnabled(true);
            // Each time playback starts, the max is reset from the controller, replacing the value
            // that refresh derived from the source.
            setMax(playbackController.getTotalDuration());
            showPlaying();
        } else {
            // When playback stops, a source that is not ready shows the preparing view instead of
            // idle.
            if (!source.isReady()) {
                showPreparing();
            } else {
                showIdle();
            }
        }
    }

    @Override
    public void onProgress(final String path, final int progress) {
        if (!seeking) {
            // Posted to the main looper so the widgets are updated on the UI thread whatever
            // thread reports progress. The path is checked inside the runnable.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.equals(path, source.getPath())) {
                        return;
                    }
                    showProgress(progress);
                    int totalDuration = source.getDuration();
                    // Example: 60,000 ms minus a position of 120 gives 60,000 - 12,000 = 48,000 ms
                    // remaining. The position is read from the controller, not from the progress
                    // argument.
                    int remainDuration = totalDuration - (playbackController.getPosition() * 100);
                    showDuration(remainDuration);
                }
            });
        }
    }

    /**
     * Sync seekbar progress text
     * @param progress progress in units of 100 milliseconds
     */
    protected void showProgress(int progress) {
        views.seekBar.setProgress(progress);
        views.positionText.setContentDescription(VoicemailUtils.formatDurationLong(progress * 100));
        views.positionText.setText(VoicemailUtils.formatElapsed(progress * 100));
    }

    /**
     * Sync seekbar duration text
     * @param totalDuration duration in milliseconds
     */
    protected void showDuration(int totalDuration) {
        views.durationText.setContentDescription(VoicemailUtils.formatDurationLong(totalDuration));
        views.durationText.setText(VoicemailUtils.formatElapsed(totalDuration));
    }

    @Override
    public void onStopped(String path) {
        // Stop and completion both reset the UI to the start of this source.
        prepareFor(path);
    }

    @Override
    public void onCompleted(String path) {
        onStopped(path);
    }

    @Override
    public void onError(String path) {
        if (!TextUtils.equals(path, source.getPath())) {
            return;
        }
        // An error on this source disables seeking, shows idle and warns that the format is not
        // supported.
        views.seekBar.setEnabled(false);
        showIdle();
        ToastHelper.makeWarningToastFromResource(context, R.string.vvm_format_not_support,
                Toast.LENGTH_SHORT).show();
    }

    public void onStart() {
        playbackController.addListener(this);
    }

    public void onStop() {
        playbackController.removeListener(this);
    }

    public void refresh() {
        // The source duration in milliseconds becomes the max in 100 ms steps, so 45,000 ms gives
        // 450.
        setMax(source.getDuration() / 100);
        // If the controller is on this source, the display continues from its position; otherwise
        // it shows the full length from zero.
        if (TextUtils.equals(playbackController.getCurrentPath(), source.getPath())) {
            int totalDuration = source.getDuration(); // milliseconds
            int remainDuration = totalDuration - (playbackController.getPosition() * 100);
            showDuration(remainDuration);
            showProgress(playbackController.getPosition());
        } else {
            showDuration(source.getDuration());
            showProgress(0);
        }
    }

    /**
     * Stop playback and set max progress to 0.
     */
    public void reset() {
        // Playback is stopped only if it belongs to this source. A max of 0 then leaves nothing to
        // seek.
        if (playbackController.isPlaying()) {
            playbackController.stopIfCurrent(source.getPath());
        }
        showDuration(source.getDuration());
        showProgress(0);
        setMax(0);
    }

    private void prepareFor(String path) {
        if (!TextUtils.equals(path, source.getPath())) {
            return;
        }
        showProgress(0);
        showDuration(source.getDuration());
        showIdle();
        // Seeking stays disabled until the next playing state enables it again.
        views.seekBar.setEnabled(false);
    }

    protected void showPlaying() {
        views.flipper.setDisplayedChild(0);
        views.actionButton.setBackgroundResource(R.drawable.vvm_ic_pause);
        views.actionButton.setContentDescription(context.getString(R.string.lable_vm_playing));
    }

    protected void showPreparing() {
        // Child 1 of the flipper is the preparing view, and the button's background icon is left
        // unchanged.
        views.flipper.setDisplayedChild(1);
        views.actionButton.setContentDescription(context.getString(R.string.lable_vm_prepareing));
    }

    protected void showIdle() {
        views.flipper.setDisplayedChild(0);
        views.actionButton.setBackgroundResource(R.drawable.vvm_ic_play);
        views.actionButton.setContentDescription(context.getString(R.string.lable_vm_idle));
    }

    protected void setMax(int max) {
        views.seekBar.setMax(max);
    }

    /**
     * Info to player
     */
    public interface PlaybackSource {
        boolean isReady();

        String getPath();

        int getDuration();
    }
}
