package app.pinyin;

import java.util.Set;

/**
 * segmentToPinyin joins every getPinyin element, upper-cased, with the connector.
 */
public interface PinyinDict {

    /**
     * get words in this dict
     *
     * @return set of the word in this i.e non-duplicate keys.
     */
    Set<String> getWords();

    /**
     * get all possible pinyin of given word
     *
     * @param word the given word
     * @return possible pinyins
     */
    String[] getPinyin(String word);
}
