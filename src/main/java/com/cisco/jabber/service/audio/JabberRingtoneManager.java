/*
 * Plays incoming-call ringtones, ringtone previews, the native notification sound, vibration and
 * short tones. The long sounds share one MediaPlayer field, and starting a new one releases or
 * reuses whatever player is left. Short tones (keypad DTMF, hold, error, warning, connect and the
 * five selectable tones) go through a one-stream SoundPool, and the last stream id is kept so it
 * can be stopped. While ringing, the ring stream may be raised to a configured minimum and is put
 * back by stopRingtone(). The call controller and settings are fetched in onServiceReady(), so
 * methods that read ringtone volume or sound and vibration settings need that to have run first.
 */
package com.cisco.jabber.service.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.SparseIntArray;

import app.service.ServiceComponent;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.telephonyservicemodule.RingtoneVolume;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.SettingsDelegate;
import com.cisco.jabber.service.telephony.CallController;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.Logger.LoggerModule;
import com.microsoft.intune.mam.client.media.MAMMediaPlayer;

import java.io.IOException;

public class JabberRingtoneManager extends ServiceComponent<Object> {

    /**
     * Set only by pauseRingtone() when something was playing, and cleared by every play and stop,
     * so resumeRingtone() restarts only after a pause with no stop in between.
     */
    private boolean resumePending;

    /**
     * Indexed by setRingtoneIndex() with values 0 to 4.
     */
    private static final int [] ringtoneResIds = {R.raw.received_message, R.raw.calculation, R.raw.classic, R.raw.evolve, R.raw.vibes};
    /**
     * Static, so every instance shares the chosen resource id.
     */
    private static int ringtoneResId = R.raw.received_message;

    public JabberRingtoneManager(JcfServiceManager serviceManager) {
        super(serviceManager);
        // Field initializers run after super() returns and before this line, so soundMap and
        // soundPool already exist here.
        PreLoadToneTask.loadToneResource(soundMap, soundPool);
    }

    private MediaPlayer mediaPlayer;

    /**
     * maxStreams is 1, so only one short tone sounds at a time.
     */
    private final SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
    /**
     * Maps SoundType keys to loaded sound ids; get() returns 0 for a key with no entry.
     */
    private final SparseIntArray soundMap = new SparseIntArray(3);
    /**
     * Stream id of the last SoundPool play; 0 when nothing has played or play failed, which
     * stopSoundEffect() treats as nothing to stop.
     */
    private int streamId;
    private final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    private final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    private final AudioServiceManager audioServiceManager = ServiceProvider.getAudioServiceManager();
    private CallController telephonyManager;
    private SettingsDelegate configDelegate;

    /**
     * volumeRaised and savedStreamVolume pair up: normalizeRingtoneVolume() records the level
     * before a raise, and restoreStreamVolume() writes it back and clears the flag.
     */
    private boolean volumeRaised;

    private int savedStreamVolume;

