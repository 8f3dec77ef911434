/*
 * Converts text to a pinyin string by joining units with a connector. Each unit is either a
 * dictionary word's pinyin or a single character converted by Pinyin.toPinyin. segmentToPinyin
 * gets word matches from the trie, filters them through the SegmentMatcher, and sorts them by
 * position. It then walks the text, looking up matched words with findPinyin.
 */
package app.pinyin;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.ui.emoticons.EmoticonMatch;
import app.ui.emoticons.EmoticonTrie;

final class PinyinHelper {

    static final SpanOrderComparator COMPARATOR = new SpanOrderComparator();

    /**
     * Searches the dictionaries in list order and returns the first one that contains the word. It
     * throws if none does, so every segment passed in must be a dictionary word.
     */
    static final String[] findPinyin(String word, List<PinyinDict> dicts) {
        if (dicts != null) {
            for (PinyinDict dict : dicts) {
                if (dict != null && dict.getWords() != null && dict.getWords().contains(word)) {
                    return dict.getPinyin(word);
                }
            }
        }
        throw new IllegalArgumentException("No pinyin dict contains word: " + word);
    }

    static final String segmentToPinyin(String orgText,
                                        EmoticonTrie emoticonTrie,
                                        List<PinyinDict> dicts,
                                        String connector,
                                        SegmentMatcher matcher) {

        // Null or empty input is returned unchanged.
        if (orgText == null || orgText.length() == 0) {
            return orgText;
        }

        // Without a trie or matcher, every character is converted separately. For example, "ab"
        // with connector "-" gives "a-b", because non-Chinese characters pass through unchanged.
        if (emoticonTrie == null || matcher == null) {
            StringBuffer ret = new StringBuffer();
            for (int i = 0; i < orgText.length(); i++) {
                ret.append(Pinyin.toPinyin(orgText.charAt(i)));
                if (i != orgText.length() - 1) {
                    ret.append(connector);
                }
            }
            return ret.toString();
        }


        List<EmoticonMatch> segments = matcher.match(emoticonTrie.parseText(orgText));
        Collections.sort(segments, COMPARATOR);

        int preIndex = 0;
        int currentPosition = 0;
        StringBuffer ret = new StringBuffer();

        while (currentPosition < orgText.length()) {
            // Dictionary pinyin is used only when the next sorted segment starts exactly at the
            // current position; otherwise one character is consumed.
            if (preIndex >= segments.size() || currentPosition != segments.get(preIndex).getStart()) {
                ret.append(Pinyin.toPinyin(orgText.charAt(currentPosition)));
                currentPosition += 1;
            } else {
                String[] pinyins = findPinyin(segments.get(preIndex).getKeyword(), dicts);
                for (int i = 0; i < pinyins.length; i++) {
                    ret.append(pinyins[i].toUpperCase());
                    if (i != pinyins.length - 1) {
                        ret.append(connector);
                    }
                }
                currentPosition += segments.get(preIndex).size();
                preIndex++;
            }

            // The connector separates units but is never appended after the last one. For example,
            // "XYz" with segment "XY" mapped to ["a","b"] and connector " " gives "A B z".
            if (currentPosition != orgText.length()) {
                ret.append(connector);
            }
        }

        return ret.toString();
    }

    /**
     * Orders matches by ascending start. For equal starts the longer match comes first, so at the
     * same start a size-3 match sorts ahead of a size-2 match.
     */
    static final class SpanOrderComparator implements Comparator<EmoticonMatch> {
        @Override
        public int compare(EmoticonMatch a, EmoticonMatch b) {
            int result;
            if (a.getStart() == b.getStart()) {
                if (a.size() < b.size()) {
                    result = 1; // Longer word has precedence
                } else {
                    if (a.size() == b.size()) {
                        result = 0;
                    } else {
                        result = -1;
                    }
                }
            } else if (a.getStart() < b.getStart()) {
                result = -1;
            } else {
                if (a.getStart() == b.getStart()) {
                    result = 0;
                } else {
                    result = 1;
                }
            }
            return result;
        }
    }
}
