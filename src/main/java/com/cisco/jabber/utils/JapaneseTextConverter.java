/*
 * Rewrites text by table substitution, using pairs loaded once from two resource arrays where the
 * key at index i maps to the value at the same index. romajiToKana scans left to right. It prefers
 * a two-character key over a one-character key, copies unmatched characters unchanged, and treats
 * the japanese_sei marker character specially.
 */
package com.cisco.jabber.utils;

import android.content.res.Resources;

import com.cisco.im.intune.R;
import com.cisco.jabber.droid.JabberApplication;

import java.util.HashMap;
import java.util.Map;

final class JapaneseTextConverter {
    private static final Map<String,String> s_japaneseMap = new HashMap<>();
    private static char seiChar;
    static {
        Resources res = JabberApplication.getApplication().getResources();
        String[] key = res.getStringArray(R.array.japanese_key);
        String[] value = res.getStringArray(R.array.japanese_value);
        for (int i = 0; i < key.length; i++) {
            s_japaneseMap.put(key[i], value[i]);
        }
        seiChar = res.getString(R.string.japanese_sei).charAt(0);
    }

    static String romajiToKana(String text) {
        int i = 0;
        StringBuilder builder = new StringBuilder();
        try {
            while (i < text.length()) {
                // Two-character keys are tried only while at least two characters remain; the last
                // character can match only a one-character key.
                if (i <= text.length() - 2) {
                    if (s_japaneseMap.containsKey(text.substring(i, i + 2))) //Firstly get the 2 characters
                    {
                        builder.append(s_japaneseMap.get(text.substring(i, i + 2)));
                        i += 2;
                    } else if (s_japaneseMap.containsKey(text.substring(i, i + 1))) //Get one character if the 2-length isn't in this map
                    {
                        builder.append(s_japaneseMap.get(text.substring(i, i + 1)));
                        i++;
                    } else if (text.charAt(i) == seiChar)// marker is replaced by the first char of the next char's mapping
                    {
                        // The marker emits only the first character of the next character's
                        // mapping, and the next character is then converted on the following pass.
                        // If that character has no mapping, the null lookup throws and the catch
                        // returns the whole input unchanged.
                        builder.append(s_japaneseMap.get(text.substring(i + 1, i + 2)).charAt(0));
                        i++;
                    } else //other char
                    {
                        builder.append(text.charAt(i));
                        i++;
                    }
                } else if (s_japaneseMap.containsKey(text.substring(i, i + 1))) //last char
                {
                    builder.append(s_japaneseMap.get(text.substring(i, i + 1)));
                    i++;
                } else //other char
                {
                    builder.append(text.charAt(i));
                    i++;
                }
            }
            return builder.toString();
        } catch (Exception e) {
            return text;
        }
    }
}
