/*
 * Picks one AudioCache when it is constructed and forwards every call to it. The in-memory source
 * is used when AudioRouteState reports MediaDataSource support; otherwise the file-based cache is
 * used.
 */
package app.voicemail.audio;

import android.media.MediaPlayer;

import androidx.annotation.NonNull;

import app.compat.AudioRouteState;

public class AudioCacheManager {
    private AudioCache strategy;

    public AudioCacheManager() {
        selectStrategy();
    }

    /**
     * The choice is made once, in the constructor, so later calls never switch strategy;
     * FileAudioCache treats the key as a file path.
     */
    private void selectStrategy() {
        if (supportsMediaDataSource()) {
            strategy = new InMemoryMediaDataSource();
        } else {
            strategy = new FileAudioCache();
        }
    }

    private boolean supportsMediaDataSource() {
        return AudioRouteState.supportsMediaDataSource();
    }

    public void evict(String key) {
        strategy.evict(key);
    }

    public boolean isCached(@NonNull String key) {
        return strategy.isCached(key);
    }

    public void setSource(MediaPlayer player, byte[] data, String key) {
        strategy.setSource(player, data, key);
    }
}
