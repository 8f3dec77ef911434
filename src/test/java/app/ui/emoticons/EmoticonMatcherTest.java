/*
 * Checks that EmoticonMatcher finds emoticon shortcuts in text once EmoticonManager has loaded its
 * tables, and reports each match as a keyword with start and end indexes.
 */
package app.ui.emoticons;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmoticonMatcherTest {

    @Test
    public void findsTheShortcutsOfTheEmoticonTableInText() {
        Context context = RuntimeEnvironment.getApplication();
        // The IM service start-up loads the emoticon tables before any chat shows text.
        EmoticonManager.getInstance().initialize(context);
        // In this text "(" of "(beer)" sits at index 7 and ")" at 12, and ":O" spans 17 to 18,
        // which gives the expected 7-12 and 17-18.
        String text = "cheers (beer) oh :O done";

        List<String> found = new ArrayList<>();
        for (EmoticonMatch match : EmoticonMatcher.findMatches(context, text)) {
            // Each match is flattened to "keyword@start-end", so the order and positions of all
            // matches compare as one list.
            found.add(match.getKeyword() + "@" + match.getStart() + "-" + match.getEnd());
        }

        // A match ends at the index of its last character.
        assertEquals(List.of("(beer)@7-12", ":O@17-18"), found);
    }
}
