/*
 * Plays one voicemail audio path at a time as a shared singleton and tells registered listeners
 * about progress, pauses, stops, completion and errors for that path. play() loads the path from a
 * readable file or from cached bytes, prepares it on the calling thread and starts it; the object
 * then posts itself every 100 ms on a Handler so run() can advance a tick counter and report
 * progress. Most methods take one shared lock around the media player, the path and the listeners,
 * and an empty current path means nothing is loaded. Playback pauses when telephony reports an
 * ongoing conversation or a non-zero call state.
 */
package com.cisco.jabber.vvm;

import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;

import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyAuthenticationStatus;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationRequestFailureReasonCode;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionFailureReason;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionStatus;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.vvm.VoicemailAttachmentManager;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.FileUtils;
import com.microsoft.intune.mam.client.media.MAMMediaPlayer;

import app.telephony2.TelephonyServiceListener;
import app.voicemail.audio.AudioCacheManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class VoicemailPlayer implements Runnable {
    /**
     * Empty means no audio is loaded; stop, natural completion and a failed load all reset it to
     * this.
     */
    private String currentPath = "";
    /**
     * Notified in registration order; addListener skips a listener that is already present.
     */
    private final ArrayList<PlaybackListener> listeners = new ArrayList<>();
    /**
     * Guards the media player, the path, the position and the listener list, including inside the
     * tick and completion callbacks.
     */
    private final Object lock = new Object();
    /**
     * run() is posted here, so progress callbacks arrive on this looper's thread rather than on
     * the caller's.
     */
    private final Handler handler = new Handler(JabberApplication.getWorkThreadLooper());
    private final com.cisco.jabber.service.telephony.TelephonyController telephony = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController();
    private MediaPlayer mediaPlayer;
    private AudioCacheManager dataSource = new AudioCacheManager();
    /**
     * Elapsed playback in 100 ms ticks: run() adds one per tick and seek() overwrites it.
     */
    private int position;
    /**
     * Length of the loaded audio in the same 100 ms ticks; 0 after resetState until the next
     * successful prepare.
     */
    private int totalDuration;
    /**
     * Set by callers after play(); inside this class it is only logged, and stop or completion
     * leave it unchanged.
     */
    private String voicemailId;

    /**
     * Drops the path's entry from the audio cache, skipped for an empty path, and then clears the
     * attachment manager's shared audio bytes in any case.
     */
    private void notifyStopped(String path) {
        if (!TextUtils.isEmpty(path) && dataSource != null) {
            dataSource.evict(path);
        }
        VoicemailAttachmentManager.clearCachedAudio();
    }
    /**
     * Private so that only the holder creates it; registers two telephony listeners whose only
     * effect is to pause playback when a call becomes active.
     */
    private VoicemailPlayer() {
        telephony.addConversationListener(new TelephonyServiceListener() {
            @Override
            public void onRegistrationChanged(boolean success, String message) {
            }

            @Override
            public void onLineCountChanged(int newLineCount) {

            }

            @Override
            public void onConversationsChanged(TelephonyConversationVector o_e,
                                               TelephonyConversationVector n_e) {

            }

            @Override
            public void onConversationListChanged(TelephonyConversationVector o_e,
                                                  TelephonyConversationVector n_e) {
                // Pauses only while some conversation is ongoing and audio is actually playing, so
                // a list change with no calls leaves playback alone.
                if (telephony.getOngoingConversationIds().size() > 0) {
                    if (isPlaying()) {
                        pause();
                    }
                }
            }

            @Override
            public void onServiceReset() {

            }

            @Override
            public void onConnectionFailed(TelephonyDeviceConnectionFailureReason telephonyDeviceConnectionFailureReason) {

            }

            @Override
            public void onConversationRequestFailed(
                    TelephonyConversationRequestFailureReasonCode code, String s) {

            }

            @Override
            public void onAuthenticationChanged(TelephonyAuthenticationStatus telephonyAuthenticationStatus) {

            }

            @Override
            public void onConnectionStatusChanged2(TelephonyDeviceConnectionStatus status) {

            }

            @Override
            public void onCapabilitiesChanged(
                    boolean systemPinningAllowedForClients,
                    boolean forceAutoAnswerForClients) {

            }

        });

        com.cisco.jabber.service.telephony.CallStateListener.getInstance()
                .addListener(new com.cisco.jabber.service.telephony.CallStateListener.CallStateObserver() {
                    @Override
                    public void onStateChanged(int callState) {
                        // Any call state other than 0 pauses; pause() returns at once when no
                        // player exists.
                        if (callState != 0) {
                            pause();
                        }
                    }
                }
                );
    }

    public static VoicemailPlayer getInstance() {
        // The holder class is initialized on first access, which the JVM makes thread-safe, so the
        // player and its listener registrations are created once.
        return InstanceHolder.instance;
    }

    private void resetState() {
        position = 0;
        totalDuration = 0;
        handler.removeCallbacks(this);
    }

    public void setVoicemailId(String voicemailId) {
        this.voicemailId = voicemailId;
    }

    /**
     * Hands the open file's descriptor to the player and closes the stream in the finally block
     * once setDataSource has returned. An IOException is only printed and leaves no source set, so
     * the prepare() that follows in play() throws and its catch reports the error.
     */
    private void setSourceFromFile(MediaPlayer mediaPlayer, String path) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(new File(path));
            mediaPlayer.setDataSource(in.getFD());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeInputStream(in);
        }
    }

    /**
     * Requests audio focus before starting, restarts the 100 ms tick from now and tells each
     * listener that the current path is playing; with no loaded player it does nothing.
     */
    public void start() {
        synchronized (lock) {
            if (mediaPlayer == null) {
                return;
            }
            JcfServiceManager.getInstance().getAudioServiceManager().requestFocus();
            mediaPlayer.start();
            handler.removeCallbacks(this);
            handler.postDelayed(this, 100);
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onPlayStateChanged(currentPath, true);
                Logger.info(Logger.LoggerModule.VVM, this, "start()", listeners.get(i).toString());
            }
            Logger.info(Logger.LoggerModule.VVM, this, "start()", "media player start", voicemailId);
        }
    }

    /**
     * True routes audio to the phone and false to the speaker; the route is applied after start()
     * returns.
     */
    public void startWithRoute(boolean bHeadsetMode){
            start();
            if (bHeadsetMode) {
                JcfServiceManager.getInstance().getAudioServiceManager().routeToPhone();
            } else {
                JcfServiceManager.getInstance().getAudioServiceManager().routeToSpeaker();
            }
    }

    public void stop() {
        synchronized (lock) {
            if (mediaPlayer == null) {
                return;
            }
            // Listeners get onStopped while currentPath still names the stopped audio; the path is
            // cleared only after focus is abandoned, the player is released and the cache entry is
            // evicted.
            mediaPlayer.stop();
            resetState();
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onStopped(currentPath);
            }
            JcfServiceManager.getInstance().getAudioServiceManager().abandonFocus();
            releaseMediaPlayer();
            notifyStopped(currentPath);
            currentPath = "";
            Logger.info(Logger.LoggerModule.VVM, this, "stop()", "media player stop", voicemailId);
        }
    }

    /**
     * Stops playback only if the caller's path is the loaded one; TextUtils.equals also accepts
     * null on either side.
     */
    public void stopIfCurrent(String path) {
        if (!TextUtils.equals(currentPath, path)) {
            return;
        }
        stop();
    }

    public void addListener(PlaybackListener listener) {
        synchronized (lock) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Reset before release and then set to null, so later calls return early and the next play()
     * builds a new player.
     */
    public void releaseMediaPlayer() {
        synchronized (lock) {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    public int getPosition() {
        synchronized (lock) {
            return position;
        }
    }

    public int getTotalDuration() {
        return totalDuration;
    }


    public String getVoicemailId() {
        return voicemailId;
    }

    public String getCurrentPath() {
        synchronized (lock) {
            return currentPath;
        }
    }

    public boolean isCached(String path) {
        return dataSource != null && dataSource.isCached(path);
    }

    /**
     * True when this path is the one loaded into a live player, whether it is playing or paused.
     */
    public boolean isPathLoaded(String path) {
        synchronized (lock) {
            return mediaPlayer != null && currentPath.equals(path) &&
                    (mediaPlayer.getCurrentPosition() <= mediaPlayer.getDuration());
        }
    }

    /**
     * Each tick adds one to position before notifying listeners, and reschedules only while
     * position is below totalDuration and audio is playing. With totalDuration 453, the tick that
     * moves position from 452 to 453 still reports progress but posts no further tick.
     */
    @Override
    public void run() {
        synchronized (lock) {
            position++;
            for (int i = 0; i < listeners.size(); i++) {
                PlaybackListener listener = listeners.get(i);
                if (null != listener) {
                    listener.onProgress(currentPath, position);
                }
            }
            if ((position < totalDuration) && (mediaPlayer != null
                    && mediaPlayer.isPlaying())) {
                handler.removeCallbacks(this);
                handler.postDelayed(this, 100);
            }
        }
    }


    public boolean isPlaying() {
        synchronized (lock) {
            return mediaPlayer == null ? false : mediaPlayer.isPlaying();
        }
    }

    public boolean isPathPlaying(String path) {
        synchronized (lock) {
            return mediaPlayer != null && currentPath.equals(path) ? mediaPlayer.isPlaying() : false;
        }
    }

    public void pause() {
        synchronized (lock) {
            if (mediaPlayer == null) {
                return;
            }
            // Focus is given up only if audio was playing, but listeners are told it is paused
            // either way.
            if (isPlaying()) {
                JcfServiceManager.getInstance().getAudioServiceManager().abandonFocus();
            }
            handler.removeCallbacks(this);
            mediaPlayer.pause();
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onPlayStateChanged(currentPath, false);
            }
            Logger.info(Logger.LoggerModule.VVM, this, "pause()", "media player pause", voicemailId);
        }
    }

    /**
     * Calling again with the loaded path resumes it if paused. A new path first stops the old one
     * for listeners and the cache, then loads, prepares and starts the new audio with the given
     * route flag.
     */
    public void play(String path, final boolean isHeadsetConnected) {
        synchronized (lock) {
            if (currentPath.equals(path)) {
                if (!isPathPlaying(currentPath)) {
                    startWithRoute(isHeadsetConnected);
                }
            } else {
                // Read the shared audio before notifyStopped clears it.
                final byte[] cachedAudio = VoicemailAttachmentManager.getCachedAudio();
                if (!currentPath.equals("")) {
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onStopped(currentPath);
                    }
                    notifyStopped(currentPath);
                }
                currentPath = path;

                // One media player is reused across paths; reset() returns it to the idle state so
                // a new data source can be set.
                if (null == mediaPlayer) {
                    mediaPlayer = new MAMMediaPlayer();
                }
                mediaPlayer.reset();

                // Replaced on each load. At the natural end it gives up focus, reports paused and
                // completed, cancels ticks and clears the path, so playing the same path again
                // reloads it from the start.
                mediaPlayer
                        .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer arg0) {
                                synchronized (lock) {
                                    JcfServiceManager.getInstance().getAudioServiceManager()
                                            .abandonFocus();
                                    for (int i = 0; i < listeners.size(); i++) {
                                        PlaybackListener listener = listeners.get(i);
                                        listener.onPlayStateChanged(currentPath, false);
                                        listener.onCompleted(currentPath);
                                        handler.removeCallbacks(VoicemailPlayer.this);
                                    }
                                    notifyStopped(currentPath);
                                    currentPath = "";
                                }
                            }
                        });
                try {
                    final File file = new File(path);
                    // A readable, non-empty file is preferred; a missing, unreadable or
                    // zero-length file falls back to the bytes captured before the old path was
                    // stopped.
                    if (file.exists() && file.canRead() && file.length() > 0) {
                        setSourceFromFile(mediaPlayer, path);
                    } else {
                        final byte[] audioBytes = cachedAudio;
                        dataSource.setSource(mediaPlayer, audioBytes, path);
                    }
                    // Synchronous prepare, so the calling thread waits here while it holds the
                    // lock.
                    mediaPlayer.prepare();
                    Logger.info(Logger.LoggerModule.VVM, this, "VVMPlayer media player prepare", voicemailId);

                    resetState();
                    // Converts milliseconds to ticks with truncation: a 45,300 ms message gives
                    // 453 ticks.
                    totalDuration = mediaPlayer.getDuration() / 100;
                    startWithRoute(isHeadsetConnected);

                } catch (Exception ex) {
                    // Any failure, from setting the source through starting, releases the player
                    // and reports onError for the failed path before the path is cleared.
                    resetState();
                    releaseMediaPlayer();
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onError(currentPath);
                    }
                    dataSource.evict(currentPath);
                    currentPath = "";
                    Logger
                            .info(Logger.LoggerModule.VVM, this, "media player play exception",
                                    ex.getMessage(), voicemailId);
                }
            }
        }
    }

    public void removeListener(PlaybackListener listener) {
        synchronized (lock) {
            listeners.remove(listener);
        }
    }

    public void seek(int i) {
        synchronized (lock) {
            if (mediaPlayer == null) {
                return;
            }
            // i is in ticks and the media position is scaled from it: with i 226, a duration of
            // 45,300 ms and totalDuration 453, seekTo receives 22,600 ms. Nothing is sought while
            // totalDuration is 0, and ticking resumes only if audio is playing.
            position = i;
            handler.removeCallbacks(this);
            if (mediaPlayer.isPlaying()) {
                handler.postDelayed(this, 100);
            }
            final int duration = mediaPlayer.getDuration();
            if (totalDuration != 0) {
                // long arithmetic keeps the product from overflowing on long recordings
                mediaPlayer.seekTo((int) ((long) i * duration / totalDuration));
            }

        }
    }

    private static class InstanceHolder {
        private static VoicemailPlayer instance = new VoicemailPlayer();
    }

    /**
     * Callbacks receive the path that was current at the time; the position in onProgress is in
     * 100 ms ticks.
     */
    public interface PlaybackListener {
        void onProgress(String path, int position);

        void onStopped(String path);

        void onError(String path);

        void onCompleted(String path);

        void onPlayStateChanged(String path, boolean isPlaying);
    }
}
