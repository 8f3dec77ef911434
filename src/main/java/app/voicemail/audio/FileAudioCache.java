/*
 * Caches voicemail audio as files: setSource writes the bytes to the path given as key, then opens
 * that file and passes its descriptor to the MediaPlayer. Paths written by this instance are
 * remembered in cachedPaths, and evict only deletes those. isCached checks the file system alone,
 * so any readable file at the path counts as cached, whoever wrote it.
 */
package app.voicemail.audio;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.cisco.jabber.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

@SuppressLint("ResultOfMethodCallIgnored")
public class FileAudioCache implements AudioCache {
    /**
     * Holds only paths this instance wrote; a path missing from the set is ignored by evict even
     * if the file exists.
     */
    private Set<String> cachedPaths = new HashSet<String>();

    private void loadFromFile(MediaPlayer player, String path) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(path));
            player.setDataSource(fis.getFD());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeInputStream(fis);
        }
    }

    private boolean writeToFile(@NonNull byte[] data, String path) {
        File file = new File(path);
        // An existing readable file is reused without rewriting and without being added to
        // cachedPaths, so evict will not delete it.
        if (file.exists() && file.canRead()) {
            return true;
        }

        boolean result = true;

        FileOutputStream uut = null;

        try {
            uut = new FileOutputStream(path);
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    result = false;
                } else {
                    uut.write(data);
                    uut.flush();
                    cachedPaths.add(path);
                }
            } else {
                uut.write(data);
                uut.flush();
                cachedPaths.add(path);
            }
        } catch (IOException e) {
            // On an I/O failure false is returned, so setSource skips loadFromFile and the player
            // gets no data source.
            result = false;
            e.printStackTrace();
        } finally {
            FileUtils.closeOutputStream(uut);
        }

        return result;
    }

    @Override
    public void evict(@NonNull String path) {
        if (cachedPaths.contains(path)) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
                cachedPaths.remove(path);

            }
        }

    }

    @Override
    public void setSource(@NonNull MediaPlayer player, @NonNull byte[] data, String path) {
        if (writeToFile(data, path)) {
            loadFromFile(player, path);
        }
    }

    @Override
    public boolean isCached(@NonNull String path) {
        // A null or empty path returns false before any File is built.
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.canRead();
    }
}
