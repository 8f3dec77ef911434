/*
 * Keeps a SeekBar and two time labels in step with a VoicemailPlayer. setContent binds the views
 * once for each root view. setVoicemail points the controller at a player and enables the bar, and
 * refresh reads the player's position and duration. While the user drags, userSeeking stops
 * refresh from moving the bar; on release the player seeks to the bar's progress. setContent must
 * come first, because seekBar stays null until bindViews runs.
 */
package app.voicemail.audio;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.vvm.VoicemailPlayer;

import app.voicemail.VoicemailUtils;

public class VoicemailSeekBarController implements SeekBar.OnSeekBarChangeListener {
    private SeekBar seekBar;
    /**
     * Last nonzero duration reported by the player; reset and drag-time labels use it when the
     * player reports nothing.
     */
    private int totalDuration;

    private TextView playedText;
    private TextView remainingText;
    private VoicemailPlayer player = VoicemailPlayer.getInstance();
    private boolean userSeeking;
    private View rootView;
    private String voicemailId;

    private void updateProgress() {
        if (rootView == null){
            return;
        }

        int duration = player.getTotalDuration();

        // With no duration from the player, the bar is disabled and zeroed, and the remaining
        // label uses the last known totalDuration (0 if none was ever seen).
        if (duration == 0) {
            this.setRemainingTime(100 * totalDuration);
            this.setPlayedTime(0);
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            return;
        } else {
            totalDuration = duration;
        }

        int pos = player.getPosition();

        // While dragging, only onProgressChanged updates the labels, so polling cannot pull the
        // thumb away from the user's finger.
        if (!userSeeking) {
            // Times are multiplied by 100 before formatting: for duration 300 and position 120,
            // remaining is 18000 and played is 12000.
            this.setRemainingTime((duration - pos) * 100);
            this.setPlayedTime(pos * 100);
            seekBar.setMax(totalDuration);
            seekBar.setProgress(pos);
        }
    }

    public void bindViews() {
        seekBar = (SeekBar)rootView.findViewById(R.id.vm_seekbar);
        remainingText = (TextView)rootView.findViewById(R.id.vm_duration_left);
        playedText = (TextView)rootView.findViewById(R.id.vm_duration_played);
        seekBar.setOnSeekBarChangeListener(this);
    }
    
    public void setContent(ViewGroup viewGroup) {
        long start = SystemClock.elapsedRealtime();
        if (viewGroup == null) {
            throw new IllegalArgumentException("view cannot be null");
        }
        // Same root view: return early so the views are not bound again and the listener is not
        // re-registered.
        if (this.rootView == viewGroup)
            return;
        this.rootView = viewGroup;
        bindViews();
        long elapsedTime = SystemClock.elapsedRealtime() - start;
        Logger.debug(Logger.LoggerModule.VVM, this, "setContent", "elapsed time is : %d", elapsedTime);
    }

    public void setSeekEnabled(boolean enabled) {
        // Needs setContent first; seekBar is only assigned in bindViews.
        seekBar.setEnabled(enabled);
    }

    public void setRemainingTime(int time) {
        if (remainingText != null) {
            remainingText.setContentDescription(VoicemailUtils.formatDurationLong(time));
            remainingText.setText(VoicemailUtils.formatElapsed(time));
        }
    }

    public void setPlayedTime(int time) {
        if (playedText != null) {
            playedText.setContentDescription(VoicemailUtils.formatDurationLong(time));
            playedText.setText(VoicemailUtils.formatElapsed(time));
        }
    }

    public void reset() {
        if (rootView == null) {
            return;
        }
        this.setRemainingTime(100 * totalDuration);
        this.setPlayedTime(0);
        seekBar.setKeepScreenOn(false);
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
    }


    public void setVoicemail(String id, VoicemailPlayer voicemailPlayer) {
        player = voicemailPlayer;
        voicemailId = id;

        // If setContent has not run yet, only the id and player are stored and the bar is left
        // untouched.
        if (id != null && voicemailPlayer != null && seekBar != null) {
            seekBar.setMax(voicemailPlayer.getTotalDuration());
            seekBar.setKeepScreenOn(true);
            seekBar.setEnabled(true);
            refresh();
        }
    }

    public void refresh(){
        if (voicemailId != null){
            updateProgress();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for progress set by code as well as by drags, since fromUser is not checked, so the
        // labels follow both.
        this.setRemainingTime((totalDuration - progress) * 100);
        this.setPlayedTime(progress * 100);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        userSeeking = true;
        Logger.verbose(Logger.LoggerModule.VVM, this, "onStartTrackingTouch", "--onStartTrackingTouch");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        userSeeking = false;
        Logger.verbose(Logger.LoggerModule.VVM, this, "onStopTrackingTouch", "--onStopTrackingTouch");
        // Seeking is skipped when the player reports no duration; releasing then only clears
        // userSeeking.
        if (player.getTotalDuration() > 0) {
            player.seek(seekBar.getProgress());
        }
    }

}
