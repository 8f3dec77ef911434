/*
 * Derives a room avatar's color and initial from a name. The color comes from a fixed seven-entry
 * palette chosen by the name's hash. The initial is the first visible character uppercased, or a
 * whole leading surrogate pair.
 */
package app.chatroom;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.Locale;

public class AvatarColors {

    private static final String[] colorPalette = new String[]{
            "#33ac96",
            "#f96c5e",
            "#28a1db",
            "#fa6c35",
            "#6a6b6c",
            "#a359a3",
            "#f8af26"
    };

    /**
     * Needs a non-null name. The remainder ranges from -6 to 6, so its absolute value is always a
     * valid palette index. Equal names always get the same color.
     */
    public static int colorFor(final String roomName) {
        return Color.parseColor(colorPalette[Math.abs(roomName.hashCode() % colorPalette.length)]);
    }

    public static String initialOf(String value) {
        String initial = "";
        if (TextUtils.isEmpty(value)) {
            return initial;
        } else {
            value = value.trim();
            if (TextUtils.isEmpty(value)) {
                return initial;
            }

            if (value.length() >= 2) {
                char[] chars = new char[2];
                value.getChars(0, 2, chars, 0);

                // Keep both halves of a leading surrogate pair (e.g. an emoji)
                if (Character.isSurrogatePair(chars[0], chars[1])) {
                    initial = value.substring(0, 2);
                    return initial;
                }
            }
            // toUpperCase can produce more than one character for some letters, so the result is
            // not always a single char.
            initial = value.substring(0, 1).toUpperCase(Locale.getDefault());
        }
        return initial;
    }

}
