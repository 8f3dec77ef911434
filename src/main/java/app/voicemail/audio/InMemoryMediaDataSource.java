/*
 * Holds one audio byte array and its key at a time and serves them to the MediaPlayer by being its
 * MediaDataSource. setSource replaces any previous buffer and key. Every method is synchronized,
 * so the player's reads and the app's evict or setSource calls do not interleave.
 */
package app.voicemail.audio;

import android.annotation.TargetApi;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.IOException;

@TargetApi(23)
public class InMemoryMediaDataSource extends MediaDataSource implements AudioCache {
    private byte[] audioData;
    private String cacheKey;

    @Override
    public synchronized void evict(@NonNull String key) {
        // The buffer is cleared only when the key matches the current one. Afterwards getSize and
        // readAt return -1.
        if (TextUtils.equals(key, cacheKey)) {
            audioData = null;
            cacheKey = "";

        }
    }

    @Override
    public synchronized void setSource(@NonNull MediaPlayer player, @NonNull byte[] data, String key){
        audioData = data;
        cacheKey = key;
        player.setDataSource(this);
    }

    @Override
    public synchronized boolean isCached(@NonNull String key) {
        return !TextUtils.isEmpty(key) && TextUtils.equals(cacheKey, key);
    }

    @Override
    public synchronized int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        if (audioData == null) {
            return -1;
        }

        if (position >= audioData.length){
            return -1;
        }

        // Clamps reads at the end of the buffer. For example, with length 100, position 90 and
        // size 20, size drops by 10 to 10, and 10 bytes are copied.
        if (position + size > audioData.length){
            size -= (position + size) - audioData.length;
        }

        System.arraycopy(audioData, (int)position, buffer, offset, size);
        return size;
    }

    @Override
    public synchronized long getSize() throws IOException {
        return audioData == null ? -1 : audioData.length;
    }

    @Override
    public synchronized void close() throws IOException {
    }
}
