/*
 * Finds emoticon shortcuts inside text using one keyword trie built from the keys of the map that
 * EmoticonManager returns. initialize builds the trie only when no cached one exists, and
 * findMatches calls initialize first when needed, so callers may skip the explicit call. The trie
 * lives in a static field, so every caller in the process shares the same instance.
 */
package app.ui.emoticons;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.HashMap;

import app.ui.emoticons.EmoticonMatch;
import app.ui.emoticons.EmoticonTrie;

public final class EmoticonMatcher {
    private static EmoticonTrie matcher = null;

    // Builds a matcher over all emoticon shortcuts; null when no emoticons are available.
    @Nullable
    private static EmoticonTrie buildMatcher(HashMap<String, Emoticon> emoticons) {
        EmoticonTrie.Builder builder = EmoticonTrie.builder();
        builder.configure();

        // Only the map's keys become keywords; the Emoticon values are not read here.
        if (emoticons != null) {
            for (String shortcut : emoticons.keySet()) {
                builder.addKeyword(shortcut);
            }
            // An empty but non-null map still yields a built trie, just one with no keywords.
            return builder.build();
        }
        return null;
    }

    public static void initialize(@NonNull Context context) {
        // A null result from buildMatcher leaves the field null, so a later call tries the build
        // again.
        if (matcher == null) {
            matcher = buildMatcher(EmoticonManager.getInstance().getEmoticonMap(context));
        }
    }

    static Collection<EmoticonMatch> findMatches(@NonNull Context context, @NonNull CharSequence text) {
        if (matcher == null) {
            initialize(context);
        }
        return matcher.findMatches(text);
    }
}
