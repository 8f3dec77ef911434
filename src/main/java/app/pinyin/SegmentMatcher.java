package app.pinyin;

import java.util.Collection;
import java.util.List;

import app.ui.emoticons.EmoticonMatch;

/**
 * Every keyword returned must be in some PinyinDict, or findPinyin throws.
 */
interface SegmentMatcher {

    /**
     * Remove the undesired matches by the trie
     *
     * @param emoticons all of the matches by the trie
     * @return all of the desired matches needed by convert pinyin
     */
    List<EmoticonMatch> match(Collection<EmoticonMatch> emoticons);
}
