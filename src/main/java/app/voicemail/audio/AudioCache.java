/*
 * Strategy for handing keyed voicemail audio bytes to a MediaPlayer, checking them, and dropping
 * them.
 */
package app.voicemail.audio;

import android.media.MediaPlayer;

import androidx.annotation.NonNull;

public interface AudioCache {
    void evict(@NonNull String key);
    void setSource(@NonNull MediaPlayer player, @NonNull byte[] data, String key);
    boolean isCached(@NonNull String key);
}