    private void playInCallTone(int type, int repeat) {
        if (soundPool != null) {
            // The float cast keeps the ratio fractional: system volume 5 of max 7 gives 0.714,
            // where integer division would give 0 and silence the tone.
            float currentVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) / audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
            // A loop count of 0 plays once and -1 loops until stopped.
            streamId = soundPool.play(soundMap.get(type), currentVolume, currentVolume, 1, repeat, 1.0f);

        }
    }

    private void playSystemTone(int type, int repeat) {
        if(soundPool != null) {
            // The previous tone is stopped first, so a looping hold tone does not keep running
            // under the new one.
            stopSoundEffect();
            // Loudness follows the voice-call stream, unlike keypad tones, which follow the system
            // stream.
            float currentVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) / audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            streamId = soundPool.play(soundMap.get(type), currentVolume, currentVolume, 1, repeat, 1.0f);
        }
    }

    public void stopSoundEffect() {
        if (soundPool != null && streamId != 0) {
            soundPool.stop(streamId);
        }
    }

    public int getRingtoneResId() {
        return ringtoneResId;
    }

    private void restoreStreamVolume() {
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        // Restores only after this class raised the ring volume, so a volume the user set is left
        // alone.
        if (currentVolume != savedStreamVolume && volumeRaised) {
            audioManager.setStreamVolume(AudioManager.STREAM_RING, savedStreamVolume, 0);
            volumeRaised = false;
        }
    }

    private void setRingtoneStreamType() {
        String currentDevice = Build.DEVICE;
        Logger.info(LoggerModule.AUDIO_ROUTE, this, "setRingtoneStreamType", "Current device is %s", currentDevice);
        int streamType;
        if (audioServiceManager.isBluetoothAudioOn()) {
            // for Bluetooth
            streamType = AudioManager.STREAM_VOICE_CALL;
        } else {
            // for non-Bluetooth
            streamType = AudioManager.STREAM_RING;
        }
        Logger.info(LoggerModule.AUDIO_ROUTE, this, "setRingtoneStreamType", "Stream type is : %s", streamType);
        // The stream type must be set before setDataSource and prepare, which is why
        // playRingtone() calls this first.
        mediaPlayer.setAudioStreamType(streamType);

    }

    private void setRingtoneVolume() {
        // Uses telephonyManager, which is null until onServiceReady().
        RingtoneVolume ringtoneVol = telephonyManager.getRingtoneVolume();
        // UseNative leaves the device ring volume as it is; any other value is turned into a
        // minimum level from 1 to 10.
        if (!RingtoneVolume.UseNative.equals(ringtoneVol)) {
            normalizeRingtoneVolume(toVolumeLevel(ringtoneVol));
        }
        Logger.debug(LoggerModule.AUDIO_ROUTE, JabberRingtoneManager.class, "setRingtoneVolume", "Current Ringtone Volume is %d", audioManager.getStreamVolume(AudioManager.STREAM_RING));
    }

    private boolean shouldVibrate() {
        // Check vibrate status via the volume(ringer) modes.
        boolean ringMode = audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
        Logger.debug(LoggerModule.AUDIO_ROUTE, JabberRingtoneManager.class, "shouldVibrate", "isVibrateEnabled i= %b,hasVibrator = %b, RingerMode = %b", isVibrationEnabled(), vibrator.hasVibrator(), audioManager.getRingerMode());
        return isVibrationEnabled() && vibrator.hasVibrator() && !ringMode;
    }

    public void pauseRingtone() {
        if (isRingtonePlaying()) {
            // stopRingtone() clears resumePending, so the flag has to be set after it.
            stopRingtone();
            resumePending = true;
        }
    }

    private Uri getJabberRingtoneUri() {
        // Builds an android.resource URI from the package name and the raw resource id.
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ringtone_default);
    }

    private Uri getJabberAlertUri() {
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alert_default);
    }

    public Uri getNativeNotificationUri() {
        Uri nativeNotification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // getDefaultUri() is tried first, with the stored default as the fallback.
        if (nativeNotification == null) {
            nativeNotification = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        }
        Logger.debug(LoggerModule.AUDIO_ROUTE, this, "getNativeNotificationUri", "getActualDefaultNotificationUri : %s", RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        Logger.debug(LoggerModule.AUDIO_ROUTE, this, "getNativeNotificationUri", "getDefaultUri : %s", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        return nativeNotification;
    }

    private Uri getNativeRingtoneUri() {
        Uri nativeRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (nativeRingtone == null) {
            nativeRingtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        }
        Logger.debug(LoggerModule.AUDIO_ROUTE, this, "getNativeRingtoneUri", "getActualDefaultRingtoneUri : %s", RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        Logger.debug(LoggerModule.AUDIO_ROUTE, this, "getNativeRingtoneUri", "getDefaultUri : %s", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        return nativeRingtone;
    }

    private int toVolumeLevel(RingtoneVolume ringtoneVolume) {
        // Null or any value not listed stays 0, which normalizeRingtoneVolume() ignores.
        int volumeLvl = 0;
        if (ringtoneVolume != null) {
            if (ringtoneVolume.equals(RingtoneVolume.Minimum_1)) {
                volumeLvl = 1;
            } else if (ringtoneVolume.equals(RingtoneVolume.Minimum_2)) {
                volumeLvl = 2;
            } else if (ringtoneVolume.equals(RingtoneVolume.Minimum_3)) {
                volumeLvl = 3;
            } else if (ringtoneVolume.equals(RingtoneVolume.Minimum_4)) {
                volumeLvl = 4;
            } else if (ringtoneVolume.equals(RingtoneVolume.Minimum_5)) {
                volumeLvl = 5;
            } else if (ringtoneVolume.equals(RingtoneVolume.Minimum_6)) {
                volumeLvl = 6;
            } else if (ringtoneVolume.equals(RingtoneVolume.Minimum_7)) {
                volumeLvl = 7;
            } else if (ringtoneVolume.equals(RingtoneVolume.Minimum_8)) {
                volumeLvl = 8;
            } else if (ringtoneVolume.equals(RingtoneVolume.Minimum_9)) {
                volumeLvl = 9;
            } else if (ringtoneVolume.equals(RingtoneVolume.Minimum_10)) {
                volumeLvl = 10;
            }
        }
        return volumeLvl;
    }

    private Uri getRingtoneUri(int ringtoneIndex) {
        Uri ringtoneUri;
        // Index 0 is the bundled ringtone, 1 the bundled alert, and any other value the device
        // default ringtone.
        if (ringtoneIndex == 0) {
            ringtoneUri = getJabberRingtoneUri();
        } else if (ringtoneIndex == 1) {
            ringtoneUri = getJabberAlertUri();
        } else {

            try {
                // A RuntimeException or a null result both fall back to the bundled ringtone, so
                // this never returns null.
                ringtoneUri = getNativeRingtoneUri();
            } catch (RuntimeException ex) {
                ringtoneUri = null;
                Logger.error(LoggerModule.AUDIO_ROUTE, this, "getNativeRingtoneUri", "Exception during get Native ringtone, using jabber ringtone instead");
            }
            if (ringtoneUri == null) {
                Logger.error(LoggerModule.AUDIO_ROUTE, this, "getUseRingtoneUri", "Native ringtone is null, using jabber ringtone instead");
                ringtoneUri = getJabberRingtoneUri();
            }

        }
        return ringtoneUri;
    }

    private boolean isSoundEnabled() {
        // Reads configDelegate, which is null until onServiceReady().
        boolean isEnabled = configDelegate.isReceiveCallsSounds();
        Logger.debug(LoggerModule.AUDIO_ROUTE, JabberRingtoneManager.class, "isSoundEnabled", "Sound is %s", isEnabled ? "enable" : "disable");
        return isEnabled;
    }

    private boolean isVibrationEnabled() {
        boolean isEnabled = configDelegate.isReceiveCallsVibrations();
        Logger.debug(LoggerModule.AUDIO_ROUTE, JabberRingtoneManager.class, "isVibrationEnabled", "Vibrate is %s", isEnabled ? "enable" : "disable");
        return isEnabled;
    }

    private void normalizeRingtoneVolume(int level) {
        // normalization procedure
        // if we want to mute device - we should set ringtone level to '0'
        // if level is something different from 0 */

        if (level > 0) {
            // Clamps to 1 to 10, since level is already above 0.
            int newLevel = Math.min(Math.max(level, 0), 10);
            int currentMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            boolean alreadyRaised = volumeRaised;
            // Scales the level onto the device range, rounding up: level 3 with max 7 gives
            // ceil(2.1) = 3.
            int normalizedRingerVolume = (int) Math.ceil((double) newLevel * audioManager.getStreamMaxVolume(AudioManager.STREAM_RING) / 10);
            // The volume is only ever raised, never lowered: with current volume 4 and target 3,
            // nothing changes.
            if (normalizedRingerVolume > currentMediaVolume) {
                audioManager.setStreamVolume(AudioManager.STREAM_RING, normalizedRingerVolume, 0);
                volumeRaised = true;
            }
            // Saved even when no raise happened, but never over a raise that is still in effect.
            // restoreStreamVolume() still checks volumeRaised.
            if (!alreadyRaised) {
                savedStreamVolume = currentMediaVolume;
            }
            Logger.debug(LoggerModule.AUDIO_ROUTE, JabberRingtoneManager.class, "normalizeRingtoneVolume", "level is %d, currentVolume is %d, normalizedRingerVolume is %d",
                    level, currentMediaVolume, normalizedRingerVolume);
        }
    }

    public boolean isRingtonePlaying() {
        // False when there is no player, including after stopRingtone() or a failed load.
        boolean res = (mediaPlayer != null && mediaPlayer.isPlaying());
        Logger.debug(LoggerModule.AUDIO_ROUTE, JabberRingtoneManager.class, "isPlaying", "Ringtone %s playing.", res ? "is" : "is NOT");
        return res;
    }

    public void resumeRingtone() {
        if (resumePending) {
            playRingtone();
        }
        resumePending = false;
    }

    public void playRingtone() {
        resumePending = false;
        Logger.info(LoggerModule.AUDIO_ROUTE, JabberRingtoneManager.class, "play", "Start to play ringtone...");

        // If a ringtone is already playing, nothing happens, so vibration is not started twice.
        if (!isRingtonePlaying()) {
            // The volume is adjusted even when sound is off, and stopRingtone() restores it either
            // way.
            setRingtoneVolume();

            if (isSoundEnabled()) {
                // Any idle player left by a preview or notification is released, so a new player
                // is always built here.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                if (mediaPlayer == null) {
                    mediaPlayer = new MAMMediaPlayer();

                    setRingtoneStreamType();
                    //tone selection logic
                    Uri ringtoneUri = getRingtoneUri(configDelegate.getCallRingtone());
                    try {
                        mediaPlayer.setDataSource(context, ringtoneUri);
                        mediaPlayer.prepare();
                        // Loops until stopRingtone() or pauseRingtone() ends it.
                        mediaPlayer.setLooping(true);
                    } catch (IOException ex) {
                        Logger.error(LoggerModule.AUDIO_ROUTE, JabberRingtoneManager.class, "play", "failed to load ringtone");
                        // On a load failure the player is released and nulled, so the start below
                        // is skipped, while vibration can still run.
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                }
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                }
            }

            if (shouldVibrate()) {
                // Off 0 ms, on 1000 ms, off 1750 ms; a repeat index of 0 restarts the pattern from
                // the beginning until vibrator.cancel().
                VibrationEffect effect = VibrationEffect.createWaveform(new long[]{0, 1000, 1750}, 0);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build();
                vibrator.vibrate(effect, audioAttributes);
            }
        }

    }


    public void stopRingtone() {
        resumePending = false;
        Logger.info(LoggerModule.AUDIO_ROUTE, JabberRingtoneManager.class, "stop", "Stop ringtone playing...");

        // Releases the player and nulls the field, so isRingtonePlaying() is false afterwards.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (vibrator.hasVibrator()) {
            vibrator.cancel();
        }

        // Runs last so the ring volume is put back after playback has stopped.
        restoreStreamVolume();
    }

    public void setRingtoneIndex(int ringtoneType) {
        // Values 0 to 4 select from ringtoneResIds and 5 is also stored; any other value changes
        // nothing.
        if(ringtoneType < 5 && ringtoneType >= 0){
            configDelegate.setNotificationRingtone(ringtoneType);
            ringtoneResId = ringtoneResIds[ringtoneType];
        }else if(ringtoneType == 5){ // Default
            configDelegate.setNotificationRingtone(ringtoneType);
            ringtoneResId = 1;
        }
    }

    public void playKeyTone(int keyCode) {
        switch (keyCode) {
            case 0: playToneStoppingRingtone(SoundType.ONE, 0); break;
            case 1: playToneStoppingRingtone(SoundType.TWO, 0); break;
            case 2: playToneStoppingRingtone(SoundType.THREE, 0); break;
            case 3: playToneStoppingRingtone(SoundType.FOUR, 0); break;
            case 4: playToneStoppingRingtone(SoundType.FIVE, 0); break;
            case 5: playNotification(); break;
            default:
                break;
        }
        // The key is stored as the notification ringtone after its tone is played, including 5,
        // which played the native notification.
        setRingtoneIndex(keyCode);
    }

    public void playDtmfKey(int keyCode) {
        // Matches keypad view ids; any other id plays nothing.
        switch (keyCode) {
            case R.id.n1: playInCallTone(SoundType.DTMF1, 0); break;
            case R.id.n2: playInCallTone(SoundType.DTMF2, 0); break;
            case R.id.n3: playInCallTone(SoundType.DTMF3, 0); break;
            case R.id.n4: playInCallTone(SoundType.DTMF4, 0); break;
            case R.id.n5: playInCallTone(SoundType.DTMF5, 0); break;
            case R.id.n6: playInCallTone(SoundType.DTMF6, 0); break;
            case R.id.n7: playInCallTone(SoundType.DTMF7, 0); break;
            case R.id.n8: playInCallTone(SoundType.DTMF8, 0); break;
            case R.id.n9: playInCallTone(SoundType.DTMF9, 0); break;
            case R.id.star: playInCallTone(SoundType.STAR, 0); break;
            case R.id.n0: playInCallTone(SoundType.DTMF0, 0); break;
            case R.id.pound: playInCallTone(SoundType.POUND, 0); break;
        }
    }

    public void startRingtone() {
        playRingtone();
    }

    public void stopVibration() {
        if (vibrator.hasVibrator()) {
            vibrator.cancel();
        }
    }

    /** Stops the ringtone, its vibration and any short tone. */
    public void stopAllTones() {
        stopSoundEffect();
        stopRingtone();
    }

    /** A second call rings while in a call. */
    public void playCallWaitingTone() {
        // Reuses the HOLD sound, but plays it once instead of looping.
        playSystemTone(SoundType.HOLD, 0);
    }

    /** A parked or held call comes back to this side. */
    public void playRevertingRingtone() {
        playSystemTone(SoundType.CONNECT, 0);
    }

    public void playErrorTone() {
        playSystemTone(SoundType.ERROR, 0);
    }

    public void playHoldTone() {
        // Loops until stopSoundEffect(), stopAllTones() or the next system tone.
        playSystemTone(SoundType.HOLD, -1);
    }

    public void playWarningTone() {
        playSystemTone(SoundType.WARNING, 0);
    }

    public void playConnectTone() {
        // This is the only short tone that checks the call-sounds setting.
        boolean isSoundEnabled = isSoundEnabled();
        if (isSoundEnabled) {
            playSystemTone(SoundType.CONNECT, 0);
        }
    }

    public void playRingtoneAt(int index) {
        // Stopping first releases any player, so both checks below pass and a fresh preview player
        // is built.
        stopRingtone();

        if(!isRingtonePlaying()) {
            if (mediaPlayer == null) {
                mediaPlayer = new MAMMediaPlayer();

                //tone selection for preference activity
                Uri ringtoneUri = getRingtoneUri(index);
                try {
                    mediaPlayer.setDataSource(context, ringtoneUri);
                    mediaPlayer.setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                    mediaPlayer.prepare();
                } catch (IOException ex) {
                    Logger.error(LoggerModule.AUDIO_ROUTE, JabberRingtoneManager.class, "failed to load ringtone the  %s one", String.valueOf(index));
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

                if (mediaPlayer != null) {
                    mediaPlayer.setLooping(false);
                    // One-shot preview: it does not loop, and the player stays in the field until
                    // the next play or stop releases it.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                        @Override
                        public void onCompletion (MediaPlayer mp){
                            if(mp.isPlaying()){
                                mp.stop();
                            }
                        }
                    });
                }

            }

            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        }

        // The index is saved even when the preview failed to load.
        configDelegate.setCallRingtone(index);
    }

    private void playNotification() {
        Uri notificationUri = getNativeNotificationUri();
        Logger.info(LoggerModule.AUDIO_ROUTE, JabberRingtoneManager.class, "play", "Start to play native notification...");
        if (!isRingtonePlaying()) {
            // A player left from an earlier preview is reused rather than rebuilt.
            if (mediaPlayer == null) {
                mediaPlayer = new MAMMediaPlayer();
            }
            try {
                mediaPlayer.setDataSource(context, notificationUri);
                mediaPlayer.setVolume(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION),audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
                mediaPlayer.prepare();
            } catch (Exception e) {
                Logger.error(LoggerModule.AUDIO_ROUTE, JabberRingtoneManager.class, "failed to load native notification", null);
                mediaPlayer.release();
                mediaPlayer = null;
                return;
            }

            mediaPlayer.setLooping(false);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mp.isPlaying()) {
                        mp.stop();
                    }
                }
            });

            mediaPlayer.start();
        }
    }

    private void playToneStoppingRingtone(int type, int repeat) {
        if(soundPool != null) {
            // Stopping the ringtone also cancels vibration and restores the ring volume before the
            // tone plays.
            if (isRingtonePlaying()) {
                stopRingtone();
            }
            // Loudness follows the notification stream, as a ratio of its maximum.
            float currentVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) / audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
            streamId = soundPool.play(soundMap.get(type), currentVolume, currentVolume, 1, repeat, 1.0f);
        }
    }

    /**
     * Methods for jcf service
     */

    @Override
    protected void initialize() {
        // Only logs; the dependencies are fetched in onServiceReady().
        Logger.debug(LoggerModule.AUDIO_ROUTE, JabberRingtoneManager.class, "init", "JabberRingtoneManager is initializing....");

    }

    @Override
    public void onServiceReady() {
        super.onServiceReady();
        // Until this runs, telephonyManager and configDelegate are null.
        telephonyManager = ServiceProvider.getTelephonyService().getCallController();
        configDelegate = ServiceProvider.getConfigService().getSettingsDelegate();
    }

    /**
     * Classes
     */

    static class SoundType {
        public static final int DTMF1 = 3;
        public static final int DTMF2 = 4;
        public static final int DTMF3 = 5;
        public static final int DTMF4 = 6;
        public static final int DTMF5 = 7;
        public static final int DTMF6 = 8;
        public static final int DTMF7 = 9;
        public static final int DTMF8 = 10;
        public static final int DTMF9 = 11;
        public static final int DTMF0 = 12;
        public static final int STAR = 13;
        public static final int POUND = 14;
        public static final int CONNECT = 15;
        public static final int ONE = 16;
        public static final int TWO = 17;
        public static final int THREE = 18;
        public static final int FOUR = 19;
        public static final int FIVE = 20;
        public static final int HOLD = 0;
        public static final int ERROR = 1;
        public static final int WARNING = 2;
    }
}
